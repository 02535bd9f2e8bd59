/*
 * Group message record linking a group and its author. Its payload sits in a GroupComment,
 * GroupPicture or GroupSection row that points back through group_content. Each accessor queries
 * by this id and returns the first match or null, and the has-methods repeat that query. deleteAll
 * removes a comment or picture payload and then this row inside one transaction.
 */
package com.telmelio.lien.Model;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "groups_contents")
public class GroupContent
    extends Model
{

    @Column(name = "_group", onDelete = Column.ForeignKeyAction.CASCADE)
    public Group group;

    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name = "created")
    public String created;

    @Column(name = "looked")
    public int looked;

    public GroupComment comment()
    {
        return new Select()
                .from(GroupComment.class)
                .where("group_content = ?", getId())
                .executeSingle();
    }

    public GroupPicture picture()
    {
        return new Select()
            .from(GroupPicture.class)
            .where("group_content = ?", getId())
            .executeSingle();
    }

    public GroupSection section()
    {
        return new Select()
            .from(GroupSection.class)
            .where("group_content = ?", getId())
            .executeSingle();
    }

    public boolean isLooked()
    {
        // Any positive looked value counts as seen.
        return looked > 0;
    }

    public String created()
    {
        return created;
    }

    public boolean hasComment()
    {
        return comment() != null;
    }

    public boolean hasPicture()
    {
        return picture() != null;
    }

    public boolean hasSection()
    {
        return section() != null;
    }

    public void deleteAll(Context context)
    {
        ActiveAndroid.beginTransaction();

        try {
            // Only one payload branch runs: a comment wins over a picture. The picture is deleted
            // through its context-taking overload, which removes its private image file before the
            // row.
            if (hasComment()) {

                comment().delete();
            } else if (hasPicture()) {
                picture().delete(context);
            }

            delete();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
