/*
 * Stand-in for the uk.co.deanwild MaterialShowcaseView library, written for this project: a dark
 * translucent overlay over the whole activity, with the content text in white just below its
 * target (or above it when it does not fit below).
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final TextView contentTextView;
    private View target;
    private boolean dismissOnTouch = false;
    private Runnable onDismiss;

    public MaterialShowcaseView(Context context) {
        super(context);
        setBackgroundColor(0xCC000000);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        contentTextView = new TextView(context);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setTextSize(18);
        contentTextView.setPadding(padding, padding, padding, padding);
        addView(contentTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The overlay takes every touch, so nothing under it is tapped while it is shown.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Adds the overlay to the activity's decor view; onDismiss runs once it is touched away.
     */
    void show(Activity activity, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both locations are in window coordinates, so their difference places the text in this
        // view's coordinates.
        int[] own = new int[2];
        int[] rect = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(rect);

        int height = contentTextView.getMeasuredHeight();
        int textTop = rect[1] - own[1] + target.getHeight();
        if (textTop + height > getHeight()) {
            textTop = Math.max(0, rect[1] - own[1] - height);
        }
        contentTextView.layout(0, textTop, getWidth(), textTop + height);
    }

    public static class Builder {

        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentTextView.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }
    }
}
