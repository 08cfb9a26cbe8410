package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * Adds a BroadWorks Anywhere location for the number given in "telephonenumber".
 */
public class AddLocationFragment extends Fragment {

    public static final String TAG = "AddLocationFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String number = getArguments() != null ? getArguments().getString("telephonenumber") : null;
        String text = getString(R.string.screen_add_location);
        if (number != null) {
            text = text + "\n" + number;
        }
        return Screens.text(inflater.getContext(), text);
    }
}
