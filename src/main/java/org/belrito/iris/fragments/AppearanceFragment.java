/*
 * Offers one radio button per appearance mode, checks the one matching the current mode, and on a
 * tap stores the chosen mode under "appearance_mode" and applies it at once.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;

import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Appearance: light, dark or the system's choice; the choice is stored and applied app-wide.
 */
public class AppearanceFragment extends Fragment {

    public static final String TAG = "AppearanceFragment";

    /**
     * MODES and LABELS are parallel arrays: index i pairs a mode with its label, so both must keep
     * the same length and order.
     */
    private static final int[] MODES = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES,
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
    private static final int[] LABELS = {R.string.settings_appearance_light, R.string.settings_appearance_dark,
            R.string.settings_appearance_system};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadioGroup choices = new RadioGroup(inflater.getContext());
        int current = AppHelper.getAppearanceMode(inflater.getContext());
        for (int i = 0; i < MODES.length; i++) {
            // Copied into a local so each click listener captures its own mode; the loop index
            // itself cannot be captured.
            int mode = MODES[i];
            RadioButton button = new RadioButton(inflater.getContext());
            button.setText(LABELS[i]);
            choices.addView(button);
            // Checked after being added to the group, so the group keeps a single button checked.
            // If the current mode matches no entry, none starts checked.
            button.setChecked(mode == current);
            button.setOnClickListener(v -> {
                // Stored before applying, so the choice persists even if applying recreates the
                // screen.
                PreferenceUtil.putInt("appearance_mode", mode);
                AppHelper.applyAppearanceMode(requireContext(), mode);
            });
        }
        return choices;
    }
}
