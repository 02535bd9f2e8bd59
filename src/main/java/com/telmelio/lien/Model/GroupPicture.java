/*
 * Image attached to a group message: the row stores only a private file name in uri, and the
 * decoded bitmap is cached in memory. saveImage writes a new file and points uri at it but leaves
 * saving the row to the caller. delete(Context) removes the file and then the row.
 */
package com.telmelio.lien.Model;

import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.telmelio.imageutil.BitmapUtility;

@Table(name = "group_pictures")
public class GroupPicture
    extends Model
{

    @Column(name = "group_content", onDelete = Column.ForeignKeyAction.CASCADE)
    public GroupContent groupContent;

    @Column(name = "uri")
    public String uri;

    /**
     * Not a column; holds the first decoded, rounded bitmap, so later getBitmap calls skip the
     * file read and ignore their width and height.
     */
    public Bitmap bitmap;

    public Bitmap getBitmap(Context context, int width, int height)
    {
        if (bitmap == null) {
            Bitmap image = BitmapUtility.readPrivateImage(context, uri, width, height);
            this.bitmap = BitmapUtility.getRoundedCornerBitmap(image, 50);
        }
        return bitmap;
    }

    public boolean saveImage(Context context, Bitmap bitmap)
    {
        if (BitmapUtility.fileExistsByPrivate(context, uri)) {
            BitmapUtility.deletePrivateImage(context, this.uri);
        }

        String filename = BitmapUtility.generateFilename();
        this.uri = filename + ".png";

        return BitmapUtility.insertPrivateImage(context, bitmap, filename, ".png");
    }

    public void delete(Context context)
    {
        if (BitmapUtility.fileExistsByPrivate(context, this.uri)) {
            BitmapUtility.deletePrivateImage(context, this.uri);
        }

        delete();
    }

    public void destroy()
    {
        this.bitmap.recycle();
    }
}
