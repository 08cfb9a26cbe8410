/*
 * Lists two tappable rows, Call From and Anywhere. Each asks the hosting HomeScreenActivity to
 * open its screen in this fragment's parent fragment manager, so the new screen joins the same
 * stack as this list. The casts require the fragment to be hosted by HomeScreenActivity.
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
import org.belrito.iris.util.ColorUtils;

/**
 * The BroadWorks call settings: rows that open the Call From and the Anywhere screens.
 */
public class CallSettingsFragment extends Fragment {

    public static final String TAG = "CallSettingsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        TextView callFrom = Screens.text(inflater.getContext(), getString(R.string.screen_call_from));
        // getActivity() is read when the row is clicked, not when the view is built.
        callFrom.setOnClickListener(v -> ((HomeScreenActivity) getActivity()).showCallFromScreen(getParentFragmentManager()));
        list.addView(callFrom);
        TextView anywhere = Screens.text(inflater.getContext(),
                ColorUtils.getLocalizedString(inflater.getContext(), R.string.broadworks_anywhere));
        anywhere.setOnClickListener(v -> ((HomeScreenActivity) getActivity()).showAnywhereScreen(getParentFragmentManager()));
        list.addView(anywhere);
        return list;
    }
}
