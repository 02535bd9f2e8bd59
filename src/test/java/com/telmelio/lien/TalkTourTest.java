/*
 * Robolectric tests of the talk screen's four-step tour, which appears as MaterialShowcaseView
 * overlays on the window, and of the storage permission path of the capture menu. Time moves on
 * only through pass, which advances the paused main looper. The first opening of a friend's talk
 * shows the tour with a 1000 ms delay per step, a later opening shows nothing, and the menu
 * replays it with 500 ms steps. Capture either requests the permission at once or first shows a
 * dialog explaining why, then requests it.
 */
package com.telmelio.lien;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmelio.lien.Model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalkTourTest {

    /**
     * The step texts, in the order they must appear.
     */
    private static final String[] STEPS = {
            "まずはコメントを書きましょう",
            "このボタンをタップすると矢印に変化します。矢印が右向きなら自分でコメントできます。矢印が左向きなら相手でコメントできます",
            "コメント、矢印の向きが決まったら紙飛行機ボタンをタップしてコメントしましょう。",
            "画像を貼り付ける事も出来ます" };

    private User friend;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        User.getCurrentUser();
        friend = TestSupport.newFriend("ゆき");
    }

    private TalkActivity open() {
        return TestSupport.openTalk(friend).get();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The tour overlay on the activity's window, or null. */
    private static MaterialShowcaseView overlay(TalkActivity activity) {
        // Looks only at direct children of the decor view, where the overlay is checked for.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) child;
            }
        }
        return null;
    }

    private static String text(MaterialShowcaseView overlay) {
        // The step text is read from the overlay's first child.
        return ((TextView) overlay.getChildAt(0)).getText().toString();
    }

    /**
     * Walks the four steps, each shown after the delay and touched away. Posted work runs at the
     * next frame (15 ms under the paused Choreographer), so each step is looked for a little later.
     */
    private static void walkTour(TalkActivity activity, long delay) {
        for (String step : STEPS) {
            // With a 1000 ms delay: nothing is shown at 900 ms, and the step is shown by 1050 ms.
            pass(delay - 100);
            assertNull(overlay(activity));
            pass(150);
            MaterialShowcaseView overlay = overlay(activity);
            assertEquals(step, text(overlay));
            // The touch must be handled, and it removes the overlay at once.
            assertTrue(overlay.performClick());
            assertNull(overlay(activity));
        }
        // After the fourth step, five more seconds bring no further step.
        pass(5000);
        assertNull(overlay(activity));
    }

    @Test
    public void tourShowsOnFirstOpeningOnlyAndAgainFromTheMenu() {
        TalkActivity first = open();
        walkTour(first, 1000);

        // A second opening of the same talk shows no tour, so having shown it outlives the first
        // activity.
        TalkActivity second = open();
        pass(5000);
        assertNull(overlay(second));

        shadowOf(second).clickMenuItem(R.id.showcase_button);
        walkTour(second, 500);
        // Starting it again from the menu begins at step 0; 550 ms covers the 500 ms delay.
        shadowOf(second).clickMenuItem(R.id.showcase_button);
        pass(550);
        assertEquals(STEPS[0], text(overlay(second)));
    }

    @Test
    public void captureAsksForStoragePermissionOrExplainsWhy() {
        // Not granted in this class's setUp, unlike TalkCaptureTest.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        TalkActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.capture_button);
        // With no rationale needed, capture asks for the permission directly and shows no dialog.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestDialog());

        TalkActivity other = open();
        // With a rationale requested, capture shows an explaining dialog instead of asking.
        shadowOf(other.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        shadowOf(other).clickMenuItem(R.id.capture_button);
        pass(100);
        assertNull(shadowOf(other).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("トークを画像として保存するにはストレージへの書き込みの許可が必要です",
                shadowOf(dialog).getMessage().toString());

        // The dialog's positive button goes on to the permission request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
        assertEquals(permission, shadowOf(other).getLastRequestedPermission().requestedPermissions[0]);
    }
}
