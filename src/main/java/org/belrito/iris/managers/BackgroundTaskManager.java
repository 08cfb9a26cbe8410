/*
 * Runs deferred work on the main thread, keeping at most one pending task per id. Scheduling
 * stores the task in the id map and posts its runner to the handler, first removing the runner of
 * any earlier task with that id. Each runner takes its own entry out of the map before doing the
 * work, so findTask only returns tasks that have not started. Cancelling removes both the map
 * entry and the handler callback.
 */
package org.belrito.iris.managers;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.logging.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Background tasks by id, run on the main looper after a delay: the call settings reload and the
 * automatic update check (id {@link #TASK_UPDATE_CHECK}).
 */
public class BackgroundTaskManager {

    private static final String TAG = "BackgroundTaskManager";

    public static final int TASK_RELOAD_SETTINGS = 100;
    public static final int TASK_UPDATE_CHECK = 200;
    private static final long UPDATE_CHECK_DELAY = 5000;

    private static BackgroundTaskManager instance;

    /**
     * Bound to the main looper, so every task's work runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this manager's monitor; the handler is used outside the lock.
     */
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    /** Reloads the call settings (observers hear the completion). */
    public void reloadSettings() {
        schedule(new Task(TASK_RELOAD_SETTINGS, () -> {
            CallSettingsManager manager = CallSettingsManager.getInstance();
            manager.send(manager.createRequest(CallSettingsManager.REQUEST_RELOAD));
        }), 0);
    }

    /** Schedules the automatic update check. */
    public void checkForUpdates() {
        // Calling this again within 5000 ms replaces the pending check, so the wait starts over.
        schedule(new Task(TASK_UPDATE_CHECK,
                () -> Logger.debug("AutomaticUpdateCheck", "Update check ran: no update source configured")),
                UPDATE_CHECK_DELAY);
    }

    /** The scheduled task with this id, or null. */
    public synchronized Task findTask(int id) {
        return tasks.get(id);
    }

    public void cancel(Task task) {
        synchronized (this) {
            tasks.remove(task.id);
        }
        handler.removeCallbacks(task.runner);
        // The requester is null unless setRequester was called first.
        Logger.d(TAG, "Task " + task.id + " cancelled by " + task.requester);
    }

    public void cancelAll() {
        List<Task> all;
        synchronized (this) {
            // Copied under the lock, so cancel can take the lock and change the map on each pass.
            all = new ArrayList<>(tasks.values());
        }
        for (Task task : all) {
            cancel(task);
        }
    }

    private void schedule(Task task, long delay) {
        Task old;
        synchronized (this) {
            // A replaced task's runner is taken off the handler, so only the newest task for an id
            // runs.
            old = tasks.put(task.id, task);
        }
        if (old != null) {
            handler.removeCallbacks(old.runner);
        }
        handler.postDelayed(task.runner, delay);
    }

    /** A scheduled task. */
    public class Task {
        private final int id;
        private final Runnable runner;
        private String requester;

        Task(int id, Runnable work) {
            this.id = id;
            this.runner = () -> {
                synchronized (BackgroundTaskManager.this) {
                    // This identity check stops a runner from removing the entry of a newer task
                    // with the same id.
                    if (tasks.get(this.id) == this) {
                        tasks.remove(this.id);
                    }
                }
                work.run();
            };
        }

        /** Who asked for the cancel (logged). */
        public void setRequester(String requester) {
            this.requester = requester;
        }
    }
}
