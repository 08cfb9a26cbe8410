/*
 * Reads the restrict-background status from the connectivity service, logs it, and shows a long
 * toast only when the restriction is enabled for the app; the whitelisted and disabled statuses
 * pass silently.
 */
package org.belrito.iris.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

/**
 * Data Saver check: tells the user when the app is restricted in the background.
 */
public class NetworkPolicy {

    private static final String TAG = "NetworkPolicy";

    public static void checkBackgroundRestriction(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service there is no check and no toast.
        if (cm == null) {
            return;
        }
        int status = cm.getRestrictBackgroundStatus();
        Logger.d(TAG, "Restrict background status " + status);
        if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            Toast.makeText(context, R.string.managers_background_restricted, Toast.LENGTH_LONG).show();
        }
    }
}
