/*
 * Builds the About dialog when the fragment is shown, reading the installed version name from the
 * package manager and placing it under the full app name.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.access4.connect.android.R;

/**
 * The About dialog: app name and version.
 */
public class AboutFragment extends DialogFragment {

    public static final String TAG = "AboutFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            // Looks up this app's own package with no extra flags; only versionName is used.
            version = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty version so the dialog still opens if the lookup fails.
            version = "";
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.menu_about)
                .setMessage(getString(R.string.app_full_name) + "\n" + getString(R.string.screen_version, version))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
