/*
 * Stores a group chat's display settings as a row in group_talk_configs, tied to a Group and
 * removed with it by the cascading foreign key. Time visibility is an int flag checked against two
 * constants. The background image is a PNG in app-private storage: its filename lives in
 * backgroundImageUri, and the Bitmap field is in memory only, not a column. setBackgroundImage and
 * clearBackgroundImage change only fields, so the caller must call save() for the filename to
 * persist.
 */
package com.telmelio.lien.Model;

import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.telmelio.imageutil.BitmapUtility;

@Table(name = "group_talk_configs")
public class GroupTalkConfig extends Model {

    public static final int TIME_VISIBILITY_VISIBLE = 0;
    public static final int TIME_VISIBILITY_HIDE = 1;

    @Column(name="_group", onDelete=Column.ForeignKeyAction.CASCADE)
    public Group group;

    /**
     * New configs start hidden, so isTimeVisible returns false until this is set to
     * TIME_VISIBILITY_VISIBLE (0).
     */
    @Column(name="time_visibility")
    public int timeVisibility = TIME_VISIBILITY_HIDE;

    @Column(name="background_image_uri")
    public String backgroundImageUri;

    private Bitmap backgroundImage;

    public GroupTalkConfig() {
        super();
    }

    /**
     * While a filename is set, the file is re-read on every call and replaces the held bitmap.
     * With no filename, the method returns whatever bitmap is held, which is null after
     * clearBackgroundImage.
     */
    public Bitmap getBackgroundImage(Context context, int width, int height) {
        if (backgroundImageUri != null)
            backgroundImage = BitmapUtility.readPrivateImage(context, backgroundImageUri, width, height);

        return backgroundImage;
    }

    /**
     * Any existing file is removed before a new PNG with a freshly generated name is written. The
     * filename field changes only when the write reports success, so after a false result it keeps
     * its previous value.
     */
    public boolean setBackgroundImage(Context context, Bitmap bitmap) {
        if (BitmapUtility.fileExistsByPrivate(context, backgroundImageUri))
            BitmapUtility.deletePrivateImage(context, backgroundImageUri);

        String filename = BitmapUtility.generateFilename();
        if (BitmapUtility.insertPrivateImage(context, bitmap, filename, ".png")) {
            backgroundImageUri = filename + ".png";
            return true;
        }

        return false;
    }

    public void clearBackgroundImage(Context context) {
        if (BitmapUtility.fileExistsByPrivate(context, backgroundImageUri))
            BitmapUtility.deletePrivateImage(context, backgroundImageUri);
        backgroundImageUri = null;
        backgroundImage = null;
    }

    /**
     * Asks storage whether the named file exists instead of only testing the field for null.
     */
    public boolean hasBackgroundImage(Context context) {
        return BitmapUtility.fileExistsByPrivate(context, backgroundImageUri);
    }

    public boolean isTimeVisible() {
        return timeVisibility == TIME_VISIBILITY_VISIBLE;
    }

}
