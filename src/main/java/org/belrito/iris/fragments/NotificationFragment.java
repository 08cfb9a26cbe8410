/*
 * Lists notification messages from the central notification store, optionally narrowed by a code
 * filter taken from the arguments. The list is built once, when the view is created, and does not
 * follow later changes to the store.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.managers.NotificationCenter;
import org.belrito.iris.scf.ScfNotificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications, newest first; a non-empty filter argument keeps those with that code.
 */
public class NotificationFragment extends Fragment {

    public static final String TAG = "NotificationFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String filter = getArguments() != null ? getArguments().getString(ScfNotificationManager.ARG_FILTER) : null;
        List<String> texts = new ArrayList<>();
        for (NotificationItem item : NotificationCenter.getInstance().getNotifications()) {
            // A null or empty filter keeps every item. Otherwise the code is compared as text, so
            // the filter "3" matches an item whose code is 3.
            if (TextUtils.isEmpty(filter) || filter.equals(String.valueOf(item.getCode()))) {
                // Inserting at index 0 reverses the store's order: items stored as A, B, C show as
                // C, B, A.
                texts.add(0, item.getMessage());
            }
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, texts));
        return list;
    }
}
