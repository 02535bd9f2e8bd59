/*
 * Lists spontaneous messages as rows with a delete button. Delete asks for confirmation, then
 * removes the record from storage and from the in-memory list and redraws.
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

import com.telmelio.lien.Model.Spontaneous;
import com.telmelio.lien.R;

import java.util.ArrayList;
import java.util.List;

public class SpontaneousAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty so getCount works before setList is called.
     */
    private List<Spontaneous> list;

    public SpontaneousAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = new ArrayList<Spontaneous>();
    }

    /**
     * Does not redraw, so the caller calls notifyDataSetChanged after adding.
     */
    public void add(Spontaneous spontaneous) {
        this.list.add(spontaneous);
    }

    /**
     * Stores the reference without notifying. Adds and deletes then change this same list object.
     */
    public void setList(List<Spontaneous> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int i) {
        return this.list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.list.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View v = view;

        // Recycled rows are reused, and the message text and listener are rebound on every call.
        if (v == null) {
            v = this.inflater.inflate(R.layout.row_spontaneous, parent, false);
        }

        // Final so the delete listener acts on the item bound at this time, not on whatever a
        // recycled row later shows.
        final Spontaneous spontaneous = this.list.get(i);
        ((TextView) v.findViewById(R.id.message)).setText(spontaneous.message);

        Button deleteButton = v.findViewById(R.id.delete_spontaneous);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage("本当に削除しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Only the positive button reaches here. The stored record is
                                // deleted, then the first element equal to it is removed from the
                                // list.
                                spontaneous.delete();
                                list.remove(spontaneous);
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
