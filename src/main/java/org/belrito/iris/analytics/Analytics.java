package org.belrito.iris.analytics;

import com.belrito.android.logging.Logger;

/**
 * Analytics of the app: screen views and events are written to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    private static Analytics instance;

    private final DeepLinkTracker deepLinkTracker = new DeepLinkTracker();
    private final EventTracker eventTracker = new EventTracker();

    protected Analytics() {
    }

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackScreen(String screenName) {
        Logger.d(TAG, "Screen: " + screenName);
    }

    public void trackEvent(String event) {
        Logger.d(TAG, "Event: " + event);
    }

    public void logEvent(String category, String label) {
        Logger.d(TAG, "Event: " + category + " / " + label);
    }

    /**
     * @param participants number of members, Integer.MIN_VALUE when the message has no member list
     */
    public void trackMessageSent(String type, int participants) {
        Logger.d(TAG, "Message sent: type=" + type
                + (participants == Integer.MIN_VALUE ? ", no member list" : ", participants=" + participants));
    }

    public DeepLinkTracker getDeepLinkTracker() {
        return deepLinkTracker;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    /** Tracks deep links opened in the app. */
    public static class DeepLinkTracker {
        public void trackDeepLink(String uri, String status) {
            Logger.d(TAG, "Deep link: " + uri + " status=" + status);
        }
    }

    /** Tracks conversation events. */
    public static class EventTracker {
        /** @param result the value MessageStore.deleteConversation returned (messages removed) */
        public void trackConversationDeleted(String chatType, int result) {
            Logger.d(TAG, "Conversation deleted: type=" + chatType + ", result=" + result);
        }
    }
}
