/*
 * Lists a group's members in a ListView. If setGroup was called before the view is created, the
 * members are fetched from the server by the group's id. Otherwise the list given to setMembers is
 * shown at once. Both paths end in the shared Screens helper, which sorts the members, keeps them
 * for look-ups and opens a member's details on a tap.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.belrito.iris.datamodel.db.GroupInfo;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.ApiClient;

import java.util.ArrayList;

/**
 * Lists the members of a group (fetched from the server), or a given member list; a tap opens
 * the member's contact details.
 */
public class GroupMemberFragment extends Fragment {

    public static final String TAG = "GroupMemberFragment";

    private GroupInfo group;
    private ArrayList<GroupMember> members = new ArrayList<>();

    public void setGroup(GroupInfo group) {
        this.group = group;
    }

    public void setMembers(ArrayList<GroupMember> members) {
        // A null list becomes an empty one, so the path without a group never hands null to the
        // helper.
        this.members = members != null ? members : new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        // The group wins: if both setters were called, the members given to setMembers are
        // ignored.
        if (group != null) {
            ApiClient.getInstance().getGroupMembers(group.getId(), found -> {
                if (isAdded()) {
                    Screens.showDirectoryMembers(this, list, found);
                }
            });
        } else {
            Screens.showDirectoryMembers(this, list, members);
        }
        return list;
    }
}
