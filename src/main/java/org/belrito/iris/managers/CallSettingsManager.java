package org.belrito.iris.managers;

import android.database.ContentObserver;
import android.net.Uri;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;

import org.belrito.iris.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Call settings requests. Registered observers are told with {@code observer:callsettingsCompleted}
 * after each request completes.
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

    private final List<ContentObserver> observers = new ArrayList<>();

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
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public int getDefaultOutgoingCallOption() {
        return DEFAULT_OUTGOING_CALL_OPTION;
    }

    public Request createRequest(int code) {
        return new Request(code, CallSettings.getInstance().getOutgoingCallOption());
    }

    /** Sends the request and tells the observers it completed. */
    public void send(Request request) {
        Logger.d(TAG, "Request " + request.code + " sent, outgoing option " + request.outgoingCallOption);
        List<ContentObserver> list;
        synchronized (observers) {
            list = new ArrayList<>(observers);
        }
        for (ContentObserver observer : list) {
            observer.dispatchChange(false, COMPLETED);
        }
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
