// Stand-in for Cisco's UC presence library (not served by any registry): keeps the known presences
// and tells the registered listeners when one changes.
package com.cisco.uc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PresenceManager {

    /** Told of every presence update. */
    public interface PresenceNotification {
        void onPresenceChanged(Presence presence);
    }

    private static PresenceManager instance;

    private final List<PresenceNotification> notifications = new ArrayList<>();
    private final Map<String, String> shows = new HashMap<>();

    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    public synchronized void addNotification(PresenceNotification notification) {
        if (!notifications.contains(notification)) {
            notifications.add(notification);
        }
    }

    public synchronized void removeNotification(PresenceNotification notification) {
        notifications.remove(notification);
    }

    /** Records a reported presence; the listeners are told when it differs from the known one. */
    public void update(Presence presence) {
        List<PresenceNotification> list;
        synchronized (this) {
            if (Objects.equals(shows.put(presence.getUser(), presence.getShow()), presence.getShow())) {
                return;
            }
            list = new ArrayList<>(notifications);
        }
        for (PresenceNotification n : list) {
            n.onPresenceChanged(presence);
        }
    }
}
