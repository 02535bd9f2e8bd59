/*
 * Robolectric tests that drive the timeline tab of MainActivity through creating a post with the
 * floating button, editing or deleting one from a row's long-press menu, and adding comments from
 * a row tap. setUp saves the current user, a friend, a section-role user and one post. The helpers
 * open the tab, check and start each launched screen, pick the friend in its user grid, type text
 * and press a button, and answer the picture picker with an image. Each test then checks the
 * database rows, the stored image files and the lists shown.
 */
package com.telmelio.lien;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.lien.Model.TimeLine;
import com.telmelio.lien.Model.TimeLineComment;
import com.telmelio.lien.Model.TimeLineImage;
import com.telmelio.lien.Model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeLineTest {

    private User own;
    private User friend;
    private TimeLine post;
    /**
     * Set only by timeline(), so it is null in a test until that helper runs; tests read started
     * intents from it and pause and resume it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The current user is the default author; the first comment in the comment test is
        // expected to be theirs.
        own = User.getCurrentUser();
        friend = new User("ゆき", User.ROLE_TYPE_OTHER);
        friend.save();
        // A third, section-role user is saved, yet the create screen's grid is still expected to
        // list just two users, with the friend at position 1.
        new User("", User.ROLE_TYPE_SECTION).save();
        // The list shows newest posts first: this post is row 0 alone, but row 1 once a later post
        // exists.
        post = post(own, "最初");
    }

    private static TimeLine post(User user, String content) {
        TimeLine timeLine = new TimeLine();
        timeLine.user = user;
        timeLine.content = content;
        timeLine.save();
        return timeLine;
    }

    private ListView timeline() {
        // Each call builds a fresh MainActivity; idling lets the work posted by the tab switch run
        // before the list is read.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(2).select();
        TestSupport.idle();
        return (ListView) main.get().findViewById(R.id.time_line_listview);
    }

    private <T extends Activity> T open(Class<T> type, Intent started) {
        // Checking the intent's target first makes wrong navigation fail here, not later at a
        // missing view.
        assertEquals(type.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started).setup().get();
        TestSupport.idle();
        return activity;
    }

    private void pickFriend(Activity activity) {
        GridView grid = activity.findViewById(R.id.user_grid);
        assertEquals(friend, grid.getAdapter().getItem(1));
        grid.performItemClick(grid, 1, grid.getAdapter().getItemId(1));
    }

    private static void write(Activity activity, int field, int button, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        TestSupport.idle();
    }

    private static void givePicture(Activity activity) {
        // The picture button (no id) is beside the save button.
        ((ViewGroup) activity.findViewById(R.id.save_button).getParent()).getChildAt(0).performClick();
        // Answers the picker request with an OK result holding a 40 by 30 picked image; the tests
        // later read a width of 40 back from the stored picture.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, TestSupport.pickedImage("p", 40, 30, Color.RED));
    }

    private static String text(ListView list, int row, int id) {
        // The row index counts child views, which match adapter positions only while the short
        // list sits unscrolled at its top.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void fabCreatesPostListedFirstAndRefusesBlank() {
        ListView list = timeline();
        main.get().findViewById(R.id.fab).performClick();
        Activity create = open(CreateTimeLineActivity.class, shadowOf(main.get()).getNextStartedActivity());
        assertEquals(2, ((GridView) create.findViewById(R.id.user_grid)).getCount());

        // Whitespace-only text counts as blank, so a toast appears and the screen stays open.
        write(create, R.id.time_line_edit, R.id.save_button, " \n ");
        assertEquals("内容がありません", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        pickFriend(create);
        givePicture(create);
        // The screen that refused a blank save still saves; the friend is the author because it
        // was picked, and the picture comes from givePicture.
        write(create, R.id.time_line_edit, R.id.save_button, "はじめまして");
        assertTrue(create.isFinishing());
        // findAll is expected to put the new post ahead of the one from setUp.
        TimeLine saved = TimeLine.findAll().get(0);
        assertEquals(friend, saved.user);
        assertEquals("はじめまして", saved.content);
        assertEquals(40, saved.time_line_image().getBitmap(create, 0, 0).getWidth());

        // Pausing and resuming makes MainActivity reload its list; the count of 2 is the setUp
        // post plus the new one.
        main.pause().resume();
        TestSupport.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ゆき", text(list, 0, R.id.username));
        assertEquals("はじめまして", text(list, 0, R.id.time_line_content));
    }

    @Test
    public void rowMenuEditsPostAndReplacesPicture() {
        TimeLineImage image = new TimeLineImage();
        image.time_line = post;
        // saveImage writes the bitmap to a private file and sets uri; the old uri is kept to prove
        // that file is deleted after the edit.
        image.saveImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        image.save();
        String oldUri = image.uri;

        timeline().getChildAt(0).performLongClick();
        // The popup item is chosen by its label.
        TestSupport.clickPopupItem("編集");
        Activity edit = open(EditTimeLineActivity.class, shadowOf(main.get()).getNextStartedActivity());
        assertEquals("最初", ((EditText) edit.findViewById(R.id.time_line_edit)).getText().toString());

        pickFriend(edit);
        givePicture(edit);
        write(edit, R.id.time_line_edit, R.id.save_button, "直した");

        // Editing updates the same row in place, so there is still one post under the original id.
        assertEquals(1, TimeLine.findAll().size());
        TimeLine saved = TimeLine.load(TimeLine.class, post.getId());
        assertEquals(friend, saved.user);
        assertEquals("直した", saved.content);
        // Replacing the picture leaves exactly one image row, the new 40-pixel one.
        assertEquals(1, saved.debug_time_line_image().size());
        assertFalse(new File(edit.getFilesDir(), oldUri).exists());
        assertEquals(40, BitmapUtility.readPrivateImage(edit, saved.time_line_image().uri, 0, 0).getWidth());
    }

    @Test
    public void rowTapAddsCommentsOfTwoAuthorsAndRefusesBlank() {
        ListView list = timeline();
        // The started intent is kept so the same comment screen can be opened again at the end.
        list.performItemClick(list, 0, list.getAdapter().getItemId(0));
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        Activity screen = open(AddTimeLineCommentActivity.class, started);

        write(screen, R.id.comment_edit, R.id.add_comment_button, "  ");
        assertEquals("内容がありません", ShadowToast.getTextOfLatestToast());
        // This comment goes to the current user; after pickFriend the chosen author stays for the
        // next comment.
        write(screen, R.id.comment_edit, R.id.add_comment_button, "自分の");
        pickFriend(screen);
        write(screen, R.id.comment_edit, R.id.add_comment_button, "ゆきの");

        List<TimeLineComment> comments = TimeLineComment.findByTimeLine(post);
        assertEquals(List.of(own, friend), List.of(comments.get(0).user, comments.get(1).user));
        assertEquals(List.of("自分の", "ゆきの"), List.of(comments.get(0).body, comments.get(1).body));
        assertEquals(2, ((ListView) screen.findViewById(R.id.comment_list)).getAdapter().getCount());

        // Reopening with the same intent shows that the comments are read back from the database,
        // in saved order, with the friend's name on row 1.
        ListView shown = (ListView) open(AddTimeLineCommentActivity.class, started).findViewById(R.id.comment_list);
        assertEquals(2, shown.getAdapter().getCount());
        assertEquals("ゆき", text(shown, 1, R.id.username));
    }

    @Test
    public void rowMenuDeletesPostWithCommentsAndImage() {
        TimeLineComment comment = new TimeLineComment();
        comment.time_line = post;
        comment.save();
        TimeLineImage image = new TimeLineImage();
        image.time_line = post;
        image.saveImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        image.save();
        // This newer post takes row 0, pushing the post with the comment and image to row 1, which
        // is the one deleted.
        TimeLine kept = post(friend, "残る");

        ListView list = timeline();
        list.getChildAt(1).performLongClick();
        TestSupport.clickPopupItem("削除");

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(List.of(kept), TimeLine.findAll());
        // Deleting the post must also remove its comment, its image row and the image file.
        assertTrue(TimeLineComment.findByTimeLine(post.getId()).isEmpty());
        assertNull(TimeLineImage.load(TimeLineImage.class, image.getId()));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), image.uri).exists());
    }
}
