/*
 * A timeline post by a User with text content, linked image rows and comments, all found through
 * foreign-key queries on this post's id. findAll lists every post with the highest id first.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "time_lines")
public class TimeLine extends Model {

    @Column(name="user", onDelete=Column.ForeignKeyAction.CASCADE, onUpdate=Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name="content")
    public String content;


    public TimeLine() {
        super();
    }

    public List<TimeLineComment> comments() {
        return getMany(TimeLineComment.class, "time_line");
    }

    /**
     * executeSingle returns one matching image row, or null when the post has none.
     */
    public TimeLineImage time_line_image() {
        return new Select().from(TimeLineImage.class)
                .where("time_line = ?", getId()).executeSingle();
    }

    /**
     * The same query without a single-row limit, returning every image row linked to this post.
     */
    public List<TimeLineImage> debug_time_line_image() {
        return new Select().from(TimeLineImage.class)
                .where("time_line = ?", getId()).execute();
    }

    public static List<TimeLine> findAll() {

        // Ordering by the row id descending puts later-inserted posts first.
        return new Select().from(TimeLine.class)
                .orderBy("id DESC")
                .execute();
    }

}
