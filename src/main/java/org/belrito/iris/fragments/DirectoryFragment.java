package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

/**
 * The directory search screen; the toolbar's search view feeds it the query.
 */
public class DirectoryFragment extends Fragment implements SearchableFragment {

    public static final String TAG = "DirectoryFragment";

    private TextView view;
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Screens.text(inflater.getContext(), "");
        showQuery();
        return view;
    }

    /** Highlights the screen while the toolbar search view has the focus. */
    public void setSearchFocus(boolean hasFocus) {
        if (view != null) {
            view.setSelected(hasFocus);
        }
    }

    /** A submitted search. */
    public void setSearchQuery(String query) {
        this.query = query;
        showQuery();
    }

    /** The search text as it is typed. */
    public void onSearchTextChanged(String query) {
        setSearchQuery(query);
    }

    private void showQuery() {
        if (view != null) {
            view.setText(TextUtils.isEmpty(query) ? getString(R.string.menu_directory)
                    : getString(R.string.menu_directory) + ": " + query);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
