package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.RoomEntry;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.util.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the plain views of the screens in this package.
 */
final class Screens {

    private Screens() {
    }

    /** A padded text line, used as the view of the simple screens. */
    static TextView text(Context context, CharSequence text) {
        TextView view = new TextView(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(text);
        return view;
    }

    /**
     * A row with the list container (menu_frame) beside the detail container (content_frame), so
     * a child fragment manager can place fragments the way the activity does.
     */
    static LinearLayout frames(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(frame(context, R.id.menu_frame), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(frame(context, R.id.content_frame), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        return root;
    }

    /** Lets a dialog fragment's window fill the screen. */
    static void fillScreen(DialogFragment fragment) {
        Window window = fragment.getDialog() != null ? fragment.getDialog().getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    static FrameLayout frame(Context context, int id) {
        FrameLayout frame = new FrameLayout(context);
        frame.setId(id);
        return frame;
    }

    /** Shows or hides a view found by id; a missing view is left alone. */
    static void show(View root, int id, boolean visible) {
        View view = root == null ? null : root.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the members by display name, ordered by first or last name as the contact sort
     * setting says; a tap hands the member to {@code onTap}.
     */
    static void showMembers(ListView list, List<GroupMember> members, Consumer<GroupMember> onTap) {
        List<GroupMember> sorted = new ArrayList<>(members);
        Collections.sort(sorted, (a, b) -> sortKey(a).compareToIgnoreCase(sortKey(b)));
        List<String> names = new ArrayList<>();
        for (GroupMember member : sorted) {
            names.add(displayName(member));
        }
        list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> onTap.accept(sorted.get(position)));
    }

    private static String sortKey(GroupMember m) {
        String first = m.getFirstName() != null ? m.getFirstName() : "";
        String last = m.getLastName() != null ? m.getLastName() : "";
        return AppHelper.sortByFirstName ? first + " " + last : last + " " + first;
    }

    private static String displayName(GroupMember member) {
        String name = AppHelper.getDisplayName(member);
        return name.isEmpty() ? String.valueOf(member.getJid()) : name;
    }

    /** Directory members are kept for later look-ups; a tap opens the member's contact details. */
    static void showDirectoryMembers(Fragment fragment, ListView list, List<GroupMember> members) {
        for (GroupMember member : members) {
            ContactManager.getInstance().addDirectoryContact(member);
        }
        showMembers(list, members, member -> {
            Bundle bundle = new Bundle();
            bundle.putString("contactId", member.getJid());
            if (fragment.getActivity() instanceof HomeScreenActivity) {
                ((HomeScreenActivity) fragment.getActivity()).openContactDetails(bundle);
            }
        });
    }

    /** Name, title, address and numbers of a member, one a line. */
    static String details(GroupMember member) {
        StringBuilder text = new StringBuilder(displayName(member));
        if (member.getProfile() != null && member.getProfile().getTitle() != null) {
            text.append('\n').append(member.getProfile().getTitle());
        }
        if (member.getJid() != null) {
            text.append('\n').append(member.getJid());
        }
        if (member.getRoomEntries() != null) {
            for (RoomEntry entry : member.getRoomEntries()) {
                text.append('\n').append(entry.getAddress());
            }
        }
        return text.toString();
    }

    /**
     * Shows the header and the contact's details; a contact neither in the contacts nor among the
     * directory members kept is looked up in the directory by its id.
     */
    static void bindContact(TextView view, String header, String contactId) {
        GroupMember member = contactId == null ? null : ContactManager.getInstance().findContact(contactId);
        if (member == null && contactId != null) {
            member = ContactManager.getInstance().findDirectoryContact(contactId);
        }
        view.setText(header + "\n" + (member != null ? details(member) : contactId != null ? contactId : ""));
        if (member == null && contactId != null) {
            ApiClient.getInstance().searchDirectory(contactId, found -> {
                for (GroupMember m : found) {
                    if (contactId.equalsIgnoreCase(m.getJid())) {
                        ContactManager.getInstance().addDirectoryContact(m);
                        view.setText(header + "\n" + details(m));
                    }
                }
            });
        }
    }
}
