/*
 * Robolectric tests of the friends tab: creating a friend from the tab's options menu and deleting
 * one from a row's popup menu. setUp makes sure the own user exists and adds the friend ゆき through
 * TestSupport. The create test checks three things: a blank name is refused and keeps the screen
 * open, a valid save stores the name, the status message and a talk, and the main list shows the
 * new friend once resumed. The delete test gives ゆき talk contents with comments and a soul with an
 * interaction, then checks that a cancelled delete keeps everything and a confirmed one removes
 * all of those rows.
 */
package com.telmelio.lien;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;
import com.telmelio.lien.Model.Comment;
import com.telmelio.lien.Model.Content;
import com.telmelio.lien.Model.Interaction;
import com.telmelio.lien.Model.Soul;
import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private User yuki;

    @Before
    public void setUp() {
        // Creates the own user before any friend, and the delete test later checks that this user
        // survives.
        User.getCurrentUser();
        yuki = TestSupport.newFriend("ゆき");
    }

    /** Taps the view that shows this text, as the layouts' onClick buttons have no id. */
    private static void tap(Activity activity, String text) {
        // Takes the first view whose text matches, so the text must be unique on screen.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        TestSupport.idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void friendIsCreatedFromTheTabMenuWithATalkAndListedOnReturn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The menu item belongs to the friends fragment, which is attached as the first tab.
        shadowOf(main.get()).clickMenuItem(R.id.menu_create_user);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // Paused here and resumed after the save, as when returning from the create screen, and
        // the list is expected to show the new friend after the resume.
        main.pause();
        CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class, started).setup().get();

        ((EditText) create.findViewById(R.id.edit_status_message)).setText("よろしく");
        ((EditText) create.findViewById(R.id.edit_name)).setText(" ");
        // The name is a single space, which counts as blank.
        tap(create, "保存");
        assertEquals("名前がありません", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // Nothing was stored, so ゆき is still the only other user.
        assertEquals(Arrays.asList(yuki), User.findByRoleList(User.ROLE_TYPE_OTHER));

        ((EditText) create.findViewById(R.id.edit_name)).setText("はる");
        tap(create, "保存");
        assertTrue(create.isFinishing());
        // Index 1 assumes the new friend is listed after ゆき.
        User haru = User.findByRoleList(User.ROLE_TYPE_OTHER).get(1);
        assertEquals("はる", haru.name);
        assertEquals("よろしく", haru.status_message);
        // Saving a friend also creates its talk.
        assertNotNull(Talk.findByUserForeignKey(haru));

        main.resume();
        TestSupport.idle();
        ListView friends = main.get().findViewById(R.id.list_view);
        assertEquals(2, friends.getChildCount());
        View row = friends.getChildAt(1);
        assertEquals("はる", text(row, R.id.name));
        assertEquals("よろしく", text(row, R.id.status_message));
    }

    @Test
    public void friendIsDeletedFromTheRowMenuAfterConfirmWithItsTalkRowsAndSoul() {
        User haru = new User("はる", User.ROLE_TYPE_OTHER);
        haru.save();
        Talk talk = Talk.findByUserForeignKey(yuki);
        // One content row for each author, own user and ゆき, in ゆき's talk, each with one comment.
        for (User author : Arrays.asList(User.getCurrentUser(), yuki)) {
            Content content = new Content();
            content.talk = talk;
            content.user = author;
            content.save();
            Comment comment = new Comment("やあ");
            comment.content = content;
            comment.save();
        }
        Soul soul = new Soul();
        soul.user = yuki;
        soul.save();
        Interaction interaction = new Interaction();
        interaction.soul = soul;
        interaction.save();

        // Row 0 of the friends list is ゆき, the friend with all the related rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView friends = main.findViewById(R.id.list_view);
        friends.getChildAt(0).findViewById(R.id.open_user_menu).performClick();
        // The first delete is answered with the neutral button, which must leave both friends in
        // place.
        TestSupport.clickPopupItem("削除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertEquals(2, User.findByRoleList(User.ROLE_TYPE_OTHER).size());

        friends.getChildAt(0).findViewById(R.id.open_user_menu).performClick();
        // The second delete is confirmed with the positive button.
        TestSupport.clickPopupItem("削除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals(Arrays.asList(haru), User.findByRoleList(User.ROLE_TYPE_OTHER));
        // Deleting a friend leaves the own user in place.
        assertNotNull(User.findByRole(User.ROLE_TYPE_OWN));
        assertNull(Talk.findByUserForeignKey(yuki));
        // These tables held only ゆき's rows, so an empty table shows that the deletion reached
        // contents, comments, the soul and its interaction.
        assertEquals(0, new Select().from(Content.class).execute().size());
        assertEquals(0, new Select().from(Comment.class).execute().size());
        assertEquals(0, new Select().from(Soul.class).execute().size());
        assertEquals(0, new Select().from(Interaction.class).execute().size());
        // The list is refreshed at once, without leaving the screen.
        assertEquals(1, friends.getChildCount());
        assertEquals("はる", text(friends.getChildAt(0), R.id.name));
    }
}
