/*
 * Lists every stored group and opens a group talk for the tapped row, with an options-menu item
 * that starts group creation. The adapter is made in onCreate and given all groups in
 * onCreateView. onResume refreshes it each time the fragment returns to the foreground, such as
 * after CreateGroupActivity closes.
 */
package com.telmelio.lien.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telmelio.lien.Adapter.GroupAdapter;
import com.telmelio.lien.CreateGroupActivity;
import com.telmelio.lien.GroupTalkActivity;
import com.telmelio.lien.Model.Group;
import com.telmelio.lien.R;

public class GroupsFragment extends Fragment {


    public static GroupsFragment newInstance()
    {
        return new GroupsFragment();
    }

    private GroupAdapter groupAdapter;
    private ListView groupListView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the create-group item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_groups, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.menu_create_group) {
            Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
            startActivity(intent);
        }

        // Every item is reported as handled, whether or not it was the create-group one.
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on every resume, not only the first, so the adapter is asked to refresh after each
        // return from another activity.
        groupAdapter.refresh();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_groups, null);

        final Activity activity = getActivity();

        // groupAdapter was built in onCreate, which runs before onCreateView, so it is not null
        // here.
        groupAdapter.setList(Group.findAll());


        groupListView = view.findViewById(R.id.list_view);
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Gets the tapped group from the list view, which asks its adapter for the item at
                // that position, and passes its id under the group-talk key.
                Group group = (Group) adapterView.getItemAtPosition(position);

                Intent intent = new Intent(activity, GroupTalkActivity.class);
                intent.putExtra("com.telmelio.Lien.MainActivity.GROUP_TALK_TARGET", group.getId());
                startActivity(intent);
            }
        });

        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter belongs to the fragment instance, so a re-created view reuses it.
        groupAdapter = new GroupAdapter(getActivity());
    }
}
