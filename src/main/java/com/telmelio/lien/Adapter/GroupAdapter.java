/*
 * Lists groups by name, with a per-row popup menu to edit or delete each group. Rows are rebuilt
 * from the groups list, which setList or refresh fills. Edit opens ModifyGroupActivity with the
 * group's id as an extra. Delete asks for confirmation, removes the group's data through
 * Group.deleteAll, and then reloads every group from Group.findAll. Deleting therefore always
 * replaces whatever list setList supplied with the full stored set.
 */
package com.telmelio.lien.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.telmelio.lien.Model.Group;
import com.telmelio.lien.ModifyGroupActivity;
import com.telmelio.lien.R;

import java.util.List;

public class GroupAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Unset until setList or refresh runs, and getCount reads its size.
     */
    private List<Group> groups;

    public GroupAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the reference only, without calling notifyDataSetChanged.
     */
    public void setList(List<Group> groups) {
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return this.groups.size();
    }

    @Override
    public Object getItem(int i) {
        return this.groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.groups.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View v = view;

        // Recycled rows are reused, so everything below must overwrite what the previous group
        // bound.
        if (v == null) {
            v = this.inflater.inflate(R.layout.row_group, parent, false);
        }

        // Declared final so the click listeners below capture the group for this position at bind
        // time.
        final Group group = this.groups.get(i);

        TextView nameView = v.findViewById(R.id.name);
        nameView.setText(group.name);

        Button menu = v.findViewById(R.id.open_group_menu);
        // The listener is replaced on every bind, so a recycled row's button always acts on its
        // current group.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap and anchored to the tapped button.
                PopupMenu menu = new PopupMenu(context, v);
                MenuInflater inflater = menu.getMenuInflater();
                inflater.inflate(R.menu.menu_group, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.edit_group:
                                // The activity receives only the group id under this extra key,
                                // and must load the group itself.
                                Intent intent = new Intent(context, ModifyGroupActivity.class);
                                intent.putExtra("com.telmelio.Lien.MainActivity.MODIFY_GROUP_TARGET", group.getId());
                                context.startActivity(intent);
                                break;
                            case R.id.delete_group:
                                // Only the positive button deletes. The neutral button closes the
                                // dialog with no change.
                                new AlertDialog.Builder(context)
                                        .setMessage("本当に削除しますか？")
                                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                group.deleteAll(context);
                                                // Reloads all groups from storage and redraws, so
                                                // the deleted group drops out of the list.
                                                refresh();
                                            }
                                        })
                                        .setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // nothing
                                            }
                                        })
                                        .show();
                                break;
                        }
                        // Returns true for every item, so the menu click counts as handled even
                        // for ids not matched above.
                        return true;
                    }
                });
                menu.show();
            }
        });
        return v;
    }

    /**
     * Replaces the list with Group.findAll(), which is not necessarily the list setList supplied,
     * and then redraws.
     */
    public void refresh() {
        this.groups = Group.findAll();
        notifyDataSetChanged();
    }
}
