/*
 * Serves a list of User objects to an AdapterView, one row each: the item is the User itself, the
 * item id is the user's stored id, and the row is the platform's simple spinner item with the
 * user's name as its text.
 */
package com.telmelio.lien.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telmelio.lien.Model.User;

import java.util.List;

/**
 * Members of a group talk, shown by name in GroupTalkActivity's user spinner. setList must be
 * called before the adapter is attached.
 */
public class GroupTalkUserAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Held by reference, so later changes to the caller's list show in the view on the next
     * notifyDataSetChanged.
     */
    private List<User> users;

    public GroupTalkUserAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setList(List<User> users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        return this.users.size();
    }

    @Override
    public Object getItem(int position) {
        return this.users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.users.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as it is; only its text is replaced below.
        if (view == null) {
            view = this.inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        TextView nameView = view.findViewById(android.R.id.text1);
        nameView.setText(this.users.get(position).name);

        return view;
    }
}
