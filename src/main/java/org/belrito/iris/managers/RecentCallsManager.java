package org.belrito.iris.managers;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.logging.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.belrito.iris.http.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/** The recent calls ("kind number", newest first) from the user's call history at the server. */
public class RecentCallsManager {

    private static final String TAG = "RecentCallsManager";

    private static RecentCallsManager instance;

    private List<String> recentCalls = new ArrayList<>();
    private Runnable listener;

    public static synchronized RecentCallsManager getInstance() {
        if (instance == null) {
            instance = new RecentCallsManager();
        }
        return instance;
    }

    /**
     * Fetches the call history in the background; the listener hears of it on the main thread.
     *
     * @param fromDrawer the drawer asked for it (logged)
     */
    public void refresh(boolean fromDrawer) {
        Schedulers.io().scheduleDirect(() -> {
            List<String> calls = new ArrayList<>();
            try {
                JsonObject account = ApiClient.getInstance().fetchCallAccount();
                if (account != null && account.has("history")) {
                    for (JsonElement element : account.getAsJsonArray("history")) {
                        JsonObject call = element.getAsJsonObject();
                        calls.add(call.get("kind").getAsString() + " " + call.get("number").getAsString());
                    }
                }
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, "Call history fetch failed", e);
                return;
            }
            Runnable toTell;
            synchronized (this) {
                recentCalls = calls;
                toTell = listener;
            }
            Logger.d(TAG, "Recent calls refreshed (drawer: " + fromDrawer + "): " + calls.size());
            if (toTell != null) {
                new Handler(Looper.getMainLooper()).post(toTell);
            }
        });
    }

    public synchronized List<String> getRecentCalls() {
        return new ArrayList<>(recentCalls);
    }

    /** The one listener told after each refresh; null stops the reports. */
    public synchronized void setListener(Runnable listener) {
        this.listener = listener;
    }
}
