package org.belrito.iris.managers;

import android.app.Activity;
import android.os.Bundle;

import com.belrito.android.logging.Logger;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Post-login set-up: begun when the activity starts with {@code launch_login}, completed once the
 * own number is known. The pending flag is kept in the preferences.
 */
public class LoginSetup {

    private static final String TAG = "LoginSetup";
    public static final String PREF_PENDING = "login_setup_pending";

    /** @param extras unused, may be null */
    public static void begin(Activity activity, Bundle extras) {
        Logger.d(TAG, "Login set-up begun");
        PreferenceUtil.putBoolean(PREF_PENDING, true);
    }

    public static void complete(Activity activity) {
        Logger.d(TAG, "Login set-up complete");
        PreferenceUtil.putBoolean(PREF_PENDING, false);
        Session.getInstance().setState(Session.STATE_LOGGED_IN);
    }
}
