package org.belrito.iris.fragments;

import androidx.fragment.app.Fragment;

/**
 * Detail screen type; the activity only tests for it (toolbar and back handling).
 */
public class SettingsEditFragment extends Fragment {
}
