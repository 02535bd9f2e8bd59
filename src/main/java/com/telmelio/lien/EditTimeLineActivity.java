package com.telmelio.lien;

import android.os.Bundle;

import com.telmelio.lien.Model.TimeLine;
import com.telmelio.lien.Model.TimeLineImage;

/**
 * The create screen filled from an existing post, which onSave then saves back.
 */
public class EditTimeLineActivity extends CreateTimeLineActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("タイムライン編集");

        long timeLineId = getIntent().getLongExtra("com.telmelio.lien.EditTimeLineActivity.TIME_LINE_ID", 0L);
        timeLine = TimeLine.load(TimeLine.class, timeLineId);

        authorGrid.select(timeLine.user);

        editContent.setText(timeLine.content);

        final TimeLineImage timeLineImage = timeLine.time_line_image();
        if (timeLineImage != null) {
            // Cleared so the file is read again rather than a bitmap cached before an earlier edit.
            timeLineImage.bitmap = null;
            imageView.post(new Runnable() {
                public void run() {
                    imageView.setImageBitmap(timeLineImage.getBitmap(EditTimeLineActivity.this, imageView.getWidth(), imageView.getHeight()));
                }
            });
        }
    }
}
