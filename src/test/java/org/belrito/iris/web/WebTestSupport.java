package org.belrito.iris.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Starts the launcher activity and waits for the work of other threads. */
final class WebTestSupport {

    private WebTestSupport() {
    }

    static HomeScreenActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(HomeScreenActivity.class, launch).setup().get();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static String lastUrl(WebView view) {
        return view == null ? null : shadowOf(view).getLastLoadedUrl();
    }
}
