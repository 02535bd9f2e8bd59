/*
 * Robolectric tests of a talk's settings screen (TalkConfigActivity), reached from the talk menu,
 * and of a reply bot driven by trigger and response word lists. setUp saves a friend with its
 * talk, a Soul for the friend, and an Interaction whose triggers and responses are
 * comma-separated. One test toggles time display, bot, spontaneous messages and background image
 * on the settings screen, then checks the stored TalkConfig and how the talk screen looks on
 * return. The other enables the bot directly and checks which comments get a reply and how soon.
 * The bot runs on threads of its own, so both tests wait in real time with TestSupport.await or
 * Thread.sleep.
 */
package com.telmelio.lien;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelio.lien.Model.Content;
import com.telmelio.lien.Model.Interaction;
import com.telmelio.lien.Model.InteractionMediator;
import com.telmelio.lien.Model.Soul;
import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.TalkConfig;
import com.telmelio.lien.Model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalkBotTest {

    private User yuki;
    private Talk talk;
    /**
     * Set by open(), and shared with send() so helpers act on the last opened talk.
     */
    private ActivityController<TalkActivity> controller;

    @Before
    public void setUp() {
        // Frames run only as the test lets time pass.
        ShadowChoreographer.setPaused(true);
        User.getCurrentUser();
        yuki = TestSupport.newFriend("ゆき");
        talk = Talk.findByUserForeignKey(yuki);
        Soul soul = new Soul();
        soul.user = yuki;
        soul.save();
        Interaction interaction = new Interaction();
        interaction.soul = soul;
        // Either trigger may be answered by one of the two responses; the second test accepts
        // either response.
        interaction.trigger_words = "おはよう,こんにちは";
        interaction.response_words = "おはよう！,やあ";
        interaction.save();
    }

    private TalkActivity open() {
        controller = TestSupport.openTalk(yuki);
        // One tap sets the own side, so send() posts own comments until a test taps again.
        controller.get().findViewById(R.id.target_button).performClick();
        return controller.get();
    }

    private void send(String text) {
        TestSupport.send(controller.get(), text);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    private static String time(ListView list) {
        // Reads row 0's time label from a freshly built row view, which does not depend on paused
        // frames.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.time)).getText().toString();
    }

    /** Taps the button showing this text: the settings screen's buttons have no id. */
    private static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void settingsFromTheTalkMenuChangeTimesBackgroundAndBot() throws Exception {
        TalkActivity activity = open();
        send("こんにちは");
        // Times are hidden by default, so the label is empty.
        assertEquals("", time(list(activity)));

        shadowOf(activity).clickMenuItem(R.id.config_button);
        Intent started = shadowOf(activity).getNextStartedActivity();
        long configId = talk.talkConfig().getId();
        // The settings screen gets the talk's config id as an extra; a missing extra would read 0.
        assertEquals(configId, started.getLongExtra(TalkActivity.CONFIG_ID, 0));
        // The talk is paused while the settings screen is in front, so resume() below takes it
        // through its return path.
        controller.pause();
        TalkConfigActivity config = Robolectric.buildActivity(TalkConfigActivity.class, started).setup().get();
        // Each click toggles one setting, and the stored config reflects it at once, since no save
        // button is tapped before it is loaded.
        config.findViewById(R.id.time_visibility).performClick();
        config.findViewById(R.id.bot_enable).performClick();
        tap(config, "背景画像を選ぶ");
        // Answers the background picker with a 30×20 green PNG.
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, TestSupport.pickedImage("bg", 30, 20, Color.GREEN));
        assertEquals("背景画像を設定しました", ShadowToast.getTextOfLatestToast());

        TalkConfig stored = TalkConfig.load(TalkConfig.class, configId);
        assertTrue(stored.isTimeVisible());
        assertTrue(stored.bot_enable);
        assertFalse(stored.spontaneous_enable);
        controller.resume();
        // The window regains focus on return; frames are paused, so the callback is called here.
        activity.onWindowFocusChanged(true);
        // With times now visible, row 0 shows the stored item's created() text.
        assertEquals(talk.contents().get(0).created(), time(list(activity)));
        View container = activity.findViewById(R.id.talk_container);
        // The picked image becomes the container's background as a bitmap.
        assertEquals(Color.GREEN, ((BitmapDrawable) container.getBackground()).getBitmap().getPixel(0, 0));
        send("おはよう");
        // "おはよう" is a trigger and the bot is now on, so a reply follows: "こんにちは" (sent while the
        // bot was off), "おはよう" and the reply make 3 items.
        TestSupport.await(() -> list(activity).getAdapter().getCount() == 3);

        shadowOf(activity).clickMenuItem(R.id.config_button);
        controller.pause();
        config = Robolectric.buildActivity(TalkConfigActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The same three toggles flip back: time off, bot off, spontaneous on.
        config.findViewById(R.id.time_visibility).performClick();
        config.findViewById(R.id.bot_enable).performClick();
        config.findViewById(R.id.spontaneous_enable).performClick();
        tap(config, "背景画像を削除");
        // Removing the background clears its stored uri.
        stored = TalkConfig.load(TalkConfig.class, configId);
        assertNull(stored.backgroundImageUri);
        assertTrue(!stored.bot_enable && stored.spontaneous_enable && !stored.isTimeVisible());
        controller.resume();
        activity.onWindowFocusChanged(true);
        assertEquals("", time(list(activity)));
        // Without an image the container falls back to a plain ColorDrawable of this colour.
        assertEquals(Color.parseColor("#5d9bd1"), ((ColorDrawable) container.getBackground()).getColor());
        // The bot thread runs again for spontaneous messages, but replies are off now.
        send("おはよう");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 3 earlier items plus this comment make 4, so no reply came within the wait.
        assertEquals(4, talk.contents().size());
        controller.pause();
    }

    @Test
    public void enabledBotAnswersAnOwnTriggerAfterAboutASecondAndNothingElse() throws Exception {
        TalkConfig config = talk.talkConfig();
        // The bot is enabled on the stored config before the talk opens, so the activity starts
        // with it on.
        config.bot_enable = true;
        config.save();
        TalkActivity activity = open();
        // The activity's private mediator, read so the test can wait on its state.
        InteractionMediator mediator = ReflectionHelpers.getField(activity, "interactionMediator");
        View target = activity.findViewById(R.id.target_button);

        // Unanswered: an own comment that is no trigger, then a trigger the friend says itself.
        send("こんばんは");
        // Waits until the mediator reports responses as off before going on.
        TestSupport.await(() -> !mediator.isResponseEnable());
        target.performClick();
        send("おはよう");
        TestSupport.await(() -> !mediator.isResponseEnable());
        // Gives any reply posted to the main thread 200 ms more to land; none does, so 2 items
        // remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, talk.contents().size());

        // Two taps return the side to own, as the next comment needs in order to be answered.
        target.performClick();
        target.performClick();
        long sent = System.currentTimeMillis();
        send("おはよう");
        TestSupport.await(() -> list(activity).getAdapter().getCount() == 4);
        // The reply arrives no sooner than a second after the send.
        assertTrue(System.currentTimeMillis() - sent >= 1000);
        // Index 3: two unanswered comments, the answered trigger, then the reply.
        Content reply = talk.contents().get(3);
        assertEquals(yuki, reply.user);
        assertTrue(Arrays.asList("おはよう！", "やあ").contains(reply.comment().body));
        controller.pause();
    }
}
