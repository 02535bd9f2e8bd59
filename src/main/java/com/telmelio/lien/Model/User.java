/*
 * Stores user rows through ActiveAndroid, with a role column that marks the device owner, other
 * people and section entries, and offers lookup queries by role. Each user reads its Soul and Talk
 * rows by matching their user column to this row's id. Icon and background images are kept as
 * private files whose names are stored on the row.
 */
package com.telmelio.lien.Model;

import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.lien.R;

import java.util.List;

@Table(name = "users")
public class User extends Model {

    /**
     * Values stored in the role column; getCurrentUser treats ROLE_TYPE_OWN as the device owner,
     * and the except-queries filter out OWN or SECTION.
     */
    public static final int ROLE_TYPE_OWN = 0;
    public static final int ROLE_TYPE_OTHER = 1;
    public static final int ROLE_TYPE_SECTION = 2;

    @Column(name = "name")
    public String name;

    @Column(name = "icon_image_uri")
    public String icon_image_uri;

    @Column(name = "background_image_uri")
    public String background_image_uri;

    @Column(name = "status_message")
    public String status_message;

    @Column(name = "role")
    public int role;

    /**
     * Returns the first Soul whose user column equals this id, or null when none matches.
     */
    public Soul soul(){
        return new Select()
                .from(Soul.class)
                .where("user = ?", getId())
                .executeSingle();
    }

    public Talk talk(){
        return new Select()
                .from(Talk.class)
                .where("user = ?", getId())
                .executeSingle();
    }

    public User() {
        super();
    }

    public User(String name, int role) {
        super();
        this.name = name;
        this.role = role;
    }

    /**
     * Deletes both image files, the linked Talk (through its own deleteAll) and this row inside
     * one database transaction. If a step throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back the database changes, but image files deleted before that stay
     * deleted.
     */
    public void deleteAll(Context context){
        ActiveAndroid.beginTransaction();
        try {
            if(BitmapUtility.fileExistsByPrivate(context, this.icon_image_uri)){
                BitmapUtility.deletePrivateImage(context, this.icon_image_uri);
            }
            if(BitmapUtility.fileExistsByPrivate(context, this.background_image_uri)){
                BitmapUtility.deletePrivateImage(context, this.background_image_uri);
            }
            if(talk()!=null){
                talk().deleteAll(context);
            }
            delete();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Returns only the first matching user; findByRoleList returns every row with the role.
     */
    public static User findByRole(int role){
        return new Select()
                .from(User.class)
                .where("role = ?", role)
                .executeSingle();
    }

    public static List<User> findAll() {
        return new Select()
                .from(User.class)
                .execute();
    }

    /**
     * Creates the owner on first use. When no ROLE_TYPE_OWN row exists, it inserts one with a
     * fixed default name and a Talk pointing at it, so callers always get a user back.
     */
    public static User getCurrentUser(){
        User user = new Select()
                .from(User.class)
                .where("role = ?", User.ROLE_TYPE_OWN)
                .executeSingle();
        if(user == null){
            user = new User("自分", User.ROLE_TYPE_OWN);
            // The user is saved before the Talk so that it has an id for the Talk's user column.
            user.save();
            Talk talk = new Talk();
            talk.user = user;
            talk.save();
            user.save();
        }
        return user;
    }

    public static List<User> findByRoleList(int role) {
        return new Select()
                .from(User.class)
                .where("role = ?", role)
                .execute();
    }

    /**
     * Excludes only the owner, so section rows are included.
     */
    public static List<User> findByExceptSelf() {
        return new Select()
                .from(User.class)
                .where("role != ?", User.ROLE_TYPE_OWN)
                .execute();
    }

    /**
     * Excludes only section rows, so the owner is included.
     */
    public static List<User> findByExceptSection() {
        return new Select()
                .from(User.class)
                .where("role != ?", User.ROLE_TYPE_SECTION)
                .execute();
    }

    public static boolean existsByRole(int role){
        return new Select()
                .from(User.class)
                .where("role = ?", role)
                .exists();
    }

    /**
     * Deletes any existing icon file, writes the bitmap as a new PNG under a generated name, and
     * points icon_image_uri at it. The row is not saved here, so the caller must call save() to
     * persist the new name.
     */
    public boolean saveIconImage(Context context, Bitmap bitmap){
        if(BitmapUtility.fileExistsByPrivate(context, this.icon_image_uri)){
            BitmapUtility.deletePrivateImage(context, this.icon_image_uri);

        }
        String filename = BitmapUtility.generateFilename();
        boolean success = BitmapUtility.insertPrivateImage(context, bitmap, filename, ".png");
        this.icon_image_uri = filename + ".png";
        return success;
    }

    public boolean saveBackgroundImage(Context context, Bitmap bitmap){
        if(BitmapUtility.fileExistsByPrivate(context, this.background_image_uri)){
            BitmapUtility.deletePrivateImage(context, this.background_image_uri);

        }
        String filename = BitmapUtility.generateFilename();
        boolean success = BitmapUtility.insertPrivateImage(context, bitmap, filename, ".png");
        this.background_image_uri = filename + ".png";
        return success;
    }

    /**
     * Falls back to the bundled not-found drawable, decoded to the requested size, both when no
     * icon was set and when reading the file yields null.
     */
    public Bitmap getIconImage(Context context, int reqWidth, int reqHeight){
        if(this.icon_image_uri == null){
            return BitmapUtility.decodeResource(context, R.drawable.image_not_found, reqWidth, reqHeight);
        }

        Bitmap bitmap = BitmapUtility.readPrivateImage(context, this.icon_image_uri, reqWidth, reqHeight);

        if(bitmap == null){
            return BitmapUtility.decodeResource(context, R.drawable.image_not_found, reqWidth, reqHeight);
        } else {
            return bitmap;
        }


    }

    /**
     * Unlike getIconImage, this does not substitute a placeholder; the result is whatever
     * readPrivateImage returns.
     */
    public Bitmap getBackgroundImage(Context context, int reqWidth, int reqHeight){
        return BitmapUtility.readPrivateImage(context, this.background_image_uri, reqWidth, reqHeight);
    }
}
