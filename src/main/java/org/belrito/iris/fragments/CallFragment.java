/*
 * Builds a screen with a title picked from the "type" argument over an empty frame, then places a
 * dial pad fragment into that frame through the child fragment manager. onCreateView must create
 * the frame with R.id.content_frame before onViewCreated adds the dial pad into it.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * The call screen for a new call, a transfer or a conference ("type" 1, 2 or 3). It shows a
 * dial pad to enter the number.
 */
public class CallFragment extends Fragment {

    public static final String TAG = "CallFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, or no "type" among them, the type is 1. Any value other than 2 or 3
        // also gets the new-call title.
        int type = getArguments() != null ? getArguments().getInt("type", 1) : 1;
        int title = type == 2 ? R.string.screen_transfer_call
                : type == 3 ? R.string.screen_conference_call : R.string.screen_new_call;
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Screens.text(inflater.getContext(), getString(title)));
        root.addView(Screens.frame(inflater.getContext(), R.id.content_frame));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs only on a fresh start. After recreation the child fragment manager restores
        // the dial pad itself, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new DialPadFragment(), DialPadFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }
}
