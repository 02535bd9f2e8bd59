/*
 * Loads the soul named by the intent's id and shows two lists from storage: its interactions, each
 * opened in the edit dialog on tap, and its spontaneous messages, added from the text field below
 * them. The interaction dialog builds a fresh TriggerAdapter and ResponseAdapter, seeded from the
 * interaction's stored word strings, and wires both through bindWordList and putWord. Words change
 * only inside those adapters; on OK they are turned back into strings and stored with the soul,
 * and the interaction list is reloaded from storage.
 */
package com.telmelio.lien;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telmelio.lien.Adapter.InteractionAdapter;
import com.telmelio.lien.Adapter.ResponseAdapter;
import com.telmelio.lien.Adapter.SpontaneousAdapter;
import com.telmelio.lien.Adapter.TriggerAdapter;
import com.telmelio.lien.Model.Interaction;
import com.telmelio.lien.Model.Soul;
import com.telmelio.lien.Model.Spontaneous;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists a soul's interactions and spontaneous messages. Interactions are added and edited in a
 * dialog holding their trigger and response words.
 */
public class EditSoulActivity extends AppCompatActivity {

    private Soul soul;
    private InteractionAdapter interactionAdapter;
    private SpontaneousAdapter spontaneousAdapter;
    private EditText editSpontaneous;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_soul);

        // Without the extra the id is 0L; this one loaded soul is used for every query and save on
        // the screen.
        long soulId = getIntent().getLongExtra("com.telmelio.lien.EditSoulActivity.EDIT_SOUL_ID", 0L);
        soul = Soul.load(Soul.class, soulId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("キャラクター編集");
        setSupportActionBar(toolbar);

        interactionAdapter = new InteractionAdapter(this);
        interactionAdapter.setList(Interaction.findBySoul(soul));
        ListView interactionList = findViewById(R.id.interaction_list);
        interactionList.setAdapter(interactionAdapter);
        interactionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog gets the stored Interaction of the tapped row, so OK saves that same
                // object.
                showInteractionDialog((Interaction) interactionAdapter.getItem(position));
            }
        });

        spontaneousAdapter = new SpontaneousAdapter(this);
        spontaneousAdapter.setList(Spontaneous.findBySoul(soul));
        ((ListView) findViewById(R.id.spontaneous_list)).setAdapter(spontaneousAdapter);

        editSpontaneous = findViewById(R.id.edit_spontaneous);
    }

    public void onAddInteraction(View v) {
        // A new, unsaved Interaction goes to the same dialog; it gets its soul and is stored only
        // on OK.
        showInteractionDialog(new Interaction());
    }

    public void onAddSpontaneous(View v) {
        String message = editSpontaneous.getText().toString();
        if (StringUtils.isBlank(message)) {
            Toast.makeText(this, "内容がありません", Toast.LENGTH_SHORT).show();
            return;
        }

        Spontaneous spontaneous = new Spontaneous();
        spontaneous.soul = soul;
        spontaneous.message = message;
        // The message is saved before it is shown, and the field is cleared only after that; a
        // blank message returns early and leaves the field untouched.
        spontaneous.save();

        // SpontaneousAdapter.add does not notify by itself.
        spontaneousAdapter.add(spontaneous);
        spontaneousAdapter.notifyDataSetChanged();
        editSpontaneous.setText(null);
    }

    /**
     * Edits the given interaction, new or stored. The words are edited in the adapters' own lists,
     * so nothing changes until OK.
     */
    private void showInteractionDialog(final Interaction interaction) {
        // Inflated without a parent, as the dialog supplies the container once the view is set.
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_interaction, null);

        // Each dialog gets new adapters, so words edited and then cancelled never reach the
        // interaction's fields.
        final TriggerAdapter triggerAdapter = new TriggerAdapter(this);
        triggerAdapter.setTriggers(interaction.trigger_words);
        bindWordList(view, R.id.trigger_list, R.id.edit_trigger, R.id.add_trigger, triggerAdapter);

        final ResponseAdapter responseAdapter = new ResponseAdapter(this);
        responseAdapter.setResponses(interaction.response_words);
        bindWordList(view, R.id.response_list, R.id.edit_response, R.id.add_response, responseAdapter);

        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog dismisses after this listener returns, so an empty trigger
                        // or response list ends the edit with the toast and nothing saved.
                        if (triggerAdapter.getCount() == 0 || responseAdapter.getCount() == 0) {
                            Toast.makeText(EditSoulActivity.this, "内容がありません", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        interaction.trigger_words = triggerAdapter.convertToString();
                        interaction.response_words = responseAdapter.convertToString();
                        // Setting soul here is what ties a new interaction to this soul; for a
                        // stored one it writes the same value again.
                        interaction.soul = soul;
                        interaction.save();

                        // The list is reloaded from storage because the saved interaction may be
                        // new or one already shown.
                        interactionAdapter.setList(Interaction.findBySoul(soul));
                        interactionAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * The add button adds the typed word, and a tap on a listed word opens a dialog replacing it.
     */
    private void bindWordList(View view, int listId, int editId, int addId, final BaseAdapter adapter) {
        // adapter has to be a TriggerAdapter or a ResponseAdapter, as putWord casts to one of
        // them.
        ListView listView = view.findViewById(listId);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final EditText editWord = new EditText(EditSoulActivity.this);
                // position is final so the replace dialog writes back to the row that was tapped.
                editWord.setText((String) adapter.getItem(position));
                new AlertDialog.Builder(EditSoulActivity.this)
                        .setView(editWord)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                putWord(adapter, position, editWord.getText().toString());
                            }
                        })
                        .setNegativeButton("CANCEL", null)
                        .show();
            }
        });

        final EditText editWord = view.findViewById(editId);
        Button addButton = view.findViewById(addId);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is cleared only when the word was accepted, so a refused blank
                // entry stays in the field.
                if (putWord(adapter, -1, editWord.getText().toString())) {
                    editWord.setText(null);
                }
            }
        });
    }

    /**
     * Adds the word when index is -1, otherwise replaces the word at index. Both adapters refuse
     * blank words with false.
     */
    private boolean putWord(BaseAdapter adapter, int index, String word) {
        boolean done;
        // Any adapter that is not a TriggerAdapter is cast to ResponseAdapter.
        if (adapter instanceof TriggerAdapter) {
            done = index < 0 ? ((TriggerAdapter) adapter).add(word) : ((TriggerAdapter) adapter).replace(index, word);
        } else {
            done = index < 0 ? ((ResponseAdapter) adapter).add(word) : ((ResponseAdapter) adapter).replace(index, word);
        }

        // On success the list is redrawn here; on refusal the toast shows and the caller gets
        // false.
        if (done) {
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, "内容がありません", Toast.LENGTH_SHORT).show();
        }
        return done;
    }
}
