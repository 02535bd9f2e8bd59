/*
 * Edits trigger words kept as a list that is parsed from, and joined back into, one
 * comma-separated string. Each word gets a row with a delete button. Delete through the row asks
 * for confirmation, removes the word, refreshes the view and then tells the optional listener
 * which index went. The other mutators change only the list, so the caller must notify the view
 * after them.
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

import com.telmelio.lien.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TriggerAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<String> triggers;
    private OnDeleteTriggerListener onDeleteTriggerListener;

    /**
     * Splitting with limit 0 drops trailing empty strings but keeps inner ones: "a,,b," gives [a,
     * "", b]. The ArrayList copy makes the list resizable, which Arrays.asList alone is not. A
     * blank input returns false and keeps the current list.
     */
    public boolean setTriggers(String triggers) {
        if (StringUtils.isBlank(triggers)) return false;
        String[] list = triggers.split(",", 0);
        this.triggers = new ArrayList<String>(Arrays.asList(list));
        return true;
    }

    /**
     * Inverse of setTriggers: [a, b] becomes "a,b", and an empty list becomes an empty string.
     */
    public String convertToString() {
        return StringUtils.join(this.triggers.toArray(new String[0]), ",");
    }

    public boolean add(String trigger) {
        if (StringUtils.isBlank(trigger)) return false;
        this.triggers.add(trigger);
        return true;
    }

    /**
     * A blank word is rejected without changing anything. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    public boolean replace(int index, String trigger) {
        if (StringUtils.isBlank(trigger)) return false;
        this.triggers.set(index, trigger);
        return true;
    }

    public void remove(int index) {
        this.triggers.remove(index);
    }

    public TriggerAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.triggers = new ArrayList<String>();
    }

    public int getCount() {
        return triggers.size();
    }

    public String getItem(int position) {
        return triggers.get(position);
    }

    /**
     * The position is the id, so ids shift when an earlier trigger is removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int index, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.row_trigger, parent, false);
        }

        String trigger = triggers.get(index);
        ((TextView) row.findViewById(R.id.trigger_word)).setText(trigger);

        Button deleteTrigger = row.findViewById(R.id.delete_trigger);
        deleteTrigger.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage("本当に削除しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // index is the position captured when this row was bound. The
                                // listener receives it after the word is already gone, so it must
                                // not read the list at that index expecting the deleted word.
                                triggers.remove(index);
                                notifyDataSetChanged();
                                if (onDeleteTriggerListener != null) {
                                    onDeleteTriggerListener.onDelete(index);
                                }
                            }
                        }).setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
                    // The neutral button does nothing beyond the dialog closing itself.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
        return row;
    }

    public void setOnDeleteTriggerListener(OnDeleteTriggerListener onDeleteTriggerListener) {
        this.onDeleteTriggerListener = onDeleteTriggerListener;
    }

    public interface OnDeleteTriggerListener {
        void onDelete(int index);
    }
}
