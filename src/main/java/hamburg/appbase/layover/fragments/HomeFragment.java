/*
 * Home screen with five tiles. Each tap closes the activity's fullscreen mode and selects a
 * navigation item on the activity. The settings tile also opens the settings screen on top of the
 * selected item. All navigation goes through MainActivity, so this fragment holds no state beyond
 * its tile views.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private View whoItem, toDoItem, feedItem, crewItem, settingsItem;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        whoItem = v.findViewById(R.id.who);
        toDoItem = v.findViewById(R.id.to_do);
        feedItem = v.findViewById(R.id.feed);
        crewItem = v.findViewById(R.id.crew);
        settingsItem = v.findViewById(R.id.settings);

        feedItem.setOnClickListener(this);
        whoItem.setOnClickListener(this);
        toDoItem.setOnClickListener(this);
        crewItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        MainActivity mainActivity = ((MainActivity) getActivity());
        // Fullscreen is closed before any selection, for every tile.
        mainActivity.closeFullscreen();
        switch (view.getId()) {
            case R.id.feed:
                mainActivity.setSelectedItem(R.id.cockpit);
                break;
            case R.id.who:
                mainActivity.setSelectedItem(R.id.aviators);
                break;
            case R.id.to_do:
                mainActivity.setSelectedItem(R.id.navigatior);
                break;
            case R.id.crew:
                mainActivity.setSelectedItem(R.id.crew);
                break;
            // Settings first selects the same item as the feed tile, then shows the settings
            // screen over it.
            case R.id.settings:
                mainActivity.setSelectedItem(R.id.cockpit);
                mainActivity.showFragment(SettingsFragment.newInstance());
                break;
        }
    }
}
