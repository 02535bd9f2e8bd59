/*
 * Shows every timeline entry in a list, with a floating button to create a new one. A tap opens
 * the comment screen for the entry, and a long press shows a popup to edit the entry or delete it
 * together with its image. The list is loaded in onCreate. It is reloaded from the database on
 * every onResume and after each delete, and notifyDataSetChanged then tells the list view to
 * redraw.
 */
package com.telmelio.lien.Fragment;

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
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telmelio.lien.Adapter.TimeLineAdapter;
import com.telmelio.lien.AddTimeLineCommentActivity;
import com.telmelio.lien.CreateTimeLineActivity;
import com.telmelio.lien.EditTimeLineActivity;
import com.telmelio.lien.Model.TimeLine;
import com.telmelio.lien.Model.TimeLineImage;
import com.telmelio.lien.R;

public class TimeLineFragment extends Fragment
{

    public static TimeLineFragment newInstance()
    {
        return new TimeLineFragment();
    }

    private TimeLineAdapter timeLineAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Lets the fragment take part in the options menu, though onCreateOptionsMenu below adds
        // no items of its own.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Any menu item reaching this fragment is reported as handled, and nothing else happens.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Replaces the list with a fresh query so that entries created or edited in other
        // activities appear.
        timeLineAdapter.setList(TimeLine.findAll());
        timeLineAdapter.notifyDataSetChanged();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        timeLineAdapter = new TimeLineAdapter(getActivity());

        // Filled here as well so the adapter already has rows before the first onResume.
        timeLineAdapter.setList(TimeLine.findAll());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_time_line, null);

        ListView listView = view.findViewById(R.id.time_line_listview);
        listView.setAdapter(timeLineAdapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), AddTimeLineCommentActivity.class);
                // Passes the id argument, which the list view takes from the adapter's getItemId
                // for this row, not the position.
                intent.putExtra("com.telmelio.lien.AddTimeLineActivity.TIME_LINE_ID", id);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Anchors the popup to the pressed row's view.
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_row_time_line, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        int itemId = item.getItemId();
                        if (itemId == R.id.menu_edit_time_line) {

                            // Looks up the entry by the long-pressed position captured from the
                            // enclosing listener and passes its id to the editor.
                            TimeLine timeLine = (TimeLine) timeLineAdapter.getItem(position);

                            Intent intent = new Intent(getActivity(), EditTimeLineActivity.class);
                            intent.putExtra("com.telmelio.lien.EditTimeLineActivity.TIME_LINE_ID", timeLine.getId());

                            startActivity(intent);
                        } else if (itemId == R.id.menu_delete_time_line) {

                            TimeLine timeLine = (TimeLine) timeLineAdapter.getItem(position);
                            // The picture's file goes with it; the rows go by the cascade.
                            TimeLineImage timeLineImage = timeLine.time_line_image();
                            if (timeLineImage != null) timeLineImage.delete(getActivity());
                            // Runs after the image lookup above, since that lookup goes through
                            // this entry.
                            timeLine.delete();

                            // Reloads everything from the database rather than dropping one item,
                            // so the adapter matches what is stored.
                            timeLineAdapter.setList(TimeLine.findAll());
                            timeLineAdapter.notifyDataSetChanged();

                        }

                        // Returns false for both items, so the click is not reported as consumed.
                        return false;
                    }
                });
                popupMenu.show();

                // Returning true consumes the long press, so the item click that opens the comment
                // screen does not also fire.
                return true;
            }
        });

        FloatingActionButton floatingActionButton = view.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No extras are passed; once that activity closes, onResume reloads the list.
                Intent intent = new Intent(getActivity(), CreateTimeLineActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

}
