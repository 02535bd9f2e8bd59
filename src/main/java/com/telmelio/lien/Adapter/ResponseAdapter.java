/*
 * Edits a list of response strings that is stored as a single comma-joined string. setResponses
 * splits the stored string into items, add, replace and remove edit the items, and convertToString
 * joins them back for saving. Each row has a delete button that asks for confirmation, removes the
 * item, redraws, and tells an optional listener which index went.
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

public class ResponseAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<String> responses;
    /**
     * Optional. Null means deletes are not reported.
     */
    private OnDeleteResponseListener onDeleteResponseListener;

    public ResponseAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.responses = new ArrayList<String>();
    }

    /**
     * Blank or null input returns false and keeps the current list. With split limit 0, "a,,b,"
     * gives a, an empty item, and b, because trailing empty items are dropped.
     */
    public boolean setResponses(String responses) {
        if (StringUtils.isBlank(responses)) {
            return false;
        }
        String[] items = responses.split(",", 0);
        // Copied into an ArrayList because Arrays.asList is fixed-size, and add and remove would
        // fail on it.
        this.responses = new ArrayList<String>(Arrays.asList(items));
        return true;
    }

    public String convertToString() {
        // Inverse of setResponses, except that an item containing a comma would split into two on
        // the next load.
        return StringUtils.join(this.responses.toArray(new String[0]), ",");
    }

    /**
     * Blank responses are rejected with false and not added. Like replace and remove, this does
     * not call notifyDataSetChanged.
     */
    public boolean add(String response) {
        if (StringUtils.isBlank(response)) {
            return false;
        }
        this.responses.add(response);
        return true;
    }

    public boolean replace(int index, String response) {
        if (StringUtils.isBlank(response)) {
            return false;
        }
        // Throws IndexOutOfBoundsException when index is outside 0 to size-1.
        this.responses.set(index, response);
        return true;
    }

    public void remove(int index) {
        this.responses.remove(index);
    }

    @Override
    public int getCount() {
        return this.responses.size();
    }

    @Override
    public String getItem(int i) {
        return this.responses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids shift after a removal.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = view;

        if (v == null) {
            v = this.inflater.inflate(R.layout.row_response, parent, false);
        }

        String response = this.responses.get(position);

        TextView textview = v.findViewById(R.id.response_word);
        textview.setText(response);

        Button delete = v.findViewById(R.id.delete_response);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage("本当に削除しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Uses the position captured at bind time. The listener is told
                                // after the redraw, and gets the index the item had before
                                // removal.
                                responses.remove(position);
                                notifyDataSetChanged();
                                if (onDeleteResponseListener != null) {
                                    onDeleteResponseListener.onDelete(position);
                                }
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

    public void setOnDeleteResponseListener(OnDeleteResponseListener listener) {
        this.onDeleteResponseListener = listener;
    }

    /**
     * Lets the owner react to a delete made from a row, for example to save the joined string.
     */
    public interface OnDeleteResponseListener{
        void onDelete(int itemIndex);
    }
}
