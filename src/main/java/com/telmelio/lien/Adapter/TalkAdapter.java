/*
 * Renders a talk's contents as chat rows, choosing an own-message, other-message or date-section
 * layout from each content's user role. Call setTalk before any row is drawn, because
 * abstractGetView reads talkConfig to decide whether times are shown. refresh reloads the contents
 * and the config from that talk. The first layout pass of each message row measures how wide its
 * comment may be and caches the result per side, so rows built later get the limit at once.
 * Picture and call entries are built as extra views placed inside the row's content layout.
 */
package com.telmelio.lien.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.imageutil.CapturableAdapter;
import com.telmelio.lien.Model.Call;
import com.telmelio.lien.Model.Content;
import com.telmelio.lien.Model.Section;
import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.TalkConfig;
import com.telmelio.lien.Model.User;
import com.telmelio.lien.R;

import java.util.ArrayList;
import java.util.List;

public class TalkAdapter extends CapturableAdapter {

    private Talk talk;
    private TalkConfig talkConfig;
    private List<Content> contents;
    /**
     * -1 means the width has not been measured yet. The first row's layout listener replaces it,
     * and every later own-side row reads it.
     */
    private int ownCommentMaxWidth = -1;
    private int otherCommentMaxWidth = -1;
    /**
     * One bitmap shared by every other-side row. It stays null until setTalkUserImage is called,
     * so those rows then show no icon.
     */
    private Bitmap userImage;

    /**
     * Both bitmaps are decoded once here, at a requested 50x50, and reused for every row instead
     * of being decoded per row.
     */
    private Bitmap fukidasiOther;
    private Bitmap fukidasiOwn;

    public TalkAdapter(Context context) {
        super(context);
        fukidasiOther = BitmapUtility.decodeResource(context, R.drawable.fukidasi_other, 50, 50);
        fukidasiOwn = BitmapUtility.decodeResource(context, R.drawable.fukidasi_own, 50, 50);
    }

    /**
     * The config is read straight away, so a null talk throws NullPointerException here. refresh
     * later swaps in a fresh config from the same talk.
     */
    public void setTalk(Talk talk) {
        this.talk = talk;
        this.talkConfig = talk.talkConfig();
    }

    public void setTalkUserImage(User user, int width, int height) {
        userImage = user.getIconImage(context, width, height);
    }

    /**
     * Keeps the caller's list itself without copying it, so add() and the caller change the same
     * list. It does not notify the view, so call notifyDataSetChanged or refresh afterwards.
     */
    public void setList(List<Content> contents) {
        this.contents = contents;
    }

    public List<Content> getList() {
        return this.contents;
    }

    /**
     * setList must have been given a modifiable list first. A list from Arrays.asList, for
     * example, throws on add.
     */
    public void add(Content content) {
        contents.add(content);
        notifyDataSetChanged();
    }

    /**
     * Only the displayed list is replaced. Nothing held by the talk is deleted, and the next
     * refresh brings every item back.
     */
    public void clean() {
        contents = new ArrayList<Content>();
        notifyDataSetChanged();
    }

    public int getCount() {
        return contents.size();
    }

    public Object getItem(int index) {
        return contents.get(index);
    }

    public long getItemId(int index) {
        return contents.get(index).getId();
    }

    /**
     * Each call inflates a new layout for the content's role. Message rows get a max width from
     * the cache if it is measured, and a listener that re-measures after layout.
     */
    public View abstractGetView(final int index, View row, ViewGroup parent) {
        User user = contents.get(index).user;

        if (user.role == User.ROLE_TYPE_OWN) {
            final View finalRow = inflater.inflate(R.layout.row_own_talk, parent, false);
            // Limit the comment width to the space left beside the balloon tail and the read/time labels
            finalRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The right padding is counted twice, for both sides. Example: parent 1080,
                    // padding 24, tail 30, labels 150 gives 1080 - 48 - 180 = 852. The listener
                    // removes itself after the row's first layout.
                    finalRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int maxWidth = finalRow.findViewById(R.id.parent).getWidth() - (finalRow.findViewById(R.id.parent).getPaddingRight() * 2) - (finalRow.findViewById(R.id.serif).getWidth() + finalRow.findViewById(R.id.kidoku_and_time).getWidth());
                    ((TextView) finalRow.findViewById(R.id.comment)).setMaxWidth(maxWidth);
                    ownCommentMaxWidth = maxWidth;
                }
            });

            // From the second row on, the cached width is applied before layout. Without this, the
            // text would lay out unbounded until the listener fires.
            if (ownCommentMaxWidth != -1) {
                ((TextView) finalRow.findViewById(R.id.comment)).setMaxWidth(ownCommentMaxWidth);
            }

            // The label text is set only for looked contents. Otherwise the layout's default text
            // stays.
            if (contents.get(index).isLooked()) ((TextView) finalRow.findViewById(R.id.looked)).setText("既読");
            // Comment, picture and call are tested in that order, so a content with several kinds
            // shows only the first one found.
            if (contents.get(index).hasComment()) {
                ((ImageView) finalRow.findViewById(R.id.serif)).setImageBitmap(fukidasiOwn);
                ((TextView) finalRow.findViewById(R.id.comment)).setText(contents.get(index).comment().body);
            } else if (contents.get(index).hasPicture()) {
                ImageView pictureView = new ImageView(context);
                // Until a width has been measured, the picture has no width cap. For example, a
                // cached 852 gives a cap of (int)(852 * 0.7) = 596.
                if (this.ownCommentMaxWidth != -1) {
                    pictureView.setAdjustViewBounds(true);
                    pictureView.setMaxWidth((int) (this.ownCommentMaxWidth * 0.7));
                }
                // The bitmap is requested at 450x450. A null result falls back to the
                // image_not_found drawable so the row is never blank.
                Bitmap pic = contents.get(index).picture().getBitmap(context, 450, 450);
                if (pic == null) pic = BitmapUtility.decodeResource(context, R.drawable.image_not_found, 100, 100);
                finalRow.findViewById(R.id.content).setBackgroundColor(Color.argb(0, 0, 0, 0));
                // Index 0 puts the picture before the content layout's existing children, and the
                // background above is made fully transparent behind it.
                pictureView.setImageBitmap(pic);
                ((LinearLayout)finalRow.findViewById(R.id.content)).addView(pictureView, 0);
            } else if (contents.get(index).hasCall()) {
                // The call icon is decoded at 60x60 but shown at 180x180 pixels. The vertical
                // orientation stacks it above the centered call-time text.
                ImageView pictureView =  new ImageView(context);
                ((ImageView)finalRow.findViewById(R.id.serif)).setImageBitmap(fukidasiOwn);
                Call call = contents.get(index).call();
                pictureView.setImageBitmap(call.getBitmap(context, 60, 60));
                LinearLayout content = finalRow.findViewById(R.id.content);
                content.setOrientation(LinearLayout.VERTICAL);
                content.addView(pictureView, 180, 180);
                TextView duration = new TextView(context);
                duration.setGravity(Gravity.CENTER);
                duration.setText(call.callTime);
                content.addView(duration);
            }

            row = finalRow;
        } else if (user.role == User.ROLE_TYPE_OTHER){
            // The other-side layout also has an image and a separate time view, and both are
            // subtracted in the width sum below.
            final View finalRow = inflater.inflate(R.layout.row_others_talk, parent, false);
            ((ImageView) finalRow.findViewById(R.id.image)).setImageBitmap(userImage);
            finalRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    finalRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Example: parent 1080, padding 24, image 120, time 100, tail 30 gives 1080 -
                    // 48 - 250 = 782. The result is cached in otherCommentMaxWidth.
                    int maxWidth = finalRow.findViewById(R.id.parent).getWidth() -
                            (finalRow.findViewById(R.id.parent).getPaddingRight() * 2 ) -
                            (finalRow.findViewById(R.id.image).getWidth() +
                                    finalRow.findViewById(R.id.time).getWidth() +
                                    finalRow.findViewById(R.id.serif).getWidth());
                    ((TextView) finalRow.findViewById(R.id.comment)).setMaxWidth(maxWidth);
                    otherCommentMaxWidth = maxWidth;
                }
            });

            if(otherCommentMaxWidth != -1) {
                ((TextView) finalRow.findViewById(R.id.comment)).setMaxWidth(otherCommentMaxWidth);
            }

            if(contents.get(index).hasComment()) {
                ((ImageView) finalRow.findViewById(R.id.serif)).setImageBitmap(fukidasiOther);
                ((TextView)finalRow.findViewById(R.id.comment)).setText(contents.get(index).comment().body);
            } else if(contents.get(index).hasPicture()) {
                // Unlike the own-side branch, adjustViewBounds is set even before a width has been
                // measured. Only the 70% cap waits for a measurement.
                Bitmap pic = contents.get(index).picture().getBitmap(context, 450, 450);
                if (pic == null) pic = BitmapUtility.decodeResource(context, R.drawable.image_not_found, 100, 100);
                ImageView pictureView =  new ImageView(context);
                pictureView.setAdjustViewBounds(true);
                if (this.otherCommentMaxWidth != -1) pictureView.setMaxWidth((int)(this.otherCommentMaxWidth * 0.7));
                pictureView.setImageBitmap(pic);
                finalRow.findViewById(R.id.content).setBackgroundColor(Color.argb(0, 0, 0, 0));
                ((LinearLayout)finalRow.findViewById(R.id.content)).addView(pictureView, 0);
            } else if (contents.get(index).hasCall()) {
                ImageView pictureView =  new ImageView(context);
                ((ImageView)finalRow.findViewById(R.id.serif)).setImageBitmap(fukidasiOther);
                Call call = contents.get(index).call();
                pictureView.setImageBitmap(call.getBitmap(context, 60, 60));
                LinearLayout content = finalRow.findViewById(R.id.content);
                content.setOrientation(LinearLayout.VERTICAL);
                content.addView(pictureView, 180, 180);
                TextView duration = new TextView(context);
                duration.setGravity(Gravity.CENTER);
                duration.setText(call.callTime);
                content.addView(duration);
            }
            row = finalRow;
        } else if (user.role == User.ROLE_TYPE_SECTION){
            // The row shows the section's dateToMD text. If the content has no section, the
            // layout's default text is left as is.
            row = inflater.inflate(R.layout.row_section_content, parent, false);
            if(contents.get(index).hasSection()) {
                Section section = contents.get(index).section();
                ((TextView) row.findViewById(R.id.content)).setText(section.dateToMD());
            }
        }

        // Section rows have no time view, so they are skipped. Setting null text clears the time
        // when the config hides it.
        if (user.role != User.ROLE_TYPE_SECTION) {
            if(talkConfig.isTimeVisible()) {
                ((TextView)row.findViewById(R.id.time)).setText(contents.get(index).created());
            } else {
                ((TextView)row.findViewById(R.id.time)).setText(null);
            }
        }

        return row;
    }

    /**
     * The model deletes itself first. refresh then rebuilds the list from the talk, so the row
     * disappears without removing by index here.
     */
    public void remove(int index) {
        contents.get(index).delete();
        this.refresh();
    }

    /**
     * The talk's config cache is cleared before reading, so settings changed elsewhere take
     * effect. This requires setTalk to have been called.
     */
    public void refresh() {
        setList(talk.contents());
        talk.clearTalkConfigCache();
        this.talkConfig = talk.talkConfig();
        notifyDataSetChanged();
    }
}
