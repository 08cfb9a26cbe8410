package org.belrito.iris.managers;

import android.database.ContentObserver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The content observers registered with a manager; a change is dispatched to each of them.
 */
class ObserverList {

    private final List<ContentObserver> observers = new ArrayList<>();

    /** Registering an observer twice keeps one registration. */
    synchronized void register(ContentObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    synchronized void unregister(ContentObserver observer) {
        observers.remove(observer);
    }

    void dispatch(Uri uri) {
        List<ContentObserver> list;
        synchronized (this) {
            list = new ArrayList<>(observers);
        }
        for (ContentObserver observer : list) {
            observer.dispatchChange(false, uri);
        }
    }
}
