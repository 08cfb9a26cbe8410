package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.managers.ContactManager;

/**
 * Profile of a directory or IM contact ("contactId"; "nativeContact" is false here).
 */
public class ContactProfileFragment extends Fragment {

    public static final String TAG = "ContactProfileFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String contactId = getArguments() != null ? getArguments().getString("contactId") : null;
        return Screens.text(inflater.getContext(), getString(R.string.screen_contact_profile) + "\n" + contactName(contactId));
    }

    /** The contact's name from the contacts, then the directory; the id when neither has it. */
    static String contactName(String contactId) {
        if (contactId == null) {
            return "";
        }
        GroupMember member = ContactManager.getInstance().findContact(contactId);
        if (member == null) {
            member = ContactManager.getInstance().findDirectoryContact(contactId);
        }
        if (member == null) {
            return contactId;
        }
        String first = member.getFirstName() != null ? member.getFirstName() : "";
        String last = member.getLastName() != null ? member.getLastName() : "";
        String name = (first + " " + last).trim();
        return name.isEmpty() ? contactId : name;
    }
}
