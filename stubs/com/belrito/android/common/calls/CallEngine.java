// Stand-in for the device's telephony/VoIP engine (not rebuilt here): it records each call it is asked to place
// and reports the call's state back to the app's listeners; a call ends when it is hung up.
package com.belrito.android.common.calls;

import com.belrito.android.common.activity.CallScreenListener;

import java.util.ArrayList;
import java.util.List;

public class CallEngine {

    /** Told of every state change of a call. */
    public interface StateListener {
        void onCallStateChanged(Call call);
    }

    private static CallEngine instance;

    private final List<Call> placedCalls = new ArrayList<>();
    private Call activeCall;
    private CallScreenListener screenListener;
    private StateListener stateListener;

    public static synchronized CallEngine getInstance() {
        if (instance == null) {
            instance = new CallEngine();
        }
        return instance;
    }

    /** Places a call to the number or room address; the call screen is shown for it. */
    public Call place(String address, int type, CallScreenListener screenListener, StateListener stateListener) {
        Call call = new Call(address, type);
        synchronized (this) {
            placedCalls.add(call);
            activeCall = call;
            this.screenListener = screenListener;
            this.stateListener = stateListener;
        }
        stateListener.onCallStateChanged(call);
        if (screenListener != null) {
            screenListener.onShowXsiCall();
        }
        return call;
    }

    /** Hangs up the active call, if there is one. */
    public void hangUp(boolean noNetwork) {
        Call call;
        CallScreenListener screen;
        StateListener state;
        synchronized (this) {
            call = activeCall;
            screen = screenListener;
            state = stateListener;
            activeCall = null;
        }
        if (call == null) {
            return;
        }
        call.setState(Call.STATE_ENDED);
        state.onCallStateChanged(call);
        if (screen != null) {
            screen.onCallEnded(call, noNetwork);
        }
    }

    public synchronized Call getActiveCall() {
        return activeCall;
    }

    /** Every call placed, oldest first. */
    public synchronized List<Call> getPlacedCalls() {
        return new ArrayList<>(placedCalls);
    }
}
