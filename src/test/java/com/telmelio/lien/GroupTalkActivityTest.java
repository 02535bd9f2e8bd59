/*
 * Robolectric tests of the group talk screen for a group named 仲間 whose members are ゆき and then
 * はる. setUp pauses Choreographer frames, so layout and frame work run only when TestSupport.await
 * lets time pass. The first test posts as the own user and as a chosen member, adds a picture and
 * a section, then changes a picture and a read count through a row's popup menu. The second checks
 * the refusals when no direction is chosen, when the comment is blank and when the group has no
 * members. The third replays a talk with the playback menu item and ends the replay by leaving the
 * screen.
 */
package com.telmelio.lien;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmelio.lien.Model.Group;
import com.telmelio.lien.Model.GroupContent;
import com.telmelio.lien.Model.GroupUser;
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupTalkActivityTest {

    private User haru;
    private Group group;

    @Before
    public void setUp() {
        // Frames run only as the test lets time pass.
        ShadowChoreographer.setPaused(true);
        // The own user must exist, since the first post is made as that user.
        User.getCurrentUser();
        haru = new User("はる", User.ROLE_TYPE_OTHER);
        haru.save();
        User yuki = new User("ゆき", User.ROLE_TYPE_OTHER);
        yuki.save();
        group = new Group("仲間");
        group.save();
        new GroupUser(group, yuki).save();
        // Members are added as ゆき and then はる, and the test expects はる at spinner position 1.
        new GroupUser(group, haru).save();
    }

    private ActivityController<GroupTalkActivity> open(Group target) {
        // The group id is passed as a long under this key.
        Intent intent = new Intent().putExtra("com.telmelio.Lien.MainActivity.GROUP_TALK_TARGET", target.getId());
        return Robolectric.buildActivity(GroupTalkActivity.class, intent).setup();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    private static void pick(Activity activity, String name) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker with a 40 by 30 blue image from TestSupport.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, TestSupport.pickedImage(name, 40, 30, Color.BLUE));
    }

    @Test
    public void ownAndChosenMemberPostCommentsAndPictureAndSectionThenReadCountIsSet() throws Exception {
        GroupTalkActivity activity = open(group).get();
        // The first tap on target_button selects the own user and hides the member spinner. The
        // second tap switches to a member and shows it.
        activity.findViewById(R.id.target_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_wrap).getVisibility());
        TestSupport.send(activity, "自分です");
        activity.findViewById(R.id.target_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_wrap).getVisibility());
        Spinner spinner = activity.findViewById(R.id.user_spinner);
        spinner.setSelection(1);
        assertEquals("はる", ((TextView) spinner.getAdapter().getView(1, null, spinner)).getText().toString());
        TestSupport.send(activity, "はるです");
        activity.findViewById(R.id.picture).performClick();
        pick(activity, "g1");
        // The section is the fourth content, after the two comments and the picture.
        shadowOf(activity).clickMenuItem(R.id.section);

        List<GroupContent> contents = group.contents();
        assertEquals(4, contents.size());
        assertEquals(User.ROLE_TYPE_OWN, contents.get(0).user.role);
        assertEquals("自分です", contents.get(0).comment().body);
        // The own comment starts with a read count of 2, the number of members, which is also the
        // picker's maximum later on.
        assertEquals(2, contents.get(0).looked);
        assertEquals(haru, contents.get(1).user);
        assertEquals("はるです", contents.get(1).comment().body);
        assertEquals(haru, contents.get(2).user);
        // Keeps this bitmap so that the one shown after the picture is replaced can be compared
        // against it.
        Bitmap shown = contents.get(2).picture().getBitmap(activity, 0, 0);
        assertNotNull(shown);
        assertNotNull(contents.get(3).section().date);
        ListView list = list(activity);
        assertEquals(4, list.getAdapter().getCount());
        // Each row measures its bubble on its first layout only, so the list comes to rest.
        TestSupport.await(() -> list.getChildCount() > 1
                && !list.getChildAt(0).isLayoutRequested() && !list.getChildAt(1).isLayoutRequested());

        // A replaced picture shows instead of the one held from before.
        list.performItemClick(list, 2, list.getAdapter().getItemId(2));
        TestSupport.clickPopupItem("画像変更");
        pick(activity, "g2");
        // After the change the picture yields a different bitmap object.
        assertNotSame(shown, group.contents().get(2).picture().getBitmap(activity, 0, 0));

        list.performItemClick(list, 0, list.getAdapter().getItemId(0));
        TestSupport.clickPopupItem("既読人数変更");
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        // The read count can range up to the member count of 2.
        assertEquals(2, picker.getMaxValue());
        picker.setValue(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's message waits behind the window's layout, which runs as time passes.
        TestSupport.await(() -> !dialog.isShowing());
        // The new count is stored.
        assertEquals(1, group.contents().get(0).looked);
        TextView looked = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.looked);
        // A newly built row shows the stored count after the label 既読.
        assertEquals("既読1", looked.getText().toString());
    }

    @Test
    public void postsWithoutDirectionTextOrMembersAreRefusedAndSaveNothing() {
        // A group with no members.
        Group empty = new Group("空");
        empty.save();
        GroupTalkActivity activity = open(empty).get();

        TestSupport.send(activity, "やあ");
        // No direction has been chosen yet, so the comment is refused and the picture button does
        // not open the picker.
        assertEquals("コメントする向きが決まっていません。「＋」アイコンをタップして向きを選択してください。", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.picture).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // One tap selects the own user, and a blank comment is refused with its own message.
        activity.findViewById(R.id.target_button).performClick();
        TestSupport.send(activity, "  ");
        assertEquals("コメントがありません", ShadowToast.getTextOfLatestToast());

        // A second tap switches to a member, and with no members both the comment and the picked
        // picture are refused. The toast is reset in between, so the last assertion shows that the
        // picture path toasts by itself.
        activity.findViewById(R.id.target_button).performClick();
        TestSupport.send(activity, "やあ");
        String noMember = "ユーザーがいません。右の設定ボタンをタップしてキャラクターを作成しましょう。";
        assertEquals(noMember, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.picture).performClick();
        pick(activity, "g2");
        assertEquals(noMember, ShadowToast.getTextOfLatestToast());

        // Refused posts store nothing and add no rows to the list.
        assertEquals(0, empty.contents().size());
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void playbackReplaysTheGroupTalkRowByRow() throws Exception {
        ActivityController<GroupTalkActivity> controller = open(group);
        GroupTalkActivity activity = controller.get();
        activity.findViewById(R.id.target_button).performClick();
        TestSupport.send(activity, "一つ目");
        TestSupport.send(activity, "二つ目");

        final ListView list = list(activity);
        // Playback first empties the list, then adds the rows back one at a time as time passes.
        shadowOf(activity).clickMenuItem(R.id.playback);
        assertEquals(0, list.getAdapter().getCount());
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        // After the last row a toast reports that the replay has ended, and by then both comments
        // are shown.
        TestSupport.await(() -> "全てのコメントを表示し終えたのでオート再生モードを終了しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getCount());

        // Leaving during the replay ends it and gives the list and the send button back.
        shadowOf(activity).clickMenuItem(R.id.playback);
        // Pausing during a second replay ends it. After resume the list is enabled, the send
        // button is visible and both rows are still there.
        controller.pause().resume();
        assertTrue(list.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_button).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        controller.pause();
    }
}
