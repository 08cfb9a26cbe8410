/*
 * Shows a confirmation dialog on the given activity; only the positive button acts, first saving a
 * true flag in the preferences and then sending the in-process broadcast. Cancel closes the dialog
 * with no effect.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import org.belrito.iris.util.PreferenceUtil;

/**
 * User-initiated sign-out: after confirmation the local {@code connect.app.SIGN_OUT} broadcast
 * is sent, which the home screen answers by signing out.
 */
public class LoginManager {

    private static final String TAG = "LoginManager";
    /**
     * The same string serves as both the broadcast action and the preference key.
     */
    public static final String ACTION_SIGN_OUT = "connect.app.SIGN_OUT";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void signOut(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.managers_sign_out_confirm)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Logger.d(TAG, "Sign out confirmed");
                    // Written before the broadcast, so the flag is stored even when no receiver is
                    // registered at that moment.
                    PreferenceUtil.putBoolean(ACTION_SIGN_OUT, true);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_SIGN_OUT));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
