package org.belrito.iris.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import com.belrito.android.logging.Logger;


import org.belrito.iris.app.IrisApp;

import java.util.ArrayList;
import java.util.List;

/** The recent calls (numbers, newest first) read from the device call log. */
public class RecentCallsManager {

    private static final String TAG = "RecentCallsManager";
    private static final int LIMIT = 50;

    private static RecentCallsManager instance;

    private List<String> recentNumbers = new ArrayList<>();

    public static synchronized RecentCallsManager getInstance() {
        if (instance == null) {
            instance = new RecentCallsManager();
        }
        return instance;
    }

    /** @param fromDrawer the drawer asked for it (logged) */
    public void refresh(boolean fromDrawer) {
        Context context = IrisApp.getInstance();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "No call log permission");
            return;
        }
        List<String> numbers = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER}, null, null, CallLog.Calls.DATE + " DESC")) {
            while (c != null && c.moveToNext() && numbers.size() < LIMIT) {
                numbers.add(c.getString(0));
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "Call log query failed", e);
        }
        synchronized (this) {
            recentNumbers = numbers;
        }
        Logger.d(TAG, "Recent calls refreshed (drawer: " + fromDrawer + "): " + numbers.size());
    }

    public synchronized List<String> getRecentNumbers() {
        return new ArrayList<>(recentNumbers);
    }
}
