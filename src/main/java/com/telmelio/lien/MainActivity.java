package com.telmelio.lien;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telmelio.lien.Fragment.FriendsFragment;
import com.telmelio.lien.Fragment.GroupsFragment;
import com.telmelio.lien.Fragment.TimeLineFragment;
import com.telmelio.lien.Model.User;

/**
 * Launcher screen: three tabs for friends, groups and the time line. Only the selected tab's
 * fragment is attached, so the toolbar shows that fragment's options menu.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The own user and its talk exist from the first start on, before any fragment reads them.
        User.getCurrentUser();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("友だち"));
        tabs.addTab(tabs.newTab().setText("グループ"));
        tabs.addTab(tabs.newTab().setText("タイムライン"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (savedInstanceState == null) {
            showTab(0);
        }
    }

    private void showTab(int position) {
        Fragment fragment;
        if (position == 1) {
            fragment = GroupsFragment.newInstance();
        } else if (position == 2) {
            fragment = TimeLineFragment.newInstance();
        } else {
            fragment = FriendsFragment.newInstance();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
