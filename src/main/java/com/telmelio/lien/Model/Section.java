/*
 * Links a Content row to a date. dateToMD formats that date in Japanese month-day form with a
 * weekday and adds the year only when it differs from the current year.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Calendar;
import java.util.Date;

@Table(name = "sections")
public class Section extends Model {

    @Column(name = "content", onDelete=Column.ForeignKeyAction.CASCADE)
    public Content content;

    @Column(name = "date")
    public Date date;

    public Section() {
        super();
    }

    public Section(Content _content, Date _date) {
        super();
        this.content = _content;
        this.date = _date;
    }


    /**
     * Output is month + "月" + day + "日(" + weekday + ")", with year + "年" in front for dates
     * outside the current year. MONTH is zero-based, hence the +1.
     */
    public String dateToMD() {
        String[] week_names = new String[] {"日", "月", "火", "水", "木", "金", "土"};

        Calendar cal = Calendar.getInstance();
        // date must be non-null.
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes week_names
        // starting at Sunday.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        String week_str = "";

        // If the index is ever out of range, the weekday stays empty and the text shows "()".
        try {
            week_str = week_names[dayOfWeek];
        } catch (IndexOutOfBoundsException exception) {}


        Calendar now_cal = Calendar.getInstance();
        if (now_cal.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            return year + "年" + month + "月"+ day + "日" + "(" + week_str + ")";

        } else {
            return month + "月"+ day + "日" + "(" + week_str + ")";
        }
    }


}
