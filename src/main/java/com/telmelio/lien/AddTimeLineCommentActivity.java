/*
 * Loads the post named by the intent's id and fills the author, text and picture views and the
 * comment list from storage. It keeps the post, the comment adapter and the author grid for onAdd,
 * which saves each new comment before appending it to the shown list.
 */
package com.telmelio.lien;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.lien.Adapter.TimeLineCommentAdapter;
import com.telmelio.lien.Model.TimeLine;
import com.telmelio.lien.Model.TimeLineComment;
import com.telmelio.lien.Model.TimeLineImage;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows one timeline post with its comments, and adds comments by the author picked from the grid.
 */
public class AddTimeLineCommentActivity extends AppCompatActivity {

    private TimeLine timeLine;
    private AuthorGrid authorGrid;
    private TimeLineCommentAdapter commentAdapter;
    private EditText editComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_time_line_comment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("コメント");
        setSupportActionBar(toolbar);

        // The id is read under this extra key, and is 0L when the key is absent; the same value
        // also selects the comments below.
        long timeLineId = getIntent().getLongExtra("com.telmelio.lien.AddTimeLineActivity.TIME_LINE_ID", 0L);
        timeLine = TimeLine.load(TimeLine.class, timeLineId);

        ((TextView) findViewById(R.id.username)).setText(timeLine.user.name);
        ((TextView) findViewById(R.id.time_line_content)).setText(timeLine.content);

        final TimeLineImage timeLineImage = timeLine.time_line_image();
        final ImageView imageView = findViewById(R.id.time_line_image);
        if (timeLineImage != null) {
            timeLineImage.bitmap = null;
            // Before layout the view's width and height are 0, so the picture is fetched in a
            // Runnable posted to the view, which runs after the view has been laid out and can
            // size the bitmap to it.
            imageView.post(new Runnable() {
                public void run() {
                    imageView.setImageBitmap(timeLineImage.getBitmap(AddTimeLineCommentActivity.this, imageView.getWidth(), imageView.getHeight()));
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }

        commentAdapter = new TimeLineCommentAdapter(this);
        commentAdapter.setList(TimeLineComment.findByTimeLine(timeLineId));
        ((ListView) findViewById(R.id.comment_list)).setAdapter(commentAdapter);

        editComment = findViewById(R.id.comment_edit);

        // AuthorGrid looks up user_grid in this activity's layout, so it has to be built after
        // setContentView.
        authorGrid = new AuthorGrid(this);
    }

    public void onAdd(View view) {
        String body = editComment.getText().toString();
        if (StringUtils.isBlank(body)) {
            Toast.makeText(this, "内容がありません", Toast.LENGTH_SHORT).show();
            return;
        }

        TimeLineComment comment = new TimeLineComment();
        comment.time_line = timeLine;
        // The author is the user selected in the grid at the moment of the tap: the current user
        // unless another was picked.
        comment.user = authorGrid.getAuthor();
        comment.body = body;
        comment.save();

        // add() also notifies the list.
        commentAdapter.add(comment);
        editComment.setText("");
    }
}
