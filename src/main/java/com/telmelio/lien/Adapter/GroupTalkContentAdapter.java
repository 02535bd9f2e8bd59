/*
 * Renders a group chat as rows of three kinds, chosen by the posting user's role: the user's own
 * messages, other members' messages with icon and name, and date section headers. setGroup loads
 * the group's contents and talk config, and it must run before the list is shown because every row
 * and getCount read them. Each own or other row measures itself after layout to find how wide a
 * comment may grow. That width is cached in a field and applied up front to rows built later.
 * refresh reloads contents and a fresh config from the group after a deletion or a settings
 * change.
 */
package com.telmelio.lien.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.imageutil.CapturableAdapter;
import com.telmelio.lien.Model.Group;
import com.telmelio.lien.Model.GroupContent;
import com.telmelio.lien.Model.GroupSection;
import com.telmelio.lien.Model.GroupTalkConfig;
import com.telmelio.lien.Model.User;
import com.telmelio.lien.R;

import java.util.ArrayList;
import java.util.List;

public class GroupTalkContentAdapter extends CapturableAdapter {

    private List<GroupContent> contents;
    private Group group;
    private GroupTalkConfig talkConfig;
    /**
     * Speech-bubble bitmaps are decoded once in the constructor at 50x50 and shared by every row.
     */
    private Bitmap fukidasiOther;
    private Bitmap fukidasiOwn;
    /**
     * -1 means no row of that kind has been laid out yet. Until then, comments and pictures get no
     * max width.
     */
    private int ownCommentMaxWidth = -1;
    private int otherCommentMaxWidth = -1;

    public GroupTalkContentAdapter(Context context) {
        super(context);
        this.fukidasiOther = BitmapUtility.decodeResource(context, R.drawable.fukidasi_other, 50, 50);
        this.fukidasiOwn = BitmapUtility.decodeResource(context, R.drawable.fukidasi_own, 50, 50);
    }

    public void setGroup(Group group) {
        this.group = group;
        // Both the config and the contents come from the same group. refresh reloads them together
        // in the same way.
        this.talkConfig = group.groupTalkConfig();
        this.contents = group.getContentsByExistsMember();
    }

    public void setList(List<GroupContent> contents) {
        this.contents = contents;
    }

    public List<GroupContent> getList() {
        return this.contents;
    }

    public void add(GroupContent content) {
        // Mutates the list in place, so it must be modifiable (for example the one setGroup or
        // refresh supplied), and redraws at once.
        this.contents.add(content);
        notifyDataSetChanged();
    }

    public void clean() {
        // A new empty list is used, so the group's stored contents are untouched.
        this.contents = new ArrayList<GroupContent>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.contents.size();
    }

    @Override
    public Object getItem(int position) {
        return this.contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.contents.get(position).getId();
    }

    /**
     * Overrides the base's abstractGetView. A new row is inflated on every call and convertView is
     * ignored. This matters because picture rows add an ImageView into content, and reusing a row
     * would stack images.
     */
    @Override
    public View abstractGetView(final int position, View convertView, ViewGroup parent){
        View view = convertView;
        // The role decides the layout. Rows of any other role fall through with view still equal
        // to convertView.
        final User user = this.contents.get(position).user;

        if (user.role == User.ROLE_TYPE_OWN) {
            view = this.inflater.inflate(R.layout.row_own_talk, parent, false);

            final View ownRow = view;
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the measurement runs once per row rather than on every
                    // later layout pass.
                    ownRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The comment's room is the parent width, less twice the right padding, less
                    // the bubble and read/time widths. For example, 1000 - 20*2 - (50 + 150) gives
                    // 760.
                    int width = ownRow.findViewById(R.id.parent).getWidth()
                            - ownRow.findViewById(R.id.parent).getPaddingRight() * 2
                            - (ownRow.findViewById(R.id.serif).getWidth() + ownRow.findViewById(R.id.kidoku_and_time).getWidth());
                    ((TextView) ownRow.findViewById(R.id.comment)).setMaxWidth(width);
                    // Cached so rows built later can set their max width before their own layout
                    // pass.
                    ownCommentMaxWidth = width;
                }
            });

            // Applies the cached width immediately. The listener above may then adjust it once
            // this row is measured.
            if (this.ownCommentMaxWidth != -1) {
                ((TextView) view.findViewById(R.id.comment)).setMaxWidth(this.ownCommentMaxWidth);
            }

            // Only looked messages get the read label followed by the looked count. Otherwise the
            // layout's default text stays.
            if (contents.get(position).isLooked()) {
                ((TextView) view.findViewById(R.id.looked)).setText("既読" + contents.get(position).looked);
            }
            // A message shows either a comment or a picture. Comment takes precedence when both
            // checks would pass.
            if (contents.get(position).hasComment()) {
                ((ImageView) view.findViewById(R.id.serif)).setImageBitmap(this.fukidasiOwn);
                ((TextView) view.findViewById(R.id.comment)).setText(contents.get(position).comment().body);
            } else if (contents.get(position).hasPicture()) {
                ImageView imageView = new ImageView(this.context);
                imageView.setAdjustViewBounds(true);
                if (this.ownCommentMaxWidth != -1) {
                    // Pictures are capped at 70% of the comment width. With 760 cached, that gives
                    // a max width of 532.
                    imageView.setMaxWidth((int) (this.ownCommentMaxWidth * 0.7));
                }
                // Decoded at 450x450. When getBitmap returns null, a 100x100 placeholder image is
                // shown instead.
                Bitmap bitmap = contents.get(position).picture().getBitmap(this.context, 450, 450);
                if (bitmap == null) {
                    bitmap = BitmapUtility.decodeResource(this.context, R.drawable.image_not_found, 100, 100);
                }
                imageView.setImageBitmap(bitmap);
                // Clears the content background to fully transparent so the picture shows without
                // the bubble fill, and inserts the picture at index 0, before the content's other
                // children.
                view.findViewById(R.id.content).setBackgroundColor(Color.argb(0, 0, 0, 0));
                ((LinearLayout) view.findViewById(R.id.content)).addView(imageView, 0);
            }

        } else if (user.role == User.ROLE_TYPE_OTHER) {
            view = this.inflater.inflate(R.layout.row_others_group_talk, parent, false);
            ((ImageView) view.findViewById(R.id.image)).setImageBitmap(user.getIconImage(context, 100, 100));
            ((TextView) view.findViewById(R.id.user_name)).setText(user.name);

            final View otherRow = view;
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    otherRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Same width rule as for own rows, but subtracting the time and bubble widths.
                    // This cache is kept apart because the other-row layout differs.
                    int width = otherRow.findViewById(R.id.parent).getWidth()
                            - otherRow.findViewById(R.id.parent).getPaddingRight() * 2
                            - (otherRow.findViewById(R.id.time).getWidth() + otherRow.findViewById(R.id.serif).getWidth());
                    ((TextView) otherRow.findViewById(R.id.comment)).setMaxWidth(width);
                    otherCommentMaxWidth = width;
                }
            });

            if (otherCommentMaxWidth != -1) {
                ((TextView) view.findViewById(R.id.comment)).setMaxWidth(otherCommentMaxWidth);
            }

            if (contents.get(position).hasComment()) {
                ((ImageView) view.findViewById(R.id.serif)).setImageBitmap(this.fukidasiOther);
                ((TextView) view.findViewById(R.id.comment)).setText(contents.get(position).comment().body);
            } else if (contents.get(position).hasPicture()) {
                ImageView imageView = new ImageView(this.context);
                imageView.setAdjustViewBounds(true);
                if (this.otherCommentMaxWidth != -1) {
                    imageView.setMaxWidth((int) (this.otherCommentMaxWidth * 0.7));
                }
                Bitmap bitmap = contents.get(position).picture().getBitmap(this.context, 450, 450);
                if (bitmap == null) {
                    bitmap = BitmapUtility.decodeResource(this.context, R.drawable.image_not_found, 100, 100);
                }
                imageView.setImageBitmap(bitmap);
                view.findViewById(R.id.content).setBackgroundColor(Color.argb(0, 0, 0, 0));
                ((LinearLayout) view.findViewById(R.id.content)).addView(imageView, 0);
            }

        } else if (user.role == User.ROLE_TYPE_SECTION) {
            // Section rows show only the section's month/day text and have no time, bubble or
            // width logic.
            view = this.inflater.inflate(R.layout.row_section_content, parent, false);
            if (contents.get(position).hasSection()) {
                GroupSection section = contents.get(position).section();
                ((TextView) view.findViewById(R.id.content)).setText(section.dateToMD());
            }
        }

        // Section rows are skipped because their layout is not given a time view here.
        if (user.role != User.ROLE_TYPE_SECTION) {
            // When time is hidden, the text is set to null so no previous text remains.
            if (this.talkConfig.isTimeVisible()) {
                ((TextView) view.findViewById(R.id.time)).setText(contents.get(position).created());
            } else {
                ((TextView) view.findViewById(R.id.time)).setText(null);
            }
        }
        return view;
    }

    public void remove(int index) {
        // Deletes the stored content, then reloads from the group rather than removing from the
        // list, so the index shifts for rows after it.
        this.contents.get(index).delete();
        this.refresh();
    }

    public void refresh() {
        this.setList(this.group.getContentsByExistsMember());
        // The cache is cleared before the config is read again, so a changed setting such as time
        // visibility takes effect.
        this.group.clearGroupTalkConfigCache();
        this.talkConfig = this.group.groupTalkConfig();
        notifyDataSetChanged();
    }
}
