/*
 * Date marker inside a group talk, stored in group_sections with its GroupContent and formatted
 * for display by dateToMD.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Calendar;
import java.util.Date;

@Table(name = "group_sections")
public class GroupSection
    extends Model
{

    @Column(name = "group_content", onDelete = Column.ForeignKeyAction.CASCADE)
    public GroupContent groupContent;

    @Column(name = "date")
    public Date date;

    public GroupSection()
    {
        super();
    }

    public GroupSection(GroupContent groupContent, Date date)
    {
        super();

        this.groupContent = groupContent;
        this.date = date;
    }

    public String dateToMD()
    {
        // Indexed by Calendar.DAY_OF_WEEK minus one, since that field runs from 1 for Sunday to 7
        // for Saturday.
        final String[] days = new String[] { "日", "月", "火", "水", "木", "金", "土" };

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added: March is 2 and prints as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String week = days[calendar.get(Calendar.DAY_OF_WEEK) - 1];

        // The year is only shown for dates outside the current year
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (currentYear != calendar.get(Calendar.YEAR)) {
            return year + "年" + month + "月" + day + "日" + "(" + week + ")";
        }

        // For month 3 and day 5 in the current year, this gives 3, 月, 5, 日 and the weekday in
        // parentheses; the branch above puts the year and 年 in front.
        return month + "月" + day + "日" + "(" + week + ")";
    }
}
