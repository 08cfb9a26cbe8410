/*
 * Hosts a dial pad inside a dialog. The dialog's view is an empty content_frame, and on first
 * creation a DialPadFragment given this dialog's arguments is added to it through the child
 * fragment manager.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;

/**
 * The dial pad shown as a dialog; its arguments go to the dial pad inside.
 */
public class DialPadDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return Screens.frame(inflater.getContext(), R.id.content_frame);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the dial pad and its arguments, so
        // it is added only once.
        if (savedInstanceState == null) {
            DialPadFragment dialPad = new DialPadFragment();
            dialPad.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.content_frame, dialPad, DialPadFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }
}
