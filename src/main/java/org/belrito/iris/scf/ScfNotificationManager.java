package org.belrito.iris.scf;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import org.belrito.iris.fragments.NotificationFragment;

/** Opens the SCF (service control) notifications screen. */
public class ScfNotificationManager {

    private static final String TAG = "ScfNotificationManager";
    /** Argument of the screen: the filter, empty for all notifications. */
    public static final String ARG_FILTER = "filter";

    private static ScfNotificationManager instance;

    public static synchronized ScfNotificationManager getInstance() {
        if (instance == null) {
            instance = new ScfNotificationManager();
        }
        return instance;
    }

    /** Shows the notifications screen in the content frame of the given fragment manager. */
    public void showNotifications(String filter, FragmentManager fragmentManager) {
        Logger.d(TAG, "Show notifications, filter '" + filter + "'");
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILTER, filter);
        fragment.setArguments(args);
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, NotificationFragment.TAG)
                .addToBackStack(NotificationFragment.TAG)
                .commitAllowingStateLoss();
    }
}
