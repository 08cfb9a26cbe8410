package org.belrito.iris.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.access4.connect.android.R;

import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.managers.ContactManager;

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

    /** "First Last" of a member, or fallback when it has no name. */
    static String memberName(GroupMember member, String fallback) {
        String first = member.getFirstName() != null ? member.getFirstName() : "";
        String last = member.getLastName() != null ? member.getLastName() : "";
        String name = (first + " " + last).trim();
        return name.isEmpty() ? fallback : name;
    }

    /** A contact's name from the contacts, then the directory; the id when neither has it. */
    static String contactName(String contactId) {
        if (contactId == null) {
            return "";
        }
        GroupMember member = ContactManager.getInstance().findContact(contactId);
        if (member == null) {
            member = ContactManager.getInstance().findDirectoryContact(contactId);
        }
        return member == null ? contactId : memberName(member, contactId);
    }
}
