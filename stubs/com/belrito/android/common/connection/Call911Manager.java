// Stand-in for the maker's common library (not served by any registry): checks that emergency calls can be placed.
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.belrito.android.logging.Logger;

public class Call911Manager {

    private static final String TAG = "Call911Manager";

    /** Warns when this device has no telephony, so emergency calls cannot be placed from it. */
    public static void checkEmergencyCalling(Activity activity) {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Logger.warn(TAG, "No telephony on this device: emergency calls cannot be placed from it");
        } else {
            Logger.debug(TAG, "Emergency calling available");
        }
    }
}
