package org.belrito.iris.util;

import android.content.Context;
import android.util.Log;

import org.belrito.iris.settings.Preferences;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's periodic settings refresh: after the refresh delay, then once per refresh
 * interval (both from {@link Preferences}). A new start replaces the running schedule.
 */
public class TaskScheduler {

    private static final String TAG = "TaskScheduler";
    private static ScheduledExecutorService executor;

    private final Context context;

    public TaskScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        Preferences preferences = Preferences.getInstance();
        synchronized (TaskScheduler.class) {
            if (executor != null) {
                executor.shutdownNow();
            }
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleWithFixedDelay(preferences::refresh, preferences.getRefreshDelay(),
                    preferences.getRefreshInterval(), TimeUnit.MILLISECONDS);
        }
        Log.d(TAG, "Periodic tasks started for " + context.getPackageName());
    }
}
