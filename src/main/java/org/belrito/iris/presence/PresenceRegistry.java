package org.belrito.iris.presence;

import com.cisco.uc.PresenceManager;

/** Listeners for presence updates, kept by the UC presence library. */
public class PresenceRegistry {

    private static PresenceRegistry instance;

    public static synchronized PresenceRegistry getInstance() {
        if (instance == null) {
            instance = new PresenceRegistry();
        }
        return instance;
    }

    /** Registering a listener twice keeps one registration. */
    public void register(PresenceManager.PresenceNotification listener) {
        if (listener != null) {
            PresenceManager.getInstance().addNotification(listener);
        }
    }

    public void unregister(PresenceManager.PresenceNotification listener) {
        PresenceManager.getInstance().removeNotification(listener);
    }
}
