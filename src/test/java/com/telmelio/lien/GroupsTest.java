/*
 * Tests the groups tab of the main screen: creating a group through the create screen and deleting
 * one through a row's popup menu. Helpers save friends and groups straight to storage, open
 * MainActivity on its second tab and click rows by position. A child activity is built by hand
 * from the intent the main screen started. The main screen is paused meanwhile and resumed
 * afterwards so its list reloads.
 */
package com.telmelio.lien;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.telmelio.lien.Model.Group;
import com.telmelio.lien.Model.GroupComment;
import com.telmelio.lien.Model.GroupContent;
import com.telmelio.lien.Model.GroupTalkConfig;
import com.telmelio.lien.Model.GroupUser;
import com.telmelio.lien.Model.User;
import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private User yuki;
    private User haru;
    private User aki;

    @Before
    public void setUp() {
        // Three friends are saved before each test; groups are made per test.
        yuki = friend("ゆき");
        haru = friend("はる");
        aki = friend("あき");
    }

    private static User friend(String name) {
        User user = new User(name, User.ROLE_TYPE_OTHER);
        user.save();
        return user;
    }

    /**
     * Saves the group first so it has an id for each membership row, then one membership per
     * member in argument order.
     */
    private static Group group(String name, User... members) {
        Group group = new Group(name);
        group.save();
        for (User member : members) {
            new GroupUser(group, member).save();
        }
        return group;
    }

    /** The main screen showing its groups tab. */
    private static ActivityController<MainActivity> groupsTab() {
        // Tab index 1 is the groups tab; TestSupport.idle runs before the list is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(1).select();
        TestSupport.idle();
        return controller;
    }

    private static ListView list(android.app.Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list, position, list.getAdapter().getItemId(position));
    }

    /**
     * Reads the attached child at the position, so the list must already be laid out; the row's
     * menu button opens a popup and the item is picked by its text.
     */
    private static void openRowMenu(MainActivity main, int position, String item) {
        list(main, R.id.list_view).getChildAt(position).findViewById(R.id.open_group_menu).performClick();
        TestSupport.clickPopupItem(item);
    }

    @Test
    public void groupIsCreatedFromTheTabMenuWithPickedFriendsAndListedOnReturn() {
        ActivityController<MainActivity> main = groupsTab();
        shadowOf(main.get()).clickMenuItem(R.id.menu_create_group);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, started).setup().get();

        ListView members = list(create, R.id.member_list);
        // All three friends are offered and no group exists yet.
        assertEquals(3, members.getAdapter().getCount());
        tap(members, 0);
        tap(members, 2);
        ((EditText) create.findViewById(R.id.group_name)).setText("  ");
        create.findViewById(R.id.save_group).performClick();
        assertEquals("名前がありません", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Group.findAll().size());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.group_name)).setText("仲間");
        create.findViewById(R.id.save_group).performClick();
        assertTrue(create.isFinishing());
        Group group = Group.findAll().get(0);
        assertEquals("仲間", group.name);
        // Rows 0 and 2 are yuki and aki, in friend save order.
        assertEquals(Arrays.asList(yuki, aki), group.memberExceptSection());

        // Resume reloads the groups list, which must now hold the new group.
        main.resume();
        ListView groups = list(main.get(), R.id.list_view);
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals("仲間", ((TextView) groups.getAdapter().getView(0, null, groups).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void deletingFromTheRowMenuAsksThenRemovesTheGroupWithItsPostsOnly() {
        // The group gets one post with a comment and a config; other holds only yuki, so its one
        // membership must survive the delete.
        Group group = group("仲間", yuki, haru);
        GroupContent content = new GroupContent();
        content.group = group;
        content.user = yuki;
        content.save();
        GroupComment comment = new GroupComment("やあ");
        comment.groupContent = content;
        comment.save();
        // Called only so the group has a config when it is deleted; the result is not kept.
        group.groupTalkConfig();
        Group other = group("別", yuki);

        MainActivity main = groupsTab().get();
        // Row 0 is 仲間, the group that the later checks show removed.
        openRowMenu(main, 0, "削除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button backs out, so both groups remain.
        assertEquals(2, Group.findAll().size());

        openRowMenu(main, 0, "削除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle before checking so any follow-up work of the delete has run.
        TestSupport.idle();

        assertEquals(Arrays.asList(other), Group.findAll());
        assertEquals(0, new Select().from(GroupContent.class).execute().size());
        assertEquals(0, new Select().from(GroupComment.class).execute().size());
        assertEquals(0, new Select().from(GroupTalkConfig.class).execute().size());
        // Only other's membership of yuki is left.
        assertEquals(1, new Select().from(GroupUser.class).execute().size());
        // Deleting a group removes no user; the four include the three friends.
        assertEquals(4, new Select().from(User.class).execute().size());
        ListView groups = list(main, R.id.list_view);
        assertEquals(1, groups.getAdapter().getCount());
    }
}
