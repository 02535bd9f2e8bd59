/*
 * Drives a group talk screen into its two child screens, the group editor and the talk settings,
 * then resumes the talk and checks what it shows. Each test builds the child activity by hand from
 * the intent the talk started. The talk is paused before that and resumed after, so its resume
 * path must reread the group and its config from storage. setUp saves three friends and a group
 * holding only two of them, so the editor has an unchecked row to tap. It then opens the talk on
 * that group's id.
 */
package com.telmelio.lien;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telmelio.lien.Model.Group;
import com.telmelio.lien.Model.GroupTalkConfig;
import com.telmelio.lien.Model.GroupUser;
import com.telmelio.lien.Model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens a group talk opens to change the group or its settings, and the talk on return. */
@RunWith(RobolectricTestRunner.class)
public class GroupTalkSettingsTest {

    /**
     * Friends saved in setUp; yuki and haru start as members and aki does not, so membership
     * changes can be seen both ways.
     */
    private User yuki;
    private User haru;
    private User aki;
    private Group group;
    /**
     * Talk screen opened on the group; tests pause and resume it around each child screen.
     */
    private ActivityController<GroupTalkActivity> talk;

    @Before
    public void setUp() {
        // Frames run only as the test lets time pass.
        ShadowChoreographer.setPaused(true);
        // Touches the own user before any friend is saved; its result is not kept.
        User.getCurrentUser();
        yuki = friend("ゆき");
        haru = friend("はる");
        aki = friend("あき");
        group = new Group("仲間");
        group.save();
        new GroupUser(group, yuki).save();
        new GroupUser(group, haru).save();
        // The group's id travels under the extra key the talk reads; setup() carries the talk
        // through create, start and resume.
        talk = Robolectric.buildActivity(GroupTalkActivity.class,
                new Intent().putExtra("com.telmelio.Lien.MainActivity.GROUP_TALK_TARGET", group.getId())).setup();
    }

    /**
     * Saves a user of the other role and returns the saved object, so tests can compare it with
     * what screens list.
     */
    private static User friend(String name) {
        User user = new User(name, User.ROLE_TYPE_OTHER);
        user.save();
        return user;
    }

    /**
     * Clicks a row the way a touch would, passing the adapter's id for that position; in the
     * member lists below a tap toggles that row's check.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list, position, list.getAdapter().getItemId(position));
    }

    /**
     * Builds row 0 afresh from the adapter rather than reading an attached child, since with
     * frames paused the list may hold no laid-out rows.
     */
    private TextView timeOfFirstRow() {
        ListView list = talk.get().findViewById(R.id.list_view);
        return (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.time);
    }

    @Test
    public void groupIsRenamedAndMembersChangedAndTheTalkFollowsOnResume() {
        GroupTalkActivity activity = talk.get();
        // A date section links the group's section user, which editing must leave linked.
        shadowOf(activity).clickMenuItem(R.id.section);
        // The last child of the send button's bar is the button that opens the popup holding the
        // edit item.
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.send_button).getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        TestSupport.clickPopupItem("グループ編集");
        // Paused before the editor is built, so the resume below is a real return to the talk.
        talk.pause();
        ModifyGroupActivity modify = Robolectric.buildActivity(ModifyGroupActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        EditText name = modify.findViewById(R.id.group_name);
        ListView members = modify.findViewById(R.id.member_list);
        assertEquals("仲間", name.getText().toString());
        // Rows follow friend save order yuki, haru, aki, so the first two start checked.
        assertTrue(members.isItemChecked(0) && members.isItemChecked(1) && !members.isItemChecked(2));
        name.setText("新しい仲間");
        // Tapping row 1 drops haru and row 2 adds aki.
        tap(members, 1);
        tap(members, 2);
        modify.findViewById(R.id.save_group).performClick();
        assertTrue(modify.isFinishing());
        // memberExceptSection leaves out the section user linked by the date section, while
        // groupUsers counts it: yuki, aki and the section user make 3.
        assertEquals(Arrays.asList(yuki, aki), group.memberExceptSection());
        assertEquals(3, group.groupUsers().size());

        // On resume the talk reloads its title, spinner and list from the edited group.
        talk.resume();
        assertEquals("新しい仲間", activity.getSupportActionBar().getTitle());
        Spinner spinner = activity.findViewById(R.id.user_spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(yuki, spinner.getAdapter().getItem(0));
        assertEquals(aki, spinner.getAdapter().getItem(1));
        // The single row is the date section added before editing.
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void settingsSetAndClearTimesAndBackgroundAndTheTalkShowsThemOnReturn() {
        GroupTalkActivity activity = talk.get();
        // The target button is clicked before sending, and the sent comment becomes row 0 of the
        // list.
        activity.findViewById(R.id.target_button).performClick();
        ((EditText) activity.findViewById(R.id.comment)).setText("自分です");
        activity.findViewById(R.id.send_button).performClick();
        // Times start hidden, so the row's time text is empty.
        assertEquals("", timeOfFirstRow().getText().toString());

        shadowOf(activity).clickMenuItem(R.id.config_button);
        // The intent is read before pausing; its config id extra is checked against the stored
        // config later.
        Intent started = shadowOf(activity).getNextStartedActivity();
        talk.pause();
        Activity config = Robolectric.buildActivity(GroupTalkConfigActivity.class, started).setup().get();
        CheckBox time = config.findViewById(R.id.time_visibility);
        assertFalse(time.isChecked());
        time.performClick();
        config.findViewById(R.id.pick_background).performClick();
        Intent picker = shadowOf(config).getNextStartedActivityForResult().intent;
        // The picker's result carries a 60 by 80 green image, which the settings screen stores as
        // a file under the app's files directory.
        shadowOf(config).receiveResult(picker, Activity.RESULT_OK, TestSupport.pickedImage("bg", 60, 80, Color.GREEN));

        GroupTalkConfig stored = group.groupTalkConfig();
        // The screen edited the group's own config, matched by id; 0 is only the fallback if the
        // extra were missing.
        assertEquals((Long) started.getLongExtra(GroupTalkActivity.CONFIG_ID, 0), stored.getId());
        assertTrue(stored.isTimeVisible());
        File image = new File(config.getFilesDir(), stored.backgroundImageUri);
        assertTrue(image.exists());

        talk.resume();
        // The window gets focus back; with frames paused its root is never attached, so tell the
        // activity directly, as the system does.
        activity.onWindowFocusChanged(true);
        // With times shown, the row's time text equals the first content's stored created string.
        assertEquals(group.contents().get(0).created, timeOfFirstRow().getText().toString());
        assertTrue(activity.findViewById(R.id.talk_container).getBackground() instanceof BitmapDrawable);

        talk.pause();
        // A second settings screen from the same intent must show the saved state.
        config = Robolectric.buildActivity(GroupTalkConfigActivity.class, started).setup().get();
        time = config.findViewById(R.id.time_visibility);
        assertTrue(time.isChecked());
        time.performClick();
        config.findViewById(R.id.clear_background).performClick();
        // Clears the group's cached config so the reads below come from the saved row, not the
        // object loaded earlier.
        group.clearGroupTalkConfigCache();
        assertFalse(group.groupTalkConfig().isTimeVisible());
        assertNull(group.groupTalkConfig().backgroundImageUri);
        // Clearing the background also deletes the stored image file.
        assertFalse(image.exists());

        talk.resume();
        activity.onWindowFocusChanged(true);
        assertEquals("", timeOfFirstRow().getText().toString());
        // With no image the container is back to a plain color background.
        assertTrue(activity.findViewById(R.id.talk_container).getBackground() instanceof ColorDrawable);
    }
}
