/*
 * Fetches the call settings once the view is created (change null), and when the reply arrives
 * fills a vertical list with one row per Anywhere location plus a final add row. Tapping a row
 * stores that location in AnywhereDetailsFragment's static field and asks the host activity to
 * show the details screen.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * BroadWorks Anywhere: the user's locations from the server; a tap opens one, the last row adds one.
 */
public class AnywhereFragment extends Fragment {

    public static final String TAG = "AnywhereFragment";

    /**
     * Created in onCreateView before the request starts, so show always has a view to fill.
     */
    private LinearLayout list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        BroadWorksSettings.load(this, null, this::show);
        return list;
    }

    private void show(JsonObject settings) {
        // Clears earlier rows so a repeated call does not duplicate them.
        list.removeAllViews();
        // Requires the host to be a HomeScreenActivity; show only runs while the fragment is
        // added, so an activity is present.
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        // Reads the "locations" array of the reply; an empty array leaves only the add row.
        for (JsonElement element : settings.getAsJsonArray("locations")) {
            JsonObject location = element.getAsJsonObject();
            TextView row = Screens.text(list.getContext(), AnywhereDetailsFragment.describe(location));
            row.setOnClickListener(v -> {
                // Set right before navigating so the details screen reads this row's object.
                AnywhereDetailsFragment.location = location;
                activity.showAnywhereDetailsScreen(getParentFragmentManager());
            });
            list.addView(row);
        }
        TextView add = Screens.text(list.getContext(), getString(R.string.screen_add_location));
        // A null argument gives the add screen no prefilled number.
        add.setOnClickListener(v -> activity.showAddLocation(null, getParentFragmentManager()));
        list.addView(add);
    }
}
