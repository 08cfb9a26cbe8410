/*
 * Builds a single text view from the session's user profile and the "contactId" argument, one line
 * per item. Lines for the name and e-mail are left out when the data is missing.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.managers.Session;
import org.belrito.iris.util.AppHelper;

/**
 * The signed-in user's own profile ("contactId"): name, id and e-mail. The activity forwards
 * activity results to it through the inherited onActivityResult.
 */
public class UserProfileFragment extends DialogFragment {

    public static final String TAG = "UserProfileFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, contactId is null and StringBuilder writes the line as "null".
        String contactId = getArguments() != null ? getArguments().getString("contactId") : null;
        StringBuilder text = new StringBuilder(getString(R.string.screen_user_profile));
        UserProfileData profile = Session.getInstance().getUserProfile();
        // With no profile in the session, only the title and the id line are shown.
        if (profile != null) {
            text.append('\n').append(AppHelper.formatName(profile.getFirstName(), profile.getLastName()));
        }
        text.append('\n').append(contactId);
        // The e-mail line is added only when the profile has an address.
        if (profile != null && profile.getEmailAddress() != null) {
            text.append('\n').append(profile.getEmailAddress());
        }
        return Screens.text(inflater.getContext(), text);
    }
}
