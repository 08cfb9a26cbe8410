package org.belrito.iris.call;

import com.belrito.android.xsilibrary.model.CallTarget;

/**
 * Holds the call waiting to be placed; cleared before a new call starts.
 */
public class CallContext {

    private static CallContext instance;

    private CallTarget pendingCall;

    public static synchronized CallContext getInstance() {
        if (instance == null) {
            instance = new CallContext();
        }
        return instance;
    }

    public synchronized void setPendingCall(CallTarget call) {
        this.pendingCall = call;
    }
}
