package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * Favorite contacts screen.
 */
public class FavoritesFragment extends Fragment {

    public static final String TAG = "FavoritesFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return Screens.text(inflater.getContext(), getString(R.string.menu_favorites));
    }
}
