package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;

/**
 * The signed-in user's own profile ("contactId"). The activity forwards activity results to it
 * through the inherited onActivityResult.
 */
public class UserProfileFragment extends DialogFragment {

    public static final String TAG = "UserProfileFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String contactId = getArguments() != null ? getArguments().getString("contactId") : null;
        return Screens.text(inflater.getContext(), getString(R.string.screen_user_profile) + "\n"
                + Screens.contactName(contactId));
    }
}
