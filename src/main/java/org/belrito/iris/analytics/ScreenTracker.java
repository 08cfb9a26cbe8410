package org.belrito.iris.analytics;

import com.belrito.android.xsilibrary.model.CallTarget;

import org.belrito.iris.call.CallContext;

/** Second name of {@link Analytics}; also clears the pending call context. */
public class ScreenTracker extends Analytics {

    private static final ScreenTracker INSTANCE = new ScreenTracker();

    public static ScreenTracker getInstance() {
        return INSTANCE;
    }

    public void setCallContext(CallTarget pendingCall) {
        CallContext.getInstance().setPendingCall(pendingCall);
    }
}
