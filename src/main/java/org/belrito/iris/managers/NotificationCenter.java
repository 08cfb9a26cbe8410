package org.belrito.iris.managers;

import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.listeners.ActivityListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The system notifications shown in the home screen's sliding layer, newest last. Listeners are
 * told of each new notification.
 */
public class NotificationCenter {

    private static NotificationCenter instance;

    private final List<ActivityListener> listeners = new ArrayList<>();
    private final List<NotificationItem> notifications = new ArrayList<>();

    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    /**
     * Adding a listener twice keeps one entry. The first listener is told of the newest notification
     * that came while no one listened (e.g. fetched at start, before the screen listens).
     */
    public synchronized void addListener(ActivityListener listener) {
        if (listeners.isEmpty() && !notifications.isEmpty()) {
            listener.onNotificationReceived(notifications.get(notifications.size() - 1));
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized int getCount() {
        return notifications.size();
    }

    /** A copy of the notifications, newest last. */
    public synchronized List<NotificationItem> getNotifications() {
        return new ArrayList<>(notifications);
    }

    /** Stores a notification and tells the listeners. */
    public void addNotification(NotificationItem item) {
        List<ActivityListener> list;
        synchronized (this) {
            notifications.add(item);
            list = new ArrayList<>(listeners);
        }
        for (ActivityListener l : list) {
            l.onNotificationReceived(item);
        }
    }

    /** Back online: listeners get null, so they close the layer and redraw their badges. */
    public void onNetworkConnected() {
        List<ActivityListener> list;
        synchronized (this) {
            list = new ArrayList<>(listeners);
        }
        for (ActivityListener l : list) {
            l.onNotificationReceived(null);
        }
    }
}
