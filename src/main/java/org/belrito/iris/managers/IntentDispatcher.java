package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Intent;

import com.belrito.android.logging.Logger;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Takes the intents an activity receives while running: the intent becomes the activity's
 * current intent, so later reads of getIntent() see it, and the home screen routes it.
 */
public class IntentDispatcher {

    private static final String TAG = "IntentDispatcher";

    private static IntentDispatcher instance;

    public static synchronized IntentDispatcher getInstance() {
        if (instance == null) {
            instance = new IntentDispatcher();
        }
        return instance;
    }

    public void dispatch(Activity activity, Intent intent) {
        Logger.d(TAG, "Dispatch " + intent);
        activity.setIntent(intent);
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).routeIntent(intent);
        }
    }
}
