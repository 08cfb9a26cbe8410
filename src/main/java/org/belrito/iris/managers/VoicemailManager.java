package org.belrito.iris.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.belrito.iris.settings.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Network availability for voicemail and the other server features, and the voicemail state.
 */
public class VoicemailManager {

    private static VoicemailManager instance;

    private List<String> messages = new ArrayList<>();

    public static synchronized VoicemailManager getInstance() {
        if (instance == null) {
            instance = new VoicemailManager();
        }
        return instance;
    }

    /** The active network, or null when there is none. */
    public NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** An active network is connected. */
    public boolean isAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** The offline banner is hidden while the network is available. */
    public boolean shouldHideBanner(Context context) {
        return isAvailable(context);
    }

    /** Presence and voicemail need the server: enabled while the network is available. */
    public boolean isEnabled(Context context) {
        return isAvailable(context);
    }

    public boolean isWifiConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** There are voicemail messages. */
    public boolean hasVoicemail(Context context) {
        return Preferences.getInstance().getVoicemailCount() > 0;
    }

    /** The voicemail messages as loaded with the call settings (caller, " *" when new). */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void setMessages(List<String> messages) {
        this.messages = new ArrayList<>(messages);
    }
}
