package org.belrito.iris.managers;

import android.database.ContentObserver;
import android.net.Uri;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ChatDatabase;
import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Store of the chat messages, with their read state, kept in the app's {@link ChatDatabase}. Observers registered by key are
 * told of every change with the {@code messageupdate} uri.
 */
public class MessageStore {

    private static final String TAG = "MessageStore";

    /** Read status value of {@link #updateReadStatus(String, int)}. */
    public static final int STATUS_READ = 2;

    private static MessageStore instance;

    private final Set<String> deletedWindows = new HashSet<>();
    private final Map<String, ContentObserver> observers = new LinkedHashMap<>();

    public static synchronized MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }
        return instance;
    }

    public void registerObserver(String key, ContentObserver observer) {
        synchronized (observers) {
            observers.put(key, observer);
        }
    }

    public void unregisterObserver(String key) {
        synchronized (observers) {
            observers.remove(key);
        }
    }

    private static ChatDatabase db() {
        return IrisApp.getInstance().getDatabase();
    }

    /**
     * Stores (or replaces, by message id) a message in the database. Incoming messages start
     * unread. A message without an id gets a new one; without a window id it joins the chat with
     * the other party.
     */
    public void saveMessage(MessageBean message) {
        synchronized (this) {
            if (message.getMsgId() == null) {
                message.setMsgId(UUID.randomUUID().toString());
            }
            if (message.getWindowId() == null) {
                message.setWindowId(message.isSender() ? message.getTo() : message.getFrom());
            }
            db().saveMessage(message);
            deletedWindows.remove(message.getWindowId());
        }
        notifyObservers();
    }

    public synchronized MessageBean getMessage(String msgId) {
        return db().findMessage(msgId);
    }

    /** The newest message of each conversation (window), oldest conversation first. */
    public synchronized List<MessageBean> getMessages() {
        Map<String, MessageBean> latest = new LinkedHashMap<>();
        for (MessageBean m : db().getMessages(null)) {
            latest.remove(m.getWindowId());
            latest.put(m.getWindowId(), m);
        }
        return new ArrayList<>(latest.values());
    }

    /** All messages of one conversation window, in arrival order. */
    public synchronized List<MessageBean> getMessages(String windowId) {
        return windowId == null ? new ArrayList<>() : db().getMessages(windowId);
    }

    public synchronized int getUnreadCount() {
        return db().getUnreadCount(null);
    }

    public synchronized int getUnreadCount(String windowId) {
        return windowId == null ? 0 : db().getUnreadCount(windowId);
    }

    /** Status {@link #STATUS_READ} marks every message of the window read. */
    public void updateReadStatus(String windowId, int status) {
        boolean changed = false;
        synchronized (this) {
            if (status == STATUS_READ && windowId != null) {
                changed = db().markRead(windowId) > 0;
            }
        }
        if (changed) {
            notifyObservers();
        }
    }

    /**
     * Removes all messages of the window.
     *
     * @return the number of messages removed
     */
    public int deleteConversation(String windowId) {
        int removed = 0;
        synchronized (this) {
            if (windowId != null) {
                removed = db().deleteMessages(windowId);
            }
            deletedWindows.add(windowId);
        }
        Logger.d(TAG, "Deleted conversation " + windowId + ", messages: " + removed);
        notifyObservers();
        return removed;
    }

    public synchronized boolean isDeleted(String windowId) {
        return deletedWindows.contains(windowId);
    }

    private void notifyObservers() {
        List<ContentObserver> list;
        synchronized (observers) {
            list = new ArrayList<>(observers.values());
        }
        if (list.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(IrisApp.getInstance().getString(R.string.messageupdate));
        for (ContentObserver observer : list) {
            observer.dispatchChange(false, uri);
        }
    }
}
