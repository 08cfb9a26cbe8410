package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.belrito.iris.datamodel.db.GroupInfo;
import org.belrito.iris.datamodel.db.GroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the members of a group, or a given member list.
 */
public class GroupMemberFragment extends Fragment {

    public static final String TAG = "GroupMemberFragment";

    private GroupInfo group;
    private ArrayList<GroupMember> members = new ArrayList<>();

    public void setGroup(GroupInfo group) {
        this.group = group;
    }

    public void setMembers(ArrayList<GroupMember> members) {
        this.members = members != null ? members : new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> names = new ArrayList<>();
        for (GroupMember member : members) {
            names.add(Screens.memberName(member, String.valueOf(member.getJid())));
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        return list;
    }
}
