/*
 * Fetches the user's contact groups from the server and lists their names in the order received. A
 * tap asks the hosting HomeScreenActivity to open that group's members. The list view is returned
 * empty and only gets its adapter and click listener in the callback.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.GroupInfo;
import org.belrito.iris.http.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's contact groups, from the server; a tap opens the group's members.
 */
public class GroupsFragment extends Fragment {

    public static final String TAG = "GroupsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        ApiClient.getInstance().getGroups(groups -> {
            // A reply that arrives after the fragment has left its activity is dropped without
            // touching the list.
            if (!isAdded()) {
                return;
            }
            List<String> names = new ArrayList<>();
            for (GroupInfo group : groups) {
                names.add(group.getName());
            }
            list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, names));
            // Positions match groups because names was filled in the same order, one name per
            // group. Position 2 is the third group. The host must be a HomeScreenActivity for the
            // cast to work.
            list.setOnItemClickListener((parent, view, position, id) ->
                    ((HomeScreenActivity) getActivity()).openGroupMemberFromGroup(null, groups.get(position)));
        });
        return list;
    }
}
