package org.belrito.iris.manager;

import com.belrito.android.logging.Logger;

import org.belrito.iris.http.ApiClient;

/** Refreshes the data cached from the server. */
public class SyncManager {

    private static final String TAG = "SyncManager";

    private static SyncManager instance;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /** Fetches the messages again from the server. */
    public void refreshCache() {
        Logger.d(TAG, "Refresh cache");
        ApiClient.getInstance().refreshMessages();
    }
}
