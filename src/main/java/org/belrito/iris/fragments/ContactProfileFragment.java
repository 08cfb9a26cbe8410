/*
 * Shows a contact profile by passing an empty text view, the profile header and the "contactId"
 * argument to Screens.bindContact, which fills in the text. The id is null when no arguments were
 * passed.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * Profile of a directory or IM contact ("contactId"; "nativeContact" is false here).
 */
public class ContactProfileFragment extends Fragment {

    public static final String TAG = "ContactProfileFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String contactId = getArguments() != null ? getArguments().getString("contactId") : null;
        TextView view = Screens.text(inflater.getContext(), "");
        Screens.bindContact(view, getString(R.string.screen_contact_profile), contactId);
        return view;
    }
}
