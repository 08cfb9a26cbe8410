package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * Details of one BroadWorks Anywhere location.
 */
public class AnywhereDetailsFragment extends Fragment {

    public static final String TAG = "AnywhereDetailsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return Screens.text(inflater.getContext(), getString(R.string.screen_anywhere_details));
    }
}
