package org.belrito.iris.listeners;

import org.belrito.iris.datamodel.NotificationItem;

/**
 * App events delivered to the active screen (settings ready, new in-app notification).
 */
public interface ActivityListener {

    void onReady();

    /** A new notification, or null when the notifications were cleared. */
    void onNotificationReceived(NotificationItem notificationItem);
}
