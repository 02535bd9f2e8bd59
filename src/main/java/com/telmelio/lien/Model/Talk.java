/*
 * A conversation owned by a User, with settings created on demand and a list of Content rows.
 * talkConfig() holds its TalkConfig in memory, creating and saving a default one when none exists;
 * clearTalkConfigCache makes the next call re-read it. deleteAll removes each content through that
 * content's own deleteAll and then the talk itself, inside one transaction.
 */
package com.telmelio.lien.Model;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "talks")
public class Talk extends Model {

    @Column(name="user", onDelete=Column.ForeignKeyAction.CASCADE)
    public User user;

    /**
     * Not a column. It keeps the loaded config between calls until clearTalkConfigCache.
     */
    private TalkConfig talkConfig;

    public Talk() {
        super();
    }

    /**
     * Returns the user User.findByRole gives for the section role. When no user has that role, it
     * creates and saves one named "section".
     */
    public User section() {
        if (!User.existsByRole(User.ROLE_TYPE_SECTION)) {
            User u = new User("section", User.ROLE_TYPE_SECTION);
            u.save();
            return u;
        }

        return User.findByRole(User.ROLE_TYPE_SECTION);
    }

    /**
     * The first check tries the database and the second creates a config linked to this talk if
     * the query found none, so the result is never null.
     */
    public TalkConfig talkConfig() {
        if (talkConfig == null) {
            talkConfig = new Select()
                    .from(TalkConfig.class)
                    .where("talk = ?", getId())
                    .executeSingle();
        }

        if (talkConfig == null) {
            talkConfig = new TalkConfig();
            talkConfig.talk = this;
            talkConfig.save();
        }

        return talkConfig;
    }

    public void clearTalkConfigCache() {
        talkConfig = null;
    }

    public List<Content> contents() {
        return getMany(Content.class, "talk");
    }

    public static Talk findByUserForeignKey(long user_id) {
        return new Select().from(Talk.class)
                .where("user = ?", user_id)
                .executeSingle();
    }

    public static Talk findByUserForeignKey(User user) {
        return findByUserForeignKey(user.getId());
    }

    /**
     * endTransaction sits in finally, so when an exception stops the loop before
     * setTransactionSuccessful, the database changes made in this transaction are not committed.
     */
    public void deleteAll(Context context) {
        ActiveAndroid.beginTransaction();

        try {
            for (Content content : contents()) {
                content.deleteAll(context);
            }

            this.delete();

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }


}
