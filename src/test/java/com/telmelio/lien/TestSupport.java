package com.telmelio.lien;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers the tests share: running posted work, a friend with a talk, opening and writing in a
 * talk, choosing an item of a shown popup menu as a finger would, and handing an activity an image
 * as the device's picker does.
 */
final class TestSupport {

    private TestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, running what other threads post to the main thread, until the condition holds; the
     * talk screens' timers run on threads of their own and count real time.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A saved friend of this name with the talk that the friends tab opens. */
    static User newFriend(String name) {
        User friend = new User(name, User.ROLE_TYPE_OTHER);
        friend.save();
        Talk talk = new Talk();
        talk.user = friend;
        talk.save();
        return friend;
    }

    /** The friend's talk screen, started as the friends tab starts it. */
    static ActivityController<TalkActivity> openTalk(User friend) {
        return Robolectric.buildActivity(TalkActivity.class,
                new Intent().putExtra("com.telmelio.Lien.MainActivity.TALK_TARGET", friend.getId())).setup();
    }

    /**
     * Types the text into a talk's input and taps send. The input is looked up beside the send
     * button, since the rows have views with the same id.
     */
    static void send(Activity activity, String text) {
        View sendButton = activity.findViewById(R.id.send_button);
        ((EditText) ((View) sendButton.getParent()).findViewById(R.id.comment)).setText(text);
        sendButton.performClick();
        idle();
    }

    /** Taps the item with this title in the popup menu that is showing. */
    static void clickPopupItem(String title) {
        idle();
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            ListView list = findList(roots.get(i));
            if (list == null) {
                continue;
            }
            ListAdapter adapter = list.getAdapter();
            for (int p = 0; p < adapter.getCount(); p++) {
                Object item = adapter.getItem(p);
                if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                    list.performItemClick(list, p, adapter.getItemId(p));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The result the device's image picker gives: a content uri of a PNG of this size and colour. */
    static Intent pickedImage(String name, int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        final byte[] png = out.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        return new Intent().setData(uri);
    }
}
