/*
 * Checks MainActivity's first start against storage holding one friend. The start must create the
 * own user named 自分 together with its talk. Each of the three tabs then shows its own list and
 * options menu. Tabs are switched by selecting them and idling before any view is read. The
 * options menu is read afresh after each switch, since each tab brings its own items.
 */
package com.telmelio.lien;

import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telmelio.lien.Model.Talk;
import com.telmelio.lien.Model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartMakesOwnUserAndEachTabShowsItsListAndMenu() {
        User friend = new User("ゆき", User.ROLE_TYPE_OTHER);
        // The status message is what the friend row must show below.
        friend.status_message = "よろしく";
        friend.save();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();

        User own = User.findByRole(User.ROLE_TYPE_OWN);
        assertEquals("自分", own.name);
        assertNotNull(Talk.findByUserForeignKey(own));

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        ListView friends = main.findViewById(R.id.list_view);
        // One row even though the own user now exists too, so the friends list leaves the own user
        // out.
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals("よろしく", ((TextView) friends.getChildAt(0).findViewById(R.id.status_message)).getText().toString());
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_create_user));

        tabs.getTabAt(1).select();
        TestSupport.idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_create_group));
        assertNull(menu.findItem(R.id.menu_create_user));
        // No group was saved, so the groups list is empty.
        assertEquals(0, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());

        tabs.getTabAt(2).select();
        TestSupport.idle();
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_create_group));
        // The third tab uses its own views, a timeline list and a floating button, and offers
        // neither create item.
        assertNotNull(main.findViewById(R.id.time_line_listview));
        assertNotNull(main.findViewById(R.id.fab));
    }
}
