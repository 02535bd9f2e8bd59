/*
 * Robolectric tests for the soul editor, driven through its buttons and dialogs and checked
 * against the stored rows. The first test reaches the editor from a friend row's popup menu. It
 * builds two interactions, edits one response word, deletes one interaction and adds spontaneous
 * messages while blank ones are refused. The second test opens the editor on a prepared soul and
 * checks two things: an interaction with no response is not stored, and a trigger deleted in the
 * dialog is written only when that dialog is confirmed with OK. Private helpers press dialog
 * buttons, type words and find views by the text they show.
 */
package com.telmelio.lien;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telmelio.lien.Model.Interaction;
import com.telmelio.lien.Model.Soul;
import com.telmelio.lien.Model.Spontaneous;
import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditSoulTest {

    /**
     * Idles after the click so that work the click queued has run before the caller asserts.
     */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        TestSupport.idle();
    }

    private static void ok(Dialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Sets the word and presses the matching add button. Validation happens on that press, so a
     * refused word leaves only a toast.
     */
    private static void type(Dialog dialog, int edit, int add, String word) {
        ((EditText) dialog.findViewById(edit)).setText(word);
        dialog.findViewById(add).performClick();
    }

    /** The index-th view of the window showing this text. */
    private static View withText(View root, String text, int index) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Matches are collected in view-tree order, and an index beyond the matches throws.
        return found.get(index);
    }

    /** The screen's two 追加 buttons: interactions first, then spontaneous messages. */
    private static View addButton(EditSoulActivity activity, int index) {
        return withText(activity.getWindow().getDecorView(), "追加", index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens a new-interaction dialog, adds the trigger and then each response in order, and
     * returns it unconfirmed so the caller chooses when to press OK.
     */
    private static Dialog newInteraction(EditSoulActivity activity, String trigger, String... responses) {
        addButton(activity, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edit_trigger, R.id.add_trigger, trigger);
        for (String response : responses) {
            type(dialog, R.id.edit_response, R.id.add_response, response);
        }
        return dialog;
    }

    @Test
    public void soulGetsInteractionsEditedAndDeletedAndSpontaneousMessages() {
        User yuki = new User("ゆき", User.ROLE_TYPE_OTHER);
        yuki.save();
        Talk talk = new Talk();
        talk.user = yuki;
        talk.save();
        // The friends tab is attached first, so list_view is the friends list and row 0 is ゆき.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list_view)).getChildAt(0).findViewById(R.id.open_user_menu).performClick();
        TestSupport.clickPopupItem("キャラ編集");
        Intent started = shadowOf(main).getNextStartedActivity();
        // No soul was saved above, so choosing キャラ編集 must have created one for ゆき, and its id is
        // what the intent carries.
        Soul soul = yuki.soul();
        assertNotNull(soul);
        assertEquals(soul.getId().longValue(), started.getLongExtra("com.telmelio.lien.EditSoulActivity.EDIT_SOUL_ID", 0));
        EditSoulActivity activity = Robolectric.buildActivity(EditSoulActivity.class, started).setup().get();

        // After this line the dialog holds trigger おはよう and responses おはよう！ and やあ. The blank
        // trigger " " that follows is refused, and こんにちは is then accepted.
        Dialog dialog = newInteraction(activity, "おはよう", "おはよう！", "やあ");
        type(dialog, R.id.edit_trigger, R.id.add_trigger, " ");
        assertEquals("内容がありません", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.edit_trigger, R.id.add_trigger, "こんにちは");
        ok(dialog);
        ok(newInteraction(activity, "おやすみ", "またね"));
        ListView interactions = activity.findViewById(R.id.interaction_list);
        assertEquals(2, interactions.getChildCount());

        // Opens interaction 0 again, and its dialog lists the two responses. Tapping response 1
        // (やあ) opens a nested word dialog, which is confirmed before the outer one.
        interactions.performItemClick(interactions, 0, interactions.getAdapter().getItemId(0));
        dialog = ShadowDialog.getLatestDialog();
        ListView responses = dialog.findViewById(R.id.response_list);
        assertEquals(2, responses.getAdapter().getCount());
        responses.performItemClick(responses, 1, responses.getAdapter().getItemId(1));
        Dialog word = ShadowDialog.getLatestDialog();
        ((EditText) withText(word.getWindow().getDecorView(), "やあ", 0)).setText("こんばんは");
        ok(word);
        ok(dialog);

        // Row 1 is the おやすみ interaction, and deleting it needs the confirm dialog's OK.
        interactions.getChildAt(1).findViewById(R.id.delete_interaction).performClick();
        ok(ShadowDialog.getLatestDialog());
        List<Interaction> stored = Interaction.findBySoul(soul);
        assertEquals(1, stored.size());
        // Words are stored comma-joined in the order they were added, with the edited response in
        // the place of the old one.
        assertEquals("おはよう,こんにちは", stored.get(0).trigger_words);
        assertEquals("おはよう！,こんばんは", stored.get(0).response_words);
        assertEquals(1, interactions.getChildCount());
        // The row shows the joined responses followed by "...".
        assertEquals("おはよう！,こんばんは...", text(interactions.getChildAt(0), R.id.response));

        EditText message = activity.findViewById(R.id.edit_spontaneous);
        // The blank entry sits between two valid ones. The latest toast is still the refusal, so a
        // successful add shows no toast.
        for (String text : new String[] {"ひま", "  ", "ねむい"}) {
            message.setText(text);
            addButton(activity, 1).performClick();
        }
        assertEquals("内容がありません", ShadowToast.getTextOfLatestToast());
        List<Spontaneous> spontaneous = Spontaneous.findBySoul(soul);
        assertEquals(2, spontaneous.size());
        assertEquals("ひま", spontaneous.get(0).message);
        assertEquals("ねむい", spontaneous.get(1).message);
        // Rows are checked in storage first, and the list view is read only after idling lets the
        // pending refresh run.
        TestSupport.idle();
        ListView shown = activity.findViewById(R.id.spontaneous_list);
        assertEquals(2, shown.getChildCount());
        assertEquals("ねむい", text(shown.getChildAt(1), R.id.message));
    }

    @Test
    public void editorRefusesAnEmptySideAndStoresDeletedWordsOnlyOnOk() {
        User yuki = new User("ゆき", User.ROLE_TYPE_OTHER);
        yuki.save();
        Soul soul = new Soul();
        soul.user = yuki;
        soul.save();
        Interaction stored = new Interaction();
        stored.soul = soul;
        stored.trigger_words = "おはよう,こんにちは";
        stored.response_words = "やあ";
        stored.save();
        EditSoulActivity activity = Robolectric.buildActivity(EditSoulActivity.class,
                new Intent().putExtra("com.telmelio.lien.EditSoulActivity.EDIT_SOUL_ID", soul.getId())).setup().get();

        // A trigger with no response is refused on OK with the same toast, and the stored count
        // stays at the one prepared interaction.
        ok(newInteraction(activity, "おやすみ"));
        assertEquals("内容がありません", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Interaction.findBySoul(soul).size());

        ListView interactions = activity.findViewById(R.id.interaction_list);
        // The same deletion runs twice, first dismissed with the negative button and then
        // confirmed. The second pass again starts from おはよう,こんにちは, which shows that the dismissed
        // pass stored nothing.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            interactions.performItemClick(interactions, 0, interactions.getAdapter().getItemId(0));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Idles so that the trigger list's rows exist before a row is read.
            TestSupport.idle();
            ListView triggers = dialog.findViewById(R.id.trigger_list);
            triggers.getChildAt(0).findViewById(R.id.delete_trigger).performClick();
            // Confirms the deletion of the first trigger word. The dialog's list then starts with
            // こんにちは.
            ok(ShadowDialog.getLatestDialog());
            assertEquals("こんにちは", text(triggers.getChildAt(0), R.id.trigger_word));
            press(dialog, button);
        }
        // Only the confirmed pass reached storage.
        assertEquals("こんにちは", Interaction.findBySoul(soul).get(0).trigger_words);
    }
}
