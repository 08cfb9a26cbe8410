/*
 * Keeps the home-screen widget's label in step with a stored widget_state int: broadcasts carrying
 * a widget_state extra store it, and each update draws the label from it and makes a tap open
 * HomeScreenActivity with the widget_settings action.
 */
package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.access4.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Home-screen widget for the call features: shows whether the user is signed in (widget_state 1)
 * or out (2); a tap opens the call settings ("widget_settings").
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts with the extra change the stored state, and it is stored before
        // super.onReceive so that an update dispatched from there reads the new value.
        if (intent.hasExtra("widget_state")) {
            PreferenceUtil.putInt("widget_state", intent.getIntExtra("widget_state", 2));
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Any value but 1, including the default 2 used when nothing is stored, shows the
        // signed-out text.
        boolean signedIn = PreferenceUtil.getInt("widget_state", 2) == 1;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_call_features);
        views.setTextViewText(R.id.widget_state, context.getString(signedIn ? R.string.notification_signin : R.string.settings_signed_out));
        Intent settings = new Intent("widget_settings").setClass(context, HomeScreenActivity.class);
        views.setOnClickPendingIntent(R.id.widget_state, PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }
}
