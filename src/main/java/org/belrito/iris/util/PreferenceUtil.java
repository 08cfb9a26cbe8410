package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over the app's default SharedPreferences.
 */
public class PreferenceUtil {

    private static final PreferenceUtil INSTANCE = new PreferenceUtil();

    private PreferenceUtil() {
    }

    public static PreferenceUtil getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        Context context = AppHelper.getAppContext();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The last time (ms) the password expiry prompt was shown to this user, or 0.
     */
    public long getPasswordExpiryPromptTime(String userName) {
        return prefs().getLong("password_expiry_prompt_" + userName, 0L);
    }

    public void setPasswordExpiryPromptTime(String userName, long time) {
        prefs().edit().putLong("password_expiry_prompt_" + userName, time).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    /**
     * Writes pending changes to disk now.
     */
    public static void flush() {
        prefs().edit().commit();
    }

    /**
     * Token expiry as epoch seconds; -1 when no expiry is known.
     */
    public static Long getTokenExpiryTime() {
        return prefs().getLong("token_expiry_time", -1L);
    }

    /**
     * Timestamp of the last message sync, 0 when never synced.
     */
    public static long getLastSyncTimestamp() {
        return prefs().getLong("last_sync_timestamp", 0L);
    }

    /**
     * The user's own phone number, or {@code def} when none was entered.
     */
    public static String getPhoneNumber(String def) {
        return getString("phone_number", def);
    }
}
