/*
 * Builds a vertical layout with the hub label and a notifications entry below it. Tapping the
 * entry asks the HomeScreenActivity to open the notifications through this fragment's parent
 * fragment manager, so they are placed by the manager that holds the hub.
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

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Hub screen: its entry opens the SCF notifications in the same container.
 */
public class HubFragment extends Fragment {

    public static final String TAG = "HubFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), getString(R.string.screen_hub)));
        TextView notifications = Screens.text(inflater.getContext(), getString(R.string.screen_notifications));
        // The cast assumes the host is a HomeScreenActivity.
        notifications.setOnClickListener(v ->
                ((HomeScreenActivity) getActivity()).openScfNotifications(getParentFragmentManager()));
        root.addView(notifications);
        return root;
    }
}
