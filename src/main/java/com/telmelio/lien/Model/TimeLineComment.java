/*
 * A comment by a User on a TimeLine post, deleted or updated along with either row through
 * cascading keys. findByTimeLine lists one post's comments by its id.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "time_line_comments")
public class TimeLineComment extends Model {

    @Column(name="time_line", onDelete=Column.ForeignKeyAction.CASCADE,  onUpdate=Column.ForeignKeyAction.CASCADE)
    public TimeLine time_line;

    @Column(name="user", onDelete=Column.ForeignKeyAction.CASCADE,  onUpdate=Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name="body")
    public String body;


    public TimeLineComment() {
        super();
    }

    /**
     * The long id is written straight into the clause text. No ordering is set, so list order is
     * whatever the database returns.
     */
    public static List<TimeLineComment> findByTimeLine(long time_line_id) {
        return new Select().from(TimeLineComment.class)
                .where("time_line = " + time_line_id)
                .execute();
    }

    /**
     * time_line must be non-null with a non-null id, because getId() returns a Long that is
     * unboxed into the long overload.
     */
    public static List<TimeLineComment> findByTimeLine(TimeLine time_line) {
        return findByTimeLine(time_line.getId());
    }


}
