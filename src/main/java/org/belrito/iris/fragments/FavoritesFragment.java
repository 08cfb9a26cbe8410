/*
 * Shows the signed-in user's favorite contacts in a list that is returned empty and filled when
 * the server's reply arrives, through the shared Screens helper.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.belrito.iris.http.ApiClient;

/**
 * The signed-in user's favorite contacts, from the server; a tap opens the contact's details.
 */
public class FavoritesFragment extends Fragment {

    public static final String TAG = "FavoritesFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        ApiClient.getInstance().getFavorites(found -> {
            // The reply can arrive after the fragment has left its activity. This check drops it
            // then, so the list is not filled and no activity is looked up.
            if (isAdded()) {
                Screens.showDirectoryMembers(this, list, found);
            }
        });
        return list;
    }
}
