/*
 * Reads two feature switches, contacts and chat, from the app preferences; a stored boolean wins,
 * and otherwise the matching bool resource supplies the default.
 */
package org.belrito.iris.util;

import com.access4.connect.android.R;

/**
 * The signed-in user's entitlements. Each one is a preference whose default comes from resources.
 */
public class UserAccess {

    public static final String KEY_CONTACTS_ENABLED = "feature_contacts";
    public static final String KEY_CHAT_ENABLED = "feature_chat";

    private static final UserAccess INSTANCE = new UserAccess();

    private UserAccess() {
    }

    public static UserAccess getInstance() {
        return INSTANCE;
    }

    public boolean isContactsEnabled() {
        // The resource default is read on every call, so it applies until a value is stored under
        // the key.
        return PreferenceUtil.getBoolean(KEY_CONTACTS_ENABLED,
                AppHelper.getAppContext().getResources().getBoolean(R.bool.feature_contacts));
    }

    public boolean isChatEnabled() {
        return PreferenceUtil.getBoolean(KEY_CHAT_ENABLED,
                AppHelper.getAppContext().getResources().getBoolean(R.bool.feature_chat));
    }
}
