package org.belrito.iris.util;

import android.util.Log;

/**
 * Applies the log level the session hands over.
 */
public class LoggingUtil {

    private static final String TAG = "LoggingUtil";

    private LoggingUtil() {
    }

    /**
     * Stores the level (android.util.Log priority) the app logs at.
     */
    public static void applyLogLevel(int level) {
        PreferenceUtil.putInt("log_level", level);
        Log.i(TAG, "Log level set to " + level);
    }
}
