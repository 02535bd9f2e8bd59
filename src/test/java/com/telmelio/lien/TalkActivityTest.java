/*
 * Robolectric tests of the talk screen: opening it from the friends tab, sending comments on a
 * chosen side, adding a picture, and adding call and section items from the bar menu. They also
 * cover the item popup menu, which marks items unread and deletes them, and the automate and
 * playback modes, which run on timers. setUp pauses frames, saves a friend with its talk, and
 * keeps the talk so tests can read talk.contents() from the database. Each test opens TalkActivity
 * through TestSupport.openTalk and checks both the stored items and the list adapter's count.
 */
package com.telmelio.lien;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telmelio.lien.Model.Content;
import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalkActivityTest {

    private User friend;
    /**
     * The friend's talk, read back after each action to see what was stored.
     */
    private Talk talk;

    @Before
    public void setUp() {
        // Frames run only as the test lets time pass.
        ShadowChoreographer.setPaused(true);
        // The result is dropped; the first test case below expects an item stored under
        // ROLE_TYPE_OWN.
        User.getCurrentUser();
        friend = TestSupport.newFriend("ゆき");
        // The talk that newFriend saved for this friend.
        talk = Talk.findByUserForeignKey(friend);
    }

    private TalkActivity open() {
        return TestSupport.openTalk(friend).get();
    }

    private ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    @Test
    public void friendRowOpensTalkWithNameAndItems() {
        // The main screen is built before any item exists, then one comment is added through a
        // talk opened directly.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        TalkActivity first = open();
        // One tap sets the own side, which lets the comment be stored.
        first.findViewById(R.id.target_button).performClick();
        TestSupport.send(first, "おはよう");

        ListView friends = main.findViewById(R.id.list_view);
        // Simulates a tap on row 0 as a finger would, with the row's adapter id.
        friends.performItemClick(friends.getChildAt(0), 0, friends.getAdapter().getItemId(0));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), started.getComponent().getClassName());

        // The talk is started from the intent the friends row produced, not from
        // TestSupport.openTalk.
        TalkActivity activity = Robolectric.buildActivity(TalkActivity.class, started).setup().get();
        assertEquals("ゆき", activity.getSupportActionBar().getTitle());
        // Shows the one comment sent through the first activity, so this instance loads the talk
        // from storage.
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void commentIsSentAsOwnOrFriendAndRefusedWhenEmptyOrUndirected() throws Exception {
        TalkActivity activity = open();

        // Before any tap on the side button no side is set, so sending is refused with a toast.
        TestSupport.send(activity, "こんにちは");
        assertEquals("コメントする向きが決まっていません。「＋」アイコンをタップして向きを選択してください。", ShadowToast.getTextOfLatestToast());

        // The first tap sets the own side, as the first stored item's role shows below.
        activity.findViewById(R.id.target_button).performClick();
        // Input of only spaces is refused with its own toast.
        TestSupport.send(activity, "  ");
        assertEquals("コメントがありません", ShadowToast.getTextOfLatestToast());

        TestSupport.send(activity, "自分から");
        // The second tap switches to the friend side.
        activity.findViewById(R.id.target_button).performClick();
        TestSupport.send(activity, "相手から");

        List<Content> contents = talk.contents();
        // Only the two accepted comments were stored; the refused sends left nothing.
        assertEquals(2, contents.size());
        assertEquals(User.ROLE_TYPE_OWN, contents.get(0).user.role);
        assertEquals("自分から", contents.get(0).comment().body);
        assertEquals(friend, contents.get(1).user);
        assertEquals("相手から", contents.get(1).comment().body);
        assertEquals(2, list(activity).getAdapter().getCount());
        // The input is cleared after a successful send.
        assertEquals("", ((EditText) activity.findViewById(R.id.comment)).getText().toString());

        // Each row measures its bubble on its first layout only, so the list comes to rest.
        ListView list = list(activity);
        // Polls for up to ten seconds of real time, running the main looper between checks.
        TestSupport.await(() -> list.getChildCount() == 2
                && !list.getChildAt(0).isLayoutRequested() && !list.getChildAt(1).isLayoutRequested());
    }

    @Test
    public void pickedPictureIsAddedOnTheChosenSide() {
        TalkActivity activity = open();
        // Two taps put the side on the friend, the side the picture is checked against below.
        activity.findViewById(R.id.target_button).performClick();
        activity.findViewById(R.id.target_button).performClick();
        activity.findViewById(R.id.picture).performClick();

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker with a 40×30 red PNG served from a content uri.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, TestSupport.pickedImage("1", 40, 30, Color.RED));

        Content content = talk.contents().get(0);
        assertEquals(friend, content.user);
        assertNotNull(content.picture().getBitmap(activity, 0, 0));
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void callAndSectionComeFromTheBarMenu() {
        TalkActivity activity = open();
        // With no side chosen, the call item is not stored.
        shadowOf(activity).clickMenuItem(R.id.call);
        assertEquals(0, talk.contents().size());
        activity.findViewById(R.id.target_button).performClick();
        // After one tap (own side) the call is stored with a call time of "5:00".
        shadowOf(activity).clickMenuItem(R.id.call);
        shadowOf(activity).clickMenuItem(R.id.section);

        List<Content> contents = talk.contents();
        assertEquals(2, contents.size());
        assertEquals("5:00", contents.get(0).call().callTime);
        // The section item is stored under the section-role user, not under either speaker.
        assertEquals(User.ROLE_TYPE_SECTION, contents.get(1).user.role);
        assertNotNull(contents.get(1).section().date);
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void itemMenuMarksUnreadAndDeletes() {
        TalkActivity activity = open();
        activity.findViewById(R.id.target_button).performClick();
        TestSupport.send(activity, "一つ目");
        TestSupport.send(activity, "二つ目");
        ListView list = list(activity);

        // Tapping item 0 shows its popup menu; "未読" sets looked back to 0.
        list.performItemClick(list, 0, list.getAdapter().getItemId(0));
        TestSupport.clickPopupItem("未読");
        assertEquals(0, talk.contents().get(0).looked);

        list.performItemClick(list, 1, list.getAdapter().getItemId(1));
        // Deleting item 1 removes it from the database and from the list.
        TestSupport.clickPopupItem("削除");
        assertEquals(1, talk.contents().size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void automateWaitsForSendOnOwnItemsAndPlaybackReplaysAll() throws Exception {
        // The controller is kept so the test can pause and resume the activity during a replay.
        ActivityController<TalkActivity> controller = TestSupport.openTalk(friend);
        TalkActivity activity = controller.get();
        // The first automate click only shows a dialog, which the test checks is showing.
        shadowOf(activity).clickMenuItem(R.id.automate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.target_button).performClick();
        activity.findViewById(R.id.target_button).performClick();
        // Stored on the side two taps set, the friend's.
        TestSupport.send(activity, "相手");
        activity.findViewById(R.id.target_button).performClick();
        activity.findViewById(R.id.target_button).performClick();
        TestSupport.send(activity, "自分");

        final ListView list = list(activity);
        final EditText comment = activity.findViewById(R.id.comment);
        // Automate clears the list and replays the items: the friend's one appears on a timer,
        // while the own one's text is put back into the input.
        shadowOf(activity).clickMenuItem(R.id.automate);
        assertEquals(0, list.getAdapter().getCount());
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        TestSupport.await(() -> "自分".equals(comment.getText().toString()));
        // The own item is added only when send is tapped, and at once.
        activity.findViewById(R.id.send_button).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // When all items are shown, automate ends by itself with a toast.
        TestSupport.await(() -> "全てのコメントを表示し終えたのでオートモードを終了しました。".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(activity).clickMenuItem(R.id.playback);
        // Playback also starts from an empty list and adds items on a timer, without waiting for
        // send.
        assertEquals(0, list.getAdapter().getCount());
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.playback);
        // A second playback click during the replay leaves both items shown at once.
        assertEquals(2, list.getAdapter().getCount());

        // Leaving during a replay ends it and gives the list and the send button back.
        shadowOf(activity).clickMenuItem(R.id.playback);
        // Pausing and resuming stands for leaving the screen and coming back.
        controller.pause().resume();
        assertTrue(list.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_button).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Paused at the end, the step that ended the replay above.
        controller.pause();
    }
}
