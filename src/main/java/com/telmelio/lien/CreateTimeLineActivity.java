package com.telmelio.lien;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.lien.Model.TimeLine;
import com.telmelio.lien.Model.TimeLineImage;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes a new timeline post: an author picked from the grid, the text and an optional picture.
 * EditTimeLineActivity reuses this screen with an existing post.
 */
public class CreateTimeLineActivity extends AppCompatActivity {

    private static final int RESULT_PICK_IMAGE_FILE = 1001;

    protected TimeLine timeLine;
    protected AuthorGrid authorGrid;
    protected EditText editContent;
    protected ImageView imageView;
    /**
     * The picked picture; null until one is picked, in which case the post's picture is left as
     * it is.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_time_line);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("タイムライン投稿");
        setSupportActionBar(toolbar);

        editContent = findViewById(R.id.time_line_edit);
        imageView = findViewById(R.id.time_line_image);

        timeLine = new TimeLine();
        authorGrid = new AuthorGrid(this);
    }

    public void onPicture(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if ((requestCode == RESULT_PICK_IMAGE_FILE) && (resultCode == RESULT_OK) && (resultData != null)) {
            bitmap = BitmapUtility.decodeUri(this, resultData.getData(), 1000, 1000);
            imageView.setImageBitmap(bitmap);
        }
    }

    public void onSave(View view) {
        String content = editContent.getText().toString();
        if (StringUtils.isBlank(content)) {
            Toast.makeText(this, "内容がありません", Toast.LENGTH_SHORT).show();
            return;
        }

        timeLine.user = authorGrid.getAuthor();
        timeLine.content = content;
        timeLine.save();

        if (bitmap != null) {
            // The post is saved first so the image row can point to its id. An existing image is
            // reused so saveImage replaces its file.
            TimeLineImage timeLineImage = timeLine.time_line_image();
            if (timeLineImage == null) {
                timeLineImage = new TimeLineImage();
                timeLineImage.time_line = timeLine;
            }
            timeLineImage.saveImage(this, bitmap);
            timeLineImage.save();
        }

        finish();
    }
}
