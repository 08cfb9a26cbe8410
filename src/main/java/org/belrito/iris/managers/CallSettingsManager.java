package org.belrito.iris.managers;

import android.database.ContentObserver;
import android.net.Uri;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.core.PullCallPeer;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.model.CallTarget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.settings.Preferences;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * Call settings requests to the server. Each request reloads the user's call account (outgoing
 * option, voicemail, pullable call, own room, do-not-disturb, forward settings); registered
 * observers are told with {@code observer:callsettingsCompleted} after each request completes.
 */
public class CallSettingsManager {

    private static final String TAG = "CallSettingsManager";

    public static final Uri COMPLETED = Uri.parse("observer:callsettingsCompleted");
    /** Request: reload all call settings. */
    public static final int REQUEST_RELOAD = 206;
    /** Request: update the outgoing call option. */
    public static final int REQUEST_OUTGOING_OPTION = 207;
    /** Outgoing call option used when none was chosen (1: the phone's own line; 3 is VoIP). */
    public static final int DEFAULT_OUTGOING_CALL_OPTION = 1;

    private static CallSettingsManager instance;

    private final ObserverList observers = new ObserverList();
    private volatile JsonObject account = new JsonObject();

    protected CallSettingsManager() {
    }

    public static synchronized CallSettingsManager getInstance() {
        if (instance == null) {
            instance = new CallSettingsManager();
        }
        return instance;
    }

    /** Registering an observer twice keeps one registration. */
    public void registerObserver(ContentObserver observer) {
        observers.register(observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.unregister(observer);
    }

    public int getDefaultOutgoingCallOption() {
        return DEFAULT_OUTGOING_CALL_OPTION;
    }

    public Request createRequest(int code) {
        return new Request(code, CallSettings.getInstance().getOutgoingCallOption());
    }

    /** Sends the request in the background, reloads the account and tells the observers it completed. */
    public void send(Request request) {
        Schedulers.io().scheduleDirect(() -> {
            try {
                if (request.code == REQUEST_OUTGOING_OPTION) {
                    ApiClient.getInstance().updateCallSetting("outgoingCallOption", String.valueOf(request.outgoingCallOption));
                }
                apply(ApiClient.getInstance().fetchCallAccount());
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, "Request " + request.code + " failed", e);
            }
            notifyObservers();
        });
    }

    /** Stores one setting at the server (forward number, rings, do-not-disturb) and keeps the answer. */
    public void update(String key, String value) throws IOException {
        apply(ApiClient.getInstance().updateCallSetting(key, value));
    }

    /** A setting of the account as last loaded, or "" when it has none. */
    public String getSetting(String key) {
        JsonElement value = account.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private void apply(JsonObject loaded) {
        if (loaded == null) {
            return;
        }
        account = loaded;
        if (loaded.has("outgoingCallOption")) {
            CallSettings.getInstance().setOutgoingCallOption(loaded.get("outgoingCallOption").getAsInt());
        }
        PreferenceUtil.putBoolean("donotdisturb", Boolean.parseBoolean(getSetting("dnd")));
        PreferenceUtil.putString(Preferences.KEY_VOICEMAIL_NUMBER, getSetting("voicemailNumber"));
        List<String> messages = new ArrayList<>();
        int newCount = 0;
        if (loaded.has("voicemail")) {
            for (JsonElement element : loaded.getAsJsonArray("voicemail")) {
                JsonObject message = element.getAsJsonObject();
                boolean isNew = message.has("new") && message.get("new").getAsBoolean();
                newCount += isNew ? 1 : 0;
                messages.add(message.get("from").getAsString() + (isNew ? " *" : ""));
            }
        }
        VoicemailManager.getInstance().setMessages(messages);
        PreferenceUtil.putInt(Preferences.KEY_VOICEMAIL_COUNT, messages.size());
        PreferenceUtil.putInt(Preferences.KEY_NEW_VOICEMAIL_COUNT, newCount);
        String pullable = getSetting("pullable");
        Session.getInstance().setPullableCall(new PullCallResponse(pullable.isEmpty() ? null : new PullCallPeer(pullable)));
        String myRoom = getSetting("myRoom");
        CallTargets.getInstance().setCurrentTarget(myRoom.isEmpty() ? null : new CallTarget(myRoom));
    }

    private void notifyObservers() {
        observers.dispatch(COMPLETED);
    }

    /** While the outgoing option is {@code option}, it goes back to the default. */
    public void resetOutgoingCallOption(int option) {
        if (CallSettings.getInstance().getOutgoingCallOption() == option) {
            AppHelper.setOutgoingCallOption(getDefaultOutgoingCallOption());
        }
    }

    /** One call settings request. */
    public static class Request {
        public final int code;
        public final int outgoingCallOption;

        Request(int code, int outgoingCallOption) {
            this.code = code;
            this.outgoingCallOption = outgoingCallOption;
        }
    }
}
