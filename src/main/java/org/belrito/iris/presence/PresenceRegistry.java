package org.belrito.iris.presence;

import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import java.util.ArrayList;
import java.util.List;

/** Listeners for presence updates. */
public class PresenceRegistry {

    private static PresenceRegistry instance;

    private final List<PresenceManager.PresenceNotification> listeners = new ArrayList<>();

    public static synchronized PresenceRegistry getInstance() {
        if (instance == null) {
            instance = new PresenceRegistry();
        }
        return instance;
    }

    /** Registering a listener twice keeps one registration. */
    public synchronized void register(PresenceManager.PresenceNotification listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(PresenceManager.PresenceNotification listener) {
        listeners.remove(listener);
    }

    /** Tells every listener of a presence update. */
    public void publish(Presence presence) {
        List<PresenceManager.PresenceNotification> list;
        synchronized (this) {
            list = new ArrayList<>(listeners);
        }
        for (PresenceManager.PresenceNotification l : list) {
            l.onPresenceChanged(presence);
        }
    }
}
