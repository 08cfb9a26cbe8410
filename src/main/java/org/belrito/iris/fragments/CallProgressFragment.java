package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * The in-call screen. It handles Back itself.
 */
public class CallProgressFragment extends Fragment {

    public static final String TAG = "CallProgressFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return Screens.text(inflater.getContext(), getString(R.string.screen_call_progress));
    }

    /** Back leaves the call screen; the call itself goes on. */
    public void onBackRequested() {
        getParentFragmentManager().popBackStack();
    }
}
