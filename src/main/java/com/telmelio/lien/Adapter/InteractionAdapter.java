/*
 * Lists interactions as rows that show a shortened trigger phrase and response, each row with a
 * delete button. Delete asks for confirmation, then removes the interaction from storage and from
 * the in-memory list and redraws. It does not reload from storage.
 */
package com.telmelio.lien.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telmelio.lien.Model.Interaction;
import com.telmelio.lien.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InteractionAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty so getCount works before setList is called.
     */
    private List<Interaction> interactions;

    public InteractionAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.interactions = new ArrayList<Interaction>();
    }

    /**
     * Stores the reference without notifying. Deletes later remove from this same list object.
     */
    public void setList(List<Interaction> interactions) {
        this.interactions = interactions;
    }

    @Override
    public int getCount() {
        return this.interactions.size();
    }

    @Override
    public Object getItem(int i) {
        return this.interactions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.interactions.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View v = view;

        // Recycled rows are reused. Text and the delete listener are rebound on every call.
        if (v == null) {
            v= this.inflater.inflate(R.layout.row_interation, parent, false);
        }

        Interaction interaction = this.interactions.get(i);
        TextView triggerView = v.findViewById(R.id.trigger);
        // Takes at most 16 characters, and appends "..." whenever the result is non-empty, even if
        // nothing was cut. A 20-character trigger shows its first 16 plus "...", and "hi" shows
        // "hi...". Empty stays empty.
        String trigger = StringUtils.substring(interaction.trigger_words, 0, 16);
        triggerView.setText(!"".equals(trigger)?trigger + "...":trigger);
        TextView responseView = v.findViewById(R.id.response);
        // Same rule as the trigger but with a 17-character limit.
        String response = StringUtils.substring(interaction.response_words, 0, 17);
        responseView.setText(!"".equals(response)?response + "...":response);

        Button delete = v.findViewById(R.id.delete_interaction);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage("本当に削除しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Removes the stored interaction, then drops the same object from
                                // the shown list so the row disappears without a reload.
                                interaction.delete();
                                interactions.remove(interaction);
                                notifyDataSetChanged();
                            }
                        })
                        .setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // nothing
                            }
                        })
                        .show();
            }
        });

        return v;
    }
}
