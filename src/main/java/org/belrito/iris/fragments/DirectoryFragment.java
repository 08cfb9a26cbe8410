package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.belrito.iris.http.ApiClient;

/**
 * The directory search screen; the toolbar's search view feeds it the query. An empty query
 * lists the whole directory.
 */
public class DirectoryFragment extends Fragment implements SearchableFragment {

    public static final String TAG = "DirectoryFragment";

    private ListView list;
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        search();
        return list;
    }

    /** Highlights the list while the toolbar search view has the focus. */
    public void setSearchFocus(boolean hasFocus) {
        if (list != null) {
            list.setSelected(hasFocus);
        }
    }

    /** A submitted search. */
    public void setSearchQuery(String query) {
        this.query = query;
        search();
    }

    /** The search text as it is typed. */
    public void onSearchTextChanged(String query) {
        setSearchQuery(query);
    }

    private void search() {
        if (list == null) {
            return;
        }
        String text = query;
        ApiClient.getInstance().searchDirectory(text, found -> {
            // an answer to an older query is dropped
            if (list != null && isAdded() && (text == null ? query == null : text.equals(query))) {
                Screens.showDirectoryMembers(this, list, found);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (list != null) {
            list.setEnabled(enabled);
        }
    }
}
