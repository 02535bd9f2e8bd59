/*
 * A picture attached to a Content row, kept as a PNG in app-private storage with its filename in
 * uri. The bitmap field is an in-memory copy, not a column. getBitmap loads it once and rounds its
 * corners, saveImage replaces the file, and delete(Context) removes both the file and the row.
 */
package com.telmelio.lien.Model;

import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.telmelio.imageutil.BitmapUtility;

@Table(name = "pictures")
public class Picture extends Model {

    @Column(name = "content", onDelete=Column.ForeignKeyAction.CASCADE)
    public Content content;

    @Column(name = "uri")
    public String uri;

    public Bitmap bitmap;

    public Picture() {
        super();
    }

    /**
     * The file is loaded and its corners rounded with radius 50 only while bitmap is null. Width
     * and height therefore matter only on the first call; later calls return the same object
     * whatever sizes are passed.
     */
    public Bitmap getBitmap(Context context, int width, int height) {
        if (bitmap == null) {
            bitmap = BitmapUtility.readPrivateImage(context, uri, width, height);
            bitmap = BitmapUtility.getRoundedCornerBitmap(bitmap, 50);
        }

        return bitmap;
    }

    /**
     * uri gets the new name before the write, and the write result is returned. The caller must
     * save() the row for uri to persist.
     */
    public boolean saveImage(Context context, Bitmap bitmap) {
        if (BitmapUtility.fileExistsByPrivate(context, uri))
            BitmapUtility.deletePrivateImage(context, uri);
        String filename = BitmapUtility.generateFilename();
        this.uri = filename + ".png";
        return BitmapUtility.insertPrivateImage(context, bitmap, filename, ".png");
    }

    /**
     * Removes the private file first, then the database row through Model.delete().
     */
    public void delete(Context context) {
        if (BitmapUtility.fileExistsByPrivate(context, uri))
            BitmapUtility.deletePrivateImage(context, uri);
        this.delete();
    }

    /**
     * Needs a loaded bitmap, so call it after getBitmap and don't draw that bitmap afterward.
     */
    public void destroy() {
        bitmap.recycle();
    }
}
