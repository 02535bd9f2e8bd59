/*
 * Binds timeline comments to reusable rows, showing each commenter's icon, name and comment body.
 * The icon is loaded in a runnable posted to the view, so it is decoded at the view's measured
 * size. add appends one comment and refreshes the list at once.
 */
package com.telmelio.lien.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telmelio.lien.Model.TimeLineComment;
import com.telmelio.lien.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TimeLineCommentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TimeLineComment> comments;
    private Context context;

    public TimeLineCommentAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starting with an empty list lets getCount return 0 before setList is called. setList
        // replaces the list without notifying.
        this.comments = new ArrayList<TimeLineComment>();
    }

    public void setList(List<TimeLineComment> comments) {
        this.comments = comments;
    }

    public int getCount() {
        return comments.size();
    }

    public Object getItem(int position) {
        return comments.get(position);
    }

    public long getItemId(int position) {
        return comments.get(position).getId();
    }

    /**
     * The list must be modifiable. If setList received a fixed-size list, this throws.
     */
    public void add(TimeLineComment timeLineComment) {
        comments.add(timeLineComment);
        this.notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.row_time_line_comment, parent, false);
        }

        TimeLineComment comment = comments.get(position);

        final CircleImageView icon = row.findViewById(R.id.icon);
        // Deferred until layout so the icon's width and height are known. A reused row is updated
        // again when this runnable runs.
        icon.post(new Runnable() {
            public void run() {
                icon.setImageBitmap(comment.user.getIconImage(context, icon.getWidth(), icon.getHeight()));
            }
        });
        ((TextView) row.findViewById(R.id.username)).setText(comment.user.name);
        ((TextView) row.findViewById(R.id.comment_body)).setText(comment.body);
        return row;
    }
}
