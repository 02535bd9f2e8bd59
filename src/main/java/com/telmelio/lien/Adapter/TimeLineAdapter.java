/*
 * Binds timeline posts to reusable rows, each showing the poster's icon, name, text and an
 * optional attached image. Both bitmaps are loaded in runnables posted to their views, so the
 * views' measured width and height can size the decode. The list starts empty, so the adapter can
 * be attached before setList supplies data.
 */
package com.telmelio.lien.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelio.lien.Model.TimeLine;
import com.telmelio.lien.Model.TimeLineImage;
import com.telmelio.lien.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TimeLineAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TimeLine> timeLines;
    private Context context;

    public TimeLineAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.timeLines = new ArrayList<TimeLine>();
    }

    public void setList(List<TimeLine> timeLines) {
        this.timeLines = timeLines;
    }

    public int getCount() {
        return timeLines.size();
    }

    public Object getItem(int position) {
        return timeLines.get(position);
    }

    public long getItemId(int position) {
        return timeLines.get(position).getId();
    }

    /**
     * Rows are reused from convertView, so every field is set on each call, including the image
     * view's visibility.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.row_time_line, parent, false);
        }

        TimeLine timeLine = timeLines.get(position);

        final CircleImageView icon = row.findViewById(R.id.icon);
        // Posting defers the load until after layout, when getWidth and getHeight are no longer 0
        // for a freshly inflated row.
        icon.post(new Runnable() {
            public void run() {
                icon.setImageBitmap(timeLine.user.getIconImage(context, icon.getWidth(), icon.getHeight()));
            }
        });
        ((TextView) row.findViewById(R.id.username)).setText(timeLine.user.name);
        ((TextView) row.findViewById(R.id.time_line_content)).setText(timeLine.content);
        // The image is optional per post. A null result selects the GONE branch below.
        final TimeLineImage timeLineImage = timeLine.time_line_image();

        final ImageView timeLineImageView = row.findViewById(R.id.time_line_image);
        if (timeLineImage != null) {
            timeLineImageView.setVisibility(View.VISIBLE);
            timeLineImage.bitmap = null;
            // The decode size follows the image view's measured size after layout, the same as for
            // the icon.
            timeLineImageView.post(new Runnable() {
                public void run() {
                    timeLineImageView.setImageBitmap(timeLineImage.getBitmap(context, timeLineImageView.getWidth(), timeLineImageView.getHeight()));
                }
            });
        } else {
            // GONE rather than clearing the bitmap, so a reused row neither shows the previous
            // post's image nor reserves space for one.
            timeLineImageView.setVisibility(View.GONE);
        }

        return row;
    }
}
