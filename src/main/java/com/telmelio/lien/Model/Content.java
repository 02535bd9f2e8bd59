/*
 * Message record in the contents table, owned by a user and a talk. Its payload lives in one of
 * four other tables, each pointing back through a content column. Each accessor queries its table
 * by this row's id and returns the first match or null, and each has-method runs the same query
 * again. deleteAll removes the payload and then the row in one transaction.
 */
package com.telmelio.lien.Model;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "contents")
public class Content
    extends Model
{

    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name = "created")
    public String created;

    @Column(name = "looked")
    public int looked;

    @Column(name = "talk", onDelete = Column.ForeignKeyAction.CASCADE)
    public Talk talk;

    public Comment comment()
    {
        return new Select()
            .from(Comment.class)
            .where("content = ?", getId())
            .executeSingle();
    }

    public Picture picture()
    {
        return new Select()
            .from(Picture.class)
            .where("content = ?", getId())
            .executeSingle();
    }

    public Call call()
    {
        return new Select()
            .from(Call.class)
            .where("content = ?", getId())
            .executeSingle();
    }

    public Section section()
    {
        return new Select()
            .from(Section.class)
            .where("content = ?", getId())
            .executeSingle();
    }

    public boolean isLooked()
    {
        // looked is stored as an int; any positive value counts as read, zero or below as unread.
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

    public boolean hasCall()
    {
        return call() != null;
    }

    public boolean hasSection()
    {
        return section() != null;
    }

    public void deleteAll(Context context)
    {
        ActiveAndroid.beginTransaction();

        try {
            // A comment is checked first; the picture branch runs only when there is no comment
            // and hands the context to the picture's own delete.
            if (hasComment()) {
                comment().delete();
            } else if (hasPicture()) {
                picture().delete(context);
            }

            delete();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            // endTransaction in finally closes the transaction even when an exception is thrown;
            // if setTransactionSuccessful has not run, the deletes are rolled back.
            ActiveAndroid.endTransaction();
        }
    }
}
