package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;

/**
 * A contact's details as a dialog (phones) or panel. Arguments: "contactId", "nativeContact",
 * and optionally "msgType", "guestDisplayName" (name of a guest author) and "contentView".
 */
public class ContactDetailDialogFragment extends DialogFragment {

    public static final String TAG = "ContactDetailDialogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String guestName = args.getString("guestDisplayName");
        String contactId = args.getString("contactId");
        String name;
        if (!TextUtils.isEmpty(guestName)) {
            name = guestName;
        } else if (args.getBoolean("nativeContact", false)) {
            name = contactId != null ? contactId : "";
        } else {
            name = Screens.contactName(contactId);
        }
        return Screens.text(inflater.getContext(), getString(R.string.screen_contact_details) + "\n" + name);
    }
}
