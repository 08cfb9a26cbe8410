package org.belrito.iris.widget;

import android.appwidget.AppWidgetProvider;

/**
 * Home-screen widget for the call features.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {
}
