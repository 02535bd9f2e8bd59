/*
 * Shows the owner's own icon and status message above a list of every other user, and opens other
 * activities from it: a menu item starts user creation, the modify button opens the owner's
 * profile by id, and tapping a row opens a talk with that user. The adapter is built in onCreate,
 * filled in onCreateView and refreshed in onResume. onResume also redraws the owner's icon and
 * status each time the fragment comes back to the front. onCreateView must run before onResume
 * because it loads the owner record that onResume reads.
 */
package com.telmelio.lien.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telmelio.imageutil.BitmapUtility;
import com.telmelio.lien.Adapter.UsersAdapter;
import com.telmelio.lien.CreateUserActivity;
import com.telmelio.lien.Model.User;
import com.telmelio.lien.R;
import com.telmelio.lien.TalkActivity;
import com.telmelio.lien.ViewUserActivity;

public class FriendsFragment extends Fragment {

    /**
     * Takes no arguments, so the fragment needs no Bundle to rebuild its state.
     */
    public static FriendsFragment newInstance()
    {
        return new FriendsFragment();
    }

    private UsersAdapter usersAdapter;
    private ListView userListView;
    /**
     * The owner-role user, loaded once in onCreateView and read by onResume and the click
     * listeners.
     */
    private User self;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the create-user item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_friends, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.menu_create_user) {
            Intent intent = new Intent(getActivity(), CreateUserActivity.class);
            startActivity(intent);
        }

        // Returns true for every item, including ones this fragment does not handle, so any
        // selection is reported as consumed.
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Asks the adapter to refresh its rows each time the fragment resumes.
        usersAdapter.refresh();

        View view = getView();

        // Asks for a 100 by 100 icon; when that call returns null, a 50 by 50 placeholder drawable
        // is decoded instead.
        Bitmap bitmap = self.getIconImage(getActivity(), 100, 100);
        if (bitmap == null) {
            bitmap = BitmapUtility.decodeResource(getActivity(), R.drawable.image_not_found, 50, 50);
        }

        ImageView selfImage = view.findViewById(R.id.image_self);
        selfImage.setImageBitmap(bitmap);

        TextView selfStatusMessage = view.findViewById(R.id.status_message);
        selfStatusMessage.setText(self.status_message);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_friends, null);
        final Activity activity = getActivity();


        // Must come before the post and the listeners below, which all read self.
        self = User.findByRole(User.ROLE_TYPE_OWN);

        final ImageView selfImage = view.findViewById(R.id.image_self);
        // The view size is only known after layout, so load the icon then
        selfImage.post(new Runnable() {
            @Override
            public void run() {

                selfImage.setImageBitmap(self.getIconImage(activity, selfImage.getWidth(), selfImage.getHeight()));
            }
        });

        TextView selfStatusMessage = view.findViewById(R.id.status_message);
        selfStatusMessage.setText(self.status_message);

        Button modifyButton = view.findViewById(R.id.modify_self);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity, ViewUserActivity.class);
                // Passes the owner's row id so the viewer activity opens this user.
                intent.putExtra("com.telmelio.lien.TARGET_VIEW_USER_ID", self.getId());
                activity.startActivity(intent);
            }
        });

        userListView = view.findViewById(R.id.list_view);
        // usersAdapter is not null here because onCreate runs before onCreateView; only other-role
        // users are listed.
        usersAdapter.setList(User.findByRoleList(User.ROLE_TYPE_OTHER));
        userListView.setAdapter(usersAdapter);
        userListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Takes the tapped user from the adapter by position and passes its id under the
                // talk-target key.
                User user = (User) usersAdapter.getItem(position);

                Intent intent = new Intent(activity, TalkActivity.class);
                intent.putExtra("com.telmelio.Lien.MainActivity.TALK_TARGET", user.getId());
                startActivity(intent);
            }
        });

        return view;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here, not in onCreateView, so it is ready before onCreateView fills it and stays
        // with the fragment instance when the view is re-created.
        usersAdapter = new UsersAdapter(getActivity());
    }


}
