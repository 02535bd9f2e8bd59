package com.telmelio.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Decodes bitmaps sub-sampled to about the requested size and keeps images in the app's private
 * files dir. A requested width or height of 0 sets no bound on that side.
 */
public class BitmapUtility {

    public static Bitmap decodeResource(Context context, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * The stream is opened twice through the ContentResolver, once for the bounds and once for
     * the pixels. Returns null when the uri cannot be read.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the file name from the private files dir, or returns null when name is null or the
     * file is missing.
     */
    public static Bitmap readPrivateImage(Context context, String name, int width, int height) {
        if (!fileExistsByPrivate(context, name)) return null;

        String path = new File(context.getFilesDir(), name).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap as PNG to filename + extension in the private files dir.
     */
    public static boolean insertPrivateImage(Context context, Bitmap bitmap, String filename, String extension) {
        if (bitmap == null) return false;

        return writePng(bitmap, new File(context.getFilesDir(), filename + extension));
    }

    /**
     * Writes the bitmap to the file as PNG; false when the file cannot be written.
     */
    public static boolean writePng(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean fileExistsByPrivate(Context context, String name) {
        if (name == null) return false;

        return new File(context.getFilesDir(), name).exists();
    }

    public static void deletePrivateImage(Context context, String name) {
        context.deleteFile(name);
    }

    /**
     * A new unique name without extension.
     */
    public static String generateFilename() {
        return UUID.randomUUID().toString();
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) return null;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return output;
    }

    /**
     * The largest power of two that keeps the image at least as large as every bounded side.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = 1;
        if (width <= 0 && height <= 0) return inSampleSize;

        while ((width <= 0 || options.outWidth / (inSampleSize * 2) >= width)
                && (height <= 0 || options.outHeight / (inSampleSize * 2) >= height)) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }
}
