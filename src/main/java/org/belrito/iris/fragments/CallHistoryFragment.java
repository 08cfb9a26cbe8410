/*
 * Shows the call-history label in one text view, with the "contactId" argument on a second line
 * when one was passed. With no arguments or no id, only the label appears.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * Contact details with call history for native (device) contacts ("nativeContact" is true).
 */
public class CallHistoryFragment extends Fragment {

    public static final String TAG = "CallHistoryFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String contactId = getArguments() != null ? getArguments().getString("contactId") : null;
        String text = getString(R.string.menu_call_history);
        if (contactId != null) {
            text = text + "\n" + contactId;
        }
        return Screens.text(inflater.getContext(), text);
    }
}
