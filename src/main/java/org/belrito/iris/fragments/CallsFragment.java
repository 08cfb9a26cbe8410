/*
 * Shows the recent calls held by RecentCallsManager as newline-joined text. loadData registers
 * showCalls as the manager's listener, so each update redraws the text. onDestroyView removes the
 * listener and drops the view. Edit mode and the selected position are plain fields that
 * setEditMode, clearSelection and clearData set.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import android.text.TextUtils;

import org.belrito.iris.managers.RecentCallsManager;

/**
 * The recent-calls list. Its entries come from RecentCallsManager; in edit mode rows can be
 * selected for removal.
 */
public class CallsFragment extends Fragment implements RecentListFragment {

    public static final String TAG = "CallsFragment";

    private TextView view;
    private boolean editMode;
    /**
     * -1 means no row is selected; clearSelection, and therefore clearData, put it back to -1.
     */
    private int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Screens.text(inflater.getContext(), "");
        loadData();
        return view;
    }

    /** Reloads the list. */
    public void refresh() {
        clearData();
        loadData();
    }

    public void clearSelection() {
        selectedPosition = -1;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** Empties the shown list. */
    public void clearData() {
        clearSelection();
        if (view != null) {
            view.setText("");
        }
    }

    /** Fills the list and asks the manager for fresh recent calls. */
    public void loadData() {
        // This draws what the manager already holds first, so the text is not blank while the
        // refresh runs. It then registers for updates and asks for new data.
        showCalls();
        RecentCallsManager.getInstance().setListener(this::showCalls);
        RecentCallsManager.getInstance().refresh(false);
    }

    private void showCalls() {
        // view is null before onCreateView and after onDestroyView, so a listener call at those
        // times is ignored.
        if (view != null) {
            view.setText(TextUtils.join("\n", RecentCallsManager.getInstance().getRecentCalls()));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in loadData. Without it, the manager would keep calling
        // showCalls for a fragment whose view is gone.
        RecentCallsManager.getInstance().setListener(null);
        view = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
