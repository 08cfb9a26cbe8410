/*
 * Builds a column with a header text, an appearance row and a list of device contacts.
 * refreshContacts sets the header, adding the call-from line when "KEY_BUNDLE_LAUNCH_CALL_FROM" is
 * true, and asks ContactsManager to load contacts with showContacts as the callback. showContacts
 * converts each loaded Contact to a GroupMember through ContactManager and binds them, so a tap
 * opens that member's profile by contact id. onDestroyView nulls both views so that later calls
 * and callbacks return early.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.xsilibrary.contacts.Contact;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.ContactsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen (drawer item 1015, also opened for call-control settings): a row to the
 * appearance screen, with the device contacts below it. With "KEY_BUNDLE_LAUNCH_CALL_FROM" it
 * also lists the call-from setting.
 */
public class ContactsFragment extends Fragment implements MenuAwareFragment {

    public static final String TAG = "ContactsFragment";

    private TextView view;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        view = Screens.text(inflater.getContext(), "");
        list = new ListView(inflater.getContext());
        root.addView(view);
        TextView appearance = Screens.text(inflater.getContext(), getString(R.string.screen_appearance));
        appearance.setOnClickListener(v -> ((HomeScreenActivity) getActivity()).launchAppearanceFragment(getParentFragmentManager()));
        root.addView(appearance);
        root.addView(list);
        refreshContacts();
        return root;
    }

    /** Rebinds the screen and reloads the device contacts, e.g. after the device contacts screen returns. */
    public void refreshContacts() {
        // Before onCreateView or after onDestroyView there is no view to bind, so no load is
        // started either.
        if (view == null) {
            return;
        }
        String text = getString(R.string.menu_settings);
        if (getArguments() != null && getArguments().getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false)) {
            text = text + "\n" + getString(R.string.screen_call_from);
        }
        view.setText(text);
        ContactsManager.getInstance().loadContacts(this::showContacts);
    }

    private void showContacts() {
        // The load callback can arrive after the view is destroyed or after the fragment is
        // detached, and these checks drop it in either case.
        if (list == null || !isAdded()) {
            return;
        }
        List<GroupMember> members = new ArrayList<>();
        for (Contact contact : ContactsManager.getInstance().getContacts()) {
            members.add(ContactManager.getInstance().toRoomContact(contact));
        }
        Screens.showMembers(list, members, member -> {
            Bundle bundle = new Bundle();
            bundle.putString("contactId", member.getContactId());
            ((HomeScreenActivity) getActivity()).openContactProfileLater(bundle);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
        list = null;
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        // The options menu of this fragment is shown only while it is enabled.
        setMenuVisibility(enabled);
    }
}
