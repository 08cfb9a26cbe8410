/*
 * Shows a contact-details header with one of three bodies, chosen in order. A non-empty
 * "guestDisplayName" is shown as it is. Otherwise, for native contacts, the SMS contact that
 * ContactManager finds is shown. Otherwise Screens.bindContact fills the text for the "contactId".
 * "msgType" and "contentView" are not read here.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;

import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.managers.ContactManager;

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
        String header = getString(R.string.screen_contact_details);
        TextView view = Screens.text(inflater.getContext(), header);
        if (!TextUtils.isEmpty(guestName)) {
            view.setText(header + "\n" + guestName);
        } else if (args.getBoolean("nativeContact", false)) {
            GroupMember member = ContactManager.getInstance().findSmsContact(contactId);
            // A native contact that is not found shows its raw id, or nothing after the header
            // when the id is null too.
            view.setText(header + "\n" + (member != null ? Screens.details(member) : contactId != null ? contactId : ""));
        } else {
            Screens.bindContact(view, header, contactId);
        }
        return view;
    }
}
