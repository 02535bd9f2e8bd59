/*
 * Adapts a list of users to a grid of circular icons and highlights the one user marked as
 * selected. Callers fill it with setList and mark a user with select. getView then draws each
 * cell: it loads the icon at the cell's measured size and sets the background by comparing ids
 * with the selected user.
 */
package com.telmelio.lien.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telmelio.lien.Model.User;
import com.telmelio.lien.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GridItemUsersAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<User> users;
    /**
     * Compared by id against every bound user in getView, so select must run before the grid
     * draws.
     */
    private User selected;

    public GridItemUsersAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.users = new ArrayList<>();
    }

    /**
     * Only swaps the reference and does not notify, so the caller triggers any redraw.
     */
    public void setList(List<User> list) {
        this.users = list;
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

    public void select(User user) {
        this.selected = user;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Reuses a recycled cell when the grid offers one, and inflates the layout only on first
        // use.
        View view = convertView;

        if (view == null) {
            view = this.inflater.inflate(R.layout.col_user, parent, false);
        }

        final User user = this.users.get(position);
        final CircleImageView icon = view.findViewById(R.id.col_user_icon);

        // Posted so the bitmap is built after the icon has been measured. A freshly inflated view
        // reports a width and height of 0, which would give a useless size to getIconImage.
        icon.post(new Runnable() {
            @Override
            public void run() {
                icon.setImageBitmap(user.getIconImage(context, icon.getWidth(), icon.getHeight()));
            }
        });

        // Ids are compared with equals, not ==, so two distinct User objects with the same id
        // still count as selected.
        if (user.getId().equals(this.selected.getId())) {
            icon.setBackgroundColor(Color.parseColor("#00aced"));
        } else {
            icon.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        return view;
    }
}
