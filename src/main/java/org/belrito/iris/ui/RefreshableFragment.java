package org.belrito.iris.ui;

import androidx.fragment.app.Fragment;

/**
 * A screen that the activity can redraw (refreshView) or reload (refreshData), e.g. after a
 * configuration refresh. Added under TAG when it is the "home" screen.
 */
public abstract class RefreshableFragment extends Fragment {

    public static final String TAG = "RefreshableFragment";

    /** Redraws the screen from the data it holds. */
    public abstract void refreshView();

    /** Loads the screen's data again. */
    public abstract void refreshData();
}
