/*
 * Robolectric tests, with native graphics, of saving a talk as a PNG image. setUp pauses frames,
 * grants storage write permission so the capture menu goes straight to its quality dialog, and
 * saves a friend with its talk. chooseQuality opens that dialog and clicks one of its buttons. In
 * low quality the list enters a prepare mode, and the tapped row starts the capture; the test then
 * decodes the saved file and checks its size, header and row pixels. The second test checks that
 * an empty talk is refused, and that 201 items are refused in high quality but accepted in low.
 */
package com.telmelio.lien;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.telmelio.imageutil.CapturableListView;
import com.telmelio.lien.Model.Comment;
import com.telmelio.lien.Model.Content;
import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkCaptureTest {

    private User friend;
    private Talk talk;

    @Before
    public void setUp() {
        // With frames paused, posted work runs only when the test advances the main looper, as
        // chooseQuality does.
        ShadowChoreographer.setPaused(true);
        // Granted up front, so capture skips the permission request covered in TalkTourTest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        User.getCurrentUser();
        friend = TestSupport.newFriend("ゆき");
        talk = Talk.findByUserForeignKey(friend);
    }

    private TalkActivity open() {
        return TestSupport.openTalk(friend).get();
    }

    /** Opens the capture menu and takes the low (positive) or high (negative) quality choice. */
    private static void chooseQuality(TalkActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.capture_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The dialog hands the click on through the main looper, which runs at the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void lowQualityCaptureSavesRowsFromTheTappedOneUnderTheHeader() {
        TalkActivity activity = open();
        // Own side for the first comment; the next tap moves to the friend side for the picture
        // and the rest.
        activity.findViewById(R.id.target_button).performClick();
        TestSupport.send(activity, "おはよう");
        activity.findViewById(R.id.target_button).performClick();
        activity.findViewById(R.id.picture).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A 120×90 red picture, whose pixels are searched for in the saved image below.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, TestSupport.pickedImage("1", 120, 90, Color.RED));
        TestSupport.send(activity, "いい天気");
        shadowOf(activity).clickMenuItem(R.id.section);
        TestSupport.send(activity, "またね");
        CapturableListView list = activity.findViewById(R.id.list_view);
        // Own comment, picture, friend comment, section and friend comment: 5 items.
        assertEquals(5, list.getAdapter().getCount());

        chooseQuality(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals("保存を開始する位置をタップしてください", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isPrepare());
        // Tapping row 1, the picture, starts the capture from that row, so row 0 is left out.
        list.performItemClick(list, 1, list.getAdapter().getItemId(1));

        // Prepare mode ends once the capture is done.
        assertFalse(list.isPrepare());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lie");
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The name is the friend's name, then four digits and five two-digit groups joined by
        // underscores, as a PNG.
        assertTrue(files[0].getName().matches("ゆき_\\d{4}(_\\d\\d){5}\\.png"));
        assertEquals("画像を保存しました: " + files[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // 500 wide, the header at the top, then rows 1.. (the picture first) at the same scale.
        Bitmap image = BitmapFactory.decodeFile(files[0].getPath());
        Bitmap header = BitmapFactory.decodeResource(activity.getResources(), R.drawable.header_400);
        // The whole capture is scaled to 500 wide; for example, a 250-wide list gives a scale of
        // 2.0.
        float scale = 500f / list.getWidth();
        int rows = 0;
        // Sums the heights of the laid-out children from row 1 on, the rows the capture should
        // hold.
        for (int i = 1; i < list.getChildCount(); i++) {
            rows += list.getChildAt(i).getHeight();
        }
        assertEquals(500, image.getWidth());
        // The expected height is the header plus those rows, scaled and rounded; with header 100,
        // rows 300 and scale 2.0 it is 800.
        assertEquals(Math.round((header.getHeight() + rows) * scale), image.getHeight());
        int headerBottom = Math.round(header.getHeight() * scale);
        // Points near the top and just above the header's bottom edge must match the header
        // resource.
        assertEquals(header.getPixel(200, 10), image.getPixel(250, 10));
        assertEquals(header.getPixel(200, 100), image.getPixel(250, headerBottom - 3));
        // Just below the header, at the right edge, the talk's background colour shows.
        assertEquals(Color.parseColor("#5d9bd1"), image.getPixel(490, headerBottom + 2));
        boolean red = false;
        // Scans the band of row 1 every second pixel for pure red from the picture.
        for (int y = headerBottom; y < headerBottom + list.getChildAt(1).getHeight() * scale; y += 2) {
            for (int x = 0; x < 500; x += 2) {
                red |= image.getPixel(x, y) == Color.RED;
            }
        }
        assertTrue(red);
    }

    @Test
    public void emptyOrOverlongTalkIsRefused() {
        TalkActivity empty = open();
        // An empty talk is refused at once and never enters prepare mode.
        chooseQuality(empty, DialogInterface.BUTTON_POSITIVE);
        assertEquals("内容がなかったので処理を中断しました", ShadowToast.getTextOfLatestToast());
        assertFalse(((CapturableListView) empty.findViewById(R.id.list_view)).isPrepare());

        // 201 items are saved straight to the database as friend comments, without going through
        // the screen.
        for (int i = 0; i < 201; i++) {
            Content content = new Content();
            content.talk = talk;
            content.user = friend;
            content.save();
            Comment comment = new Comment("行" + i);
            comment.content = content;
            comment.save();
        }
        // Opened after the items are saved, so the list loads all 201.
        TalkActivity full = open();
        CapturableListView list = full.findViewById(R.id.list_view);
        // High quality refuses this many items, while low quality, tried next, still enters
        // prepare mode.
        chooseQuality(full, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("内容が多すぎてクラッシュしそうだったので処理を中断しました", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isPrepare());
        chooseQuality(full, DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isPrepare());
    }
}
