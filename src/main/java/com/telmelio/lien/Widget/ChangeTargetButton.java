/*
 * Image button that cycles through three target states (disabled, own and other), each shown with
 * its own gray-tinted icon, and reports every change to a registered listener. The state lives
 * only in currentTarget and changes only through changeTarget; callers read it back with getTarget
 * or isTarget.
 */
package com.telmelio.lien.Widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.telmelio.lien.R;

public class ChangeTargetButton extends AppCompatImageButton {
    public static final int TARGET_DISABLED = 0;
    public static final int TARGET_OWN = 1;
    public static final int TARGET_OTHER = 2;

    private Drawable plus;
    private Drawable left;
    private Drawable right;
    private Listener listener;

    /**
     * Starts disabled, matching the plus icon that initialize sets.
     */
    private int currentTarget = TARGET_DISABLED;

    public ChangeTargetButton(Context context) {
        super(context);
        initialize(context);
    }

    public ChangeTargetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ChangeTargetButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Shared by all constructors. It loads the three icons and tints each opaque gray with SRC_IN,
     * so only the icon's shape keeps its alpha. It also installs a no-op listener so changeTarget
     * can notify before setListener is called.
     */
    private void initialize(Context context) {
        this.plus = context.getResources().getDrawable(R.drawable.ic_add_ccc_40dp);
        this.plus.setColorFilter(0xff666666, PorterDuff.Mode.SRC_IN);
        this.right = context.getResources().getDrawable(R.drawable.ic_chevron_right_ccc_40dp);
        this.right.setColorFilter(0xff666666, PorterDuff.Mode.SRC_IN);
        this.left = context.getResources().getDrawable(R.drawable.ic_chevron_left_ccc_40dp);
        this.left.setColorFilter(0xff666666, PorterDuff.Mode.SRC_IN);

        setImageDrawable(plus);
        listener = new Listener() {

            @Override
            public void invoke(int target) {
            }

        };
    }

    public boolean isTarget(int target) {
        return currentTarget == target;
    }

    /**
     * Advances from disabled to own to other and back to disabled, swapping the icon to match,
     * then passes the new state to the listener.
     */
    public void changeTarget() {
        if(currentTarget == TARGET_DISABLED) {
            currentTarget = TARGET_OWN;
            setImageDrawable(right);
        } else if(currentTarget == TARGET_OWN) {
            currentTarget = TARGET_OTHER;
            setImageDrawable(left);
        } else if(currentTarget == TARGET_OTHER) {
            currentTarget = TARGET_DISABLED;
            setImageDrawable(plus);
        }

        listener.invoke(currentTarget);
    }

    public int getTarget() {
        return currentTarget;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void invoke(int target);

    }
}
