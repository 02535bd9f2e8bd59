/*
 * Robolectric tests that open the profile editor (ViewUserActivity) from the main screen's friends
 * tab and check where the edits land. One test edits a friend, reached through a row's popup menu;
 * the other edits the own user, reached through the tab header. Each test picks icon and
 * background images through a faked document picker, saves, then checks the database, the main
 * screen and, for the friend, the talk screen. The main activity is built once per test in setUp,
 * paused while the editor is in front, and resumed afterwards so its list shows the saved values.
 */
package com.telmelio.lien;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelio.lien.Model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private User yuki;
    /**
     * Kept as a controller, not an activity, so the tests can pause it when the editor starts and
     * resume it on return.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The result is dropped; the own user is later looked up by ROLE_TYPE_OWN.
        User.getCurrentUser();
        yuki = TestSupport.newFriend("ゆき");
        // Built after the friend is saved, so the friends list already holds it, and the tests
        // treat it as row 0.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** ViewUserActivity as the friends tab starts it, the tab left for it. */
    private ViewUserActivity openProfile(long expectedId) {
        // Takes the intent the tab recorded; a missing extra reads as 0 and fails the check unless
        // the expected id is 0.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(expectedId, started.getLongExtra("com.telmelio.lien.TARGET_VIEW_USER_ID", 0));
        // Pausing here is what lets the later resume() call take the main screen through its
        // return path.
        main.pause();
        return Robolectric.buildActivity(ViewUserActivity.class, started).setup().get();
    }

    /**
     * Clicks the button, checks that it asks for an image document, and answers RESULT_OK with a
     * 20×20 PNG of one colour; the uri name is "p" plus the colour value, so Color.RED gives
     * "p-65536" and each colour gets its own uri.
     */
    private static void pick(ViewUserActivity view, int button, int color) {
        view.findViewById(button).performClick();
        Intent picker = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(view).receiveResult(picker, Activity.RESULT_OK, TestSupport.pickedImage("p" + color, 20, 20, color));
    }

    private static void save(ViewUserActivity view) {
        ArrayList<View> found = new ArrayList<>();
        // The save button is found by its shown text, and the first match is tapped.
        view.getWindow().getDecorView().findViewsWithText(found, "保存", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static int pixel(View view) {
        // Reads only the top-left pixel, which is enough because each picked image is a single
        // colour; it throws if the drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void friendProfileIsEditedFromTheRowMenuAndShowsInTheTabAndTheTalk() {
        ListView friends = main.get().findViewById(R.id.list_view);
        // Opens the popup menu of row 0, the friend made in setUp.
        friends.getChildAt(0).findViewById(R.id.open_user_menu).performClick();
        TestSupport.clickPopupItem("プロフィール");
        ViewUserActivity view = openProfile(yuki.getId());
        EditText name = view.findViewById(R.id.edit_name);
        assertEquals("ゆき", name.getText().toString());

        pick(view, R.id.pick_icon, Color.RED);
        pick(view, R.id.pick_background, Color.BLUE);
        assertEquals(Color.RED, pixel(view.findViewById(R.id.icon_image)));
        assertEquals(Color.BLUE, pixel(view.findViewById(R.id.background_image)));
        // A name of only a space is refused: a toast shows, the stored name stays, and the editor
        // stays open for the next attempt.
        name.setText(" ");
        save(view);
        assertEquals("名前がありません", ShadowToast.getTextOfLatestToast());
        assertEquals("ゆき", User.load(User.class, yuki.getId()).name);
        name.setText("ゆきこ");
        ((EditText) view.findViewById(R.id.edit_status_message)).setText("旅行中");
        save(view);
        assertTrue(view.isFinishing());
        User saved = User.load(User.class, yuki.getId());
        assertEquals("旅行中", saved.status_message);
        // Only the status message and background are read back from the stored user here; the new
        // name and icon are checked on the friends row below.
        assertEquals(Color.BLUE, saved.getBackgroundImage(view, 0, 0).getPixel(0, 0));

        main.resume();
        // Runs the work that resuming posted, so the row views are rebuilt before they are read.
        TestSupport.idle();
        View row = friends.getChildAt(0);
        assertEquals("ゆきこ", text(row, R.id.name));
        assertEquals("旅行中", text(row, R.id.status_message));
        assertEquals(Color.RED, pixel(row.findViewById(R.id.image)));

        // Frames run only as the test lets time pass.
        ShadowChoreographer.setPaused(true);
        TalkActivity talk = TestSupport.openTalk(yuki).get();
        assertEquals("ゆきこ", talk.getSupportActionBar().getTitle());
        // Two taps set the comment side to the friend, so the sent item is drawn with the friend's
        // icon.
        talk.findViewById(R.id.target_button).performClick();
        talk.findViewById(R.id.target_button).performClick();
        TestSupport.send(talk, "ただいま");
        ListView rows = talk.findViewById(R.id.list_view);
        // Builds row 0 anew from the adapter instead of reading a laid-out child, since frames are
        // paused.
        assertEquals(Color.RED, pixel(rows.getAdapter().getView(0, null, rows).findViewById(R.id.image)));
    }

    @Test
    public void ownProfileIsEditedFromTheTabHeaderAndShowsThereOnReturn() {
        // The header's edit button starts the editor for the own user.
        main.get().findViewById(R.id.modify_self).performClick();
        ViewUserActivity view = openProfile(User.findByRole(User.ROLE_TYPE_OWN).getId());
        pick(view, R.id.pick_icon, Color.GREEN);
        ((EditText) view.findViewById(R.id.edit_status_message)).setText("元気です");
        save(view);
        assertTrue(view.isFinishing());

        main.resume();
        TestSupport.idle();
        // The header comes before the list, whose rows have a view with the same id.
        assertEquals("元気です", text(main.get().findViewById(R.id.container), R.id.status_message));
        assertEquals(Color.GREEN, pixel(main.get().findViewById(R.id.image_self)));
        // Confirms that the status message was stored as well as shown.
        assertEquals("元気です", User.findByRole(User.ROLE_TYPE_OWN).status_message);
    }
}
