/*
 * Lists users with their icon, name, status message and a per-row popup menu for editing the
 * user's soul, viewing the user or deleting them. Editing first ensures a saved Soul exists, so
 * EditSoulActivity always receives an id. Deleting asks for confirmation, calls deleteAll and then
 * refresh, which reloads the list with only ROLE_TYPE_OTHER users. users is null until setList or
 * refresh runs, so getCount throws NullPointerException if the adapter is drawn before then.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.telmelio.lien.EditSoulActivity;
import com.telmelio.lien.Model.Soul;
import com.telmelio.lien.Model.User;
import com.telmelio.lien.R;
import com.telmelio.lien.ViewUserActivity;

import java.util.List;

public class UsersAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<User> users;

    public UsersAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setList(List<User> users) {
        this.users = users;
    }

    public List<User> getList() {
        return this.users;
    }

    public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        return users.get(position);
    }

    public long getItemId(int position) {
        return users.get(position).getId();
    }

    /**
     * Rows are reused. The click listener is replaced on each bind, so it always acts on the user
     * at this position.
     */
    public View getView(final int index, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.row_user, parent, false);
        }

        final User user = users.get(index);

        final ImageView iconImageView = row.findViewById(R.id.image);

        // Posted so the icon is decoded at the image view's size after layout, not at 0x0.
        iconImageView.post(new Runnable() {
            public void run() {
                iconImageView.setImageBitmap(user.getIconImage(context, iconImageView.getWidth(), iconImageView.getHeight()));
            }
        });

        ((TextView) row.findViewById(R.id.name)).setText(users.get(index).name);
        ((TextView) row.findViewById(R.id.status_message)).setText(users.get(index).status_message);

        Button menuButton = row.findViewById(R.id.open_user_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is anchored to the tapped menu button. Its items come from menu_user.
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_user, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.edit_soul:
                                Soul soul = user.soul();
                                // A user with no soul gets a new one saved here before navigation,
                                // because the id passed below only exists once the soul is saved.
                                if (soul == null) {
                                    soul = new Soul();
                                    soul.user = user;
                                    soul.save();
                                }
                                Intent editSoulIntent = new Intent(context, EditSoulActivity.class);
                                // The receiving activity must read this exact extra key to find
                                // the soul.
                                editSoulIntent.putExtra("com.telmelio.lien.EditSoulActivity.EDIT_SOUL_ID", soul.getId());
                                context.startActivity(editSoulIntent);
                                break;
                            case R.id.view_user:
                                Intent viewUserIntent = new Intent(context, ViewUserActivity.class);
                                viewUserIntent.putExtra("com.telmelio.lien.TARGET_VIEW_USER_ID", user.getId());
                                context.startActivity(viewUserIntent);
                                break;
                            case R.id.delete_user:
                                new AlertDialog.Builder(context)
                                        .setMessage("本当に削除しますか？")
                                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // deleteAll runs with the adapter's context. refresh
                                                // then reloads from the store instead of removing
                                                // the row by index.
                                                user.deleteAll(context);
                                                UsersAdapter.this.refresh();
                                            }
                                        }).setNeutralButton("いいえ", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                                break;
                        }
                        // Returning true marks every item as handled, including ids not covered by
                        // the switch.
                        return true;
                    }
                });

                popup.show();

            }
        });
        return row;
    }

    public void refresh() {
        // The list is reloaded as ROLE_TYPE_OTHER users only, whatever list setList was given
        // before.
        this.setList(User.findByRoleList(User.ROLE_TYPE_OTHER));
        this.notifyDataSetChanged();
    }
}
