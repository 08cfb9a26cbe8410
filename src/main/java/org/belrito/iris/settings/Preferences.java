package org.belrito.iris.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.access4.connect.android.R;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallEngine;

import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calling and voicemail settings and state of the app. Values live in the default
 * SharedPreferences under the KEY_* names (the calling code writes them there); switches
 * default to the R.bool.feature_* resources.
 */
public class Preferences {

    private static final String TAG = "Preferences";

    public static final String KEY_CALLING_ENABLED = "feature_calling";
    public static final String KEY_VOICEMAIL_ENABLED = "feature_voicemail";
    public static final String KEY_VOICEMAIL_ALLOWED = "voicemail_allowed";
    public static final String KEY_VOICEMAIL_NUMBER = "voicemail_number";
    public static final String KEY_NEW_VOICEMAIL_COUNT = "voicemail_new_count";
    public static final String KEY_VOICEMAIL_COUNT = "voicemail_count";
    public static final String KEY_VOICEMAIL_NOTIFICATION_SUPPRESSED = "voicemail_notification_suppressed";
    public static final String KEY_DIALPAD_HIDDEN = "dialpad_hidden";
    public static final String KEY_DIALPAD_DISABLED = "dialpad_disabled";
    public static final String KEY_MODULE_ENABLED = "feature_module";
    public static final String KEY_CALL_ACTIVE = "call_active";
    public static final String KEY_ROOM_CALL_TITLE = "room_call_title";
    public static final String KEY_MISSED_CALL_COUNT = "missed_call_count";
    public static final String KEY_KEEP_SESSION = "keep_session";

    private static Preferences instance;

    private final List<ActivityListener> listeners = new CopyOnWriteArrayList<>();
    private CallEvents callEvents;
    private volatile boolean callScreenShown;
    private long refreshInterval = 3600000L;
    private long refreshDelay = 0L;

    Preferences() {
    }

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    private static boolean feature(String key, int defaultRes) {
        return PreferenceUtil.getBoolean(key, AppHelper.getAppContext().getResources().getBoolean(defaultRes));
    }

    // ---- listeners and refresh

    /** Registers a listener for settings refreshes; a listener is kept once. */
    public void addListener(ActivityListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Re-reads the settings and tells the listeners they are ready. */
    public void refresh() {
        Log.d(TAG, "Settings refreshed");
        for (ActivityListener listener : listeners) {
            listener.onReady();
        }
    }

    public void saveSettings() {
        PreferenceUtil.flush();
    }

    public void setRefreshInterval(long millis) {
        refreshInterval = millis;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshDelay(long millis) {
        refreshDelay = millis;
    }

    public long getRefreshDelay() {
        return refreshDelay;
    }

    public void setKeepSession(boolean keepSession) {
        PreferenceUtil.putBoolean(KEY_KEEP_SESSION, keepSession);
    }

    // ---- configuration

    /** True once the configuration has been downloaded. */
    public static boolean isConfigured() {
        return AppHelper.getConfigDetails() != null;
    }

    public static boolean isCallingEnabled() {
        return feature(KEY_CALLING_ENABLED, R.bool.feature_calling);
    }

    public boolean isModuleEnabled() {
        return feature(KEY_MODULE_ENABLED, R.bool.feature_module);
    }

    public boolean isVoipEnabled() {
        return AppHelper.isVoipEnabled();
    }

    /** An outgoing call option (VoIP or not) only exists when VoIP is available. */
    public boolean hasOutgoingOption() {
        return isVoipEnabled();
    }

    public boolean isDialpadHidden() {
        return PreferenceUtil.getBoolean(KEY_DIALPAD_HIDDEN, false);
    }

    public boolean isDialpadDisabled() {
        return PreferenceUtil.getBoolean(KEY_DIALPAD_DISABLED, false);
    }

    // ---- voicemail

    public boolean isVoicemailEnabled() {
        return feature(KEY_VOICEMAIL_ENABLED, R.bool.feature_voicemail);
    }

    /** Voicemail may be dialled by number even when the voicemail screen is off. */
    public static boolean isVoicemailAllowed() {
        return PreferenceUtil.getBoolean(KEY_VOICEMAIL_ALLOWED, true);
    }

    public String getVoicemailNumber() {
        return PreferenceUtil.getString(KEY_VOICEMAIL_NUMBER, "");
    }

    public int getNewVoicemailCount() {
        return PreferenceUtil.getInt(KEY_NEW_VOICEMAIL_COUNT, 0);
    }

    public int getVoicemailCount() {
        return PreferenceUtil.getInt(KEY_VOICEMAIL_COUNT, 0);
    }

    public boolean isNotificationSuppressed() {
        return PreferenceUtil.getBoolean(KEY_VOICEMAIL_NOTIFICATION_SUPPRESSED, false);
    }

    // ---- call state

    public boolean isCallActive() {
        return PreferenceUtil.getBoolean(KEY_CALL_ACTIVE, false);
    }

    public boolean isSessionReady() {
        return isConfigured() && isCallActive();
    }

    public void clearCallState() {
        PreferenceUtil.putBoolean(KEY_CALL_ACTIVE, false);
        PreferenceUtil.putString(KEY_ROOM_CALL_TITLE, "");
    }

    /** Hangs up the active call, ends the call state and closes the call screen. */
    public void cancelCall() {
        CallEngine.getInstance().hangUp(false);
        clearCallState();
        hideCallScreen();
    }

    /** The title of the room the active call goes to, or "" for a call that is not a room call. */
    public String getRoomId(Call call) {
        return PreferenceUtil.getString(KEY_ROOM_CALL_TITLE, "");
    }

    public boolean isCallScreenShown() {
        return callScreenShown;
    }

    public void showCallScreen() {
        callScreenShown = true;
    }

    public void hideCallScreen() {
        callScreenShown = false;
    }

    public void minimizeCallScreen() {
        callScreenShown = false;
    }

    // ---- intents and call events

    /**
     * A launch with no type: "call" (or no action) opens the dialer with the first recipient's
     * number.
     */
    public void handleLaunchAction(String action, ArrayList<String> recipients) {
        if ((TextUtils.isEmpty(action) || "call".equalsIgnoreCase(action))
                && recipients != null && !recipients.isEmpty()) {
            String number = AppHelper.normalizeNumber(recipients.get(0).replace(" ", ""));
            AppHelper.startExternalActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        }
    }

    public IntentHandler getIntentHandler(Activity activity) {
        return new IntentHandler(activity);
    }

    public synchronized CallEvents getCallEvents(Context context) {
        if (callEvents == null) {
            callEvents = new CallEvents();
        }
        return callEvents;
    }

    /** Handles calling-module intents (missed calls). */
    public class IntentHandler {
        private final Activity activity;

        IntentHandler(Activity activity) {
            this.activity = activity;
        }

        public void handleIntent(Intent intent) {
            if ("action_missed_calls".equalsIgnoreCase(intent.getAction())) {
                getCallEvents(activity).handleMissedCall(intent);
            }
        }
    }

    /** The call events of the calling module while the app is in the foreground. */
    public static class CallEvents {
        private boolean started;

        public void start() {
            started = true;
        }

        public void stop() {
            started = false;
        }

        public void resume() {
            started = true;
        }

        public boolean isStarted() {
            return started;
        }

        /** A missed-call notification was opened: the missed calls count as seen. */
        public void handleMissedCall(Intent intent) {
            Log.d(TAG, "Missed calls seen: " + intent.getAction());
            PreferenceUtil.putInt(KEY_MISSED_CALL_COUNT, 0);
        }
    }
}
