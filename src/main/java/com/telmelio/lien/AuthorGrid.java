package com.telmelio.lien;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telmelio.lien.Adapter.GridItemUsersAdapter;
import com.telmelio.lien.Model.User;

/**
 * The grid of users that can write on the time line (user_grid of the timeline screens). It starts
 * with the own user picked; a tap picks another author.
 */
class AuthorGrid implements AdapterView.OnItemClickListener {

    private final GridItemUsersAdapter adapter;
    private User author;

    AuthorGrid(Activity activity) {
        adapter = new GridItemUsersAdapter(activity);
        adapter.setList(User.findByExceptSection());
        // The adapter reads the selected user's id in getView, so one is selected before drawing.
        select(User.getCurrentUser());

        GridView gridView = activity.findViewById(R.id.user_grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    User getAuthor() {
        return author;
    }

    void select(User user) {
        author = user;
        adapter.select(user);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        select((User) adapter.getItem(position));
    }
}
