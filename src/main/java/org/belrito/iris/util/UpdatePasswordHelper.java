/*
 * Shows the UpdatePasswordFragment dialog on the given activity's support fragment manager, under
 * the fragment's own TAG.
 */
package org.belrito.iris.util;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import org.belrito.iris.fragments.UpdatePasswordFragment;

/**
 * Opens the Update Password screen.
 */
public class UpdatePasswordHelper {

    private UpdatePasswordHelper() {
    }

    public static void launch(Activity activity) {
        // The cast requires a FragmentActivity, so any other Activity throws ClassCastException.
        new UpdatePasswordFragment().show(((FragmentActivity) activity).getSupportFragmentManager(),
                UpdatePasswordFragment.TAG);
    }
}
