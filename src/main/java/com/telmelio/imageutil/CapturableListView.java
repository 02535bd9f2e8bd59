package com.telmelio.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that can save its rows as one PNG. After prepare(), the next tap on a row does not
 * reach the OnItemClickListener: it captures the rows from the tapped one to the last, under the
 * header, on the background colour, scaled to the configured width.
 */
public class CapturableListView extends ListView {

    private CaptureConfig config;
    private boolean prepare = false;

    public CapturableListView(Context context) {
        super(context);
    }

    public CapturableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapturableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Waits for the tap on the row where the capture starts.
     */
    public void prepare(CaptureConfig config) {
        this.config = config;
        this.prepare = true;
    }

    public void cancel() {
        this.config = null;
        this.prepare = false;
    }

    public boolean isPrepare() {
        return prepare;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (!prepare) {
            return super.performItemClick(view, position, id);
        }

        capture(position);
        return true;
    }

    /**
     * Runs on the UI thread. Every row is built again through the adapter at the list's width, so
     * rows scrolled out of sight are included.
     */
    private void capture(int start) {
        CaptureConfig captureConfig = config;
        cancel();

        ListAdapter adapter = getAdapter();
        int width = getWidth();
        Bitmap header = captureConfig.getHeader();

        // 各行を測って全体の高さを求める
        List<View> rows = new ArrayList<View>();
        int height = header != null ? header.getHeight() : 0;
        for (int i = start; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, this);
            row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, width, row.getMeasuredHeight());
            rows.add(row);
            height += row.getMeasuredHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(captureConfig.getBackgroundColor());

        int top = 0;
        if (header != null) {
            canvas.drawBitmap(header, (width - header.getWidth()) / 2f, 0, null);
            top = header.getHeight();
        }

        for (View row : rows) {
            canvas.save();
            canvas.translate(0, top);
            row.draw(canvas);
            canvas.restore();
            top += row.getHeight();
        }

        // 縦横比を保って指定の幅に縮小する
        int scaleWidth = captureConfig.getScaleWidth();
        if (scaleWidth > 0 && scaleWidth != width) {
            int scaleHeight = Math.round(height * (float) scaleWidth / width);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
            bitmap.recycle();
            bitmap = scaled;
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), captureConfig.getFolder());
        dir.mkdirs();
        File file = new File(dir, captureConfig.getFileName() + ".png");

        boolean success = BitmapUtility.writePng(bitmap, file);
        bitmap.recycle();

        if (success) {
            Toast.makeText(getContext(), "画像を保存しました: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), "画像の保存に失敗しました", Toast.LENGTH_LONG).show();
        }
    }
}
