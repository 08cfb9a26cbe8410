/*
 * Checks the home screen's location handling under Robolectric, where Play Services cannot
 * connect: creating the API client on start, the permission and settings flow reported to a
 * LocationStatusListener, and the drawer entry for the device's location settings. Each test
 * starts a backend and signs in, then builds its own activity with start(). Listener records each
 * callback as a string, so the order and the values are checked in one assert.
 */
package org.belrito.iris.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.listeners.LocationStatusListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

/** Google API client, location permission and settings, against a host without Play Services. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Idles after setup so work posted during onStart, such as the error dialog, has run before a
     * test asserts.
     */
    private static HomeScreenActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Records what the location listener is told. */
    private static class Listener implements LocationStatusListener {
        /**
         * Kept in call order, e.g. "enabled true" followed by "denied".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onLocationEnabled(boolean enabled) {
            calls.add("enabled " + enabled);
        }

        @Override
        public void onLocationDenied() {
            calls.add("denied");
        }

        @Override
        public void onLocationStatus(boolean enabled) {
            calls.add("status " + enabled);
        }
    }

    @Test
    public void startConnectsClientAndShowsPlayServicesErrorDialog() {
        HomeScreenActivity activity = start();
        // onStart asked the client to connect; this host has no Play Services
        assertNotNull(activity.getGoogleApiClient());
        // The latest dialog is expected to be the Play Services error dialog shown when the
        // connection attempt fails.
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
    }

    @Test
    public void requestLocationChecksSettingsAndReportsTheResolutionResult() {
        HomeScreenActivity activity = start();
        // Granted on the application before requesting, so requestLocation goes to the settings
        // check instead of a permission prompt.
        shadowOf(IrisApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Listener listener = new Listener();
        activity.requestLocation(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Two results with request code 10010: OK must arrive as onLocationEnabled(true) and
        // CANCELED as onLocationDenied, while onLocationStatus is never called.
        shadowOf(activity).callOnActivityResult(10010, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(10010, Activity.RESULT_CANCELED, null);
        assertEquals("[enabled true, denied]", listener.calls.toString());
    }

    @Test
    public void deniedLocationPermissionSkipsTheSettingsCheck() {
        HomeScreenActivity activity = start();
        shadowOf(IrisApp.getInstance()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Listener listener = new Listener();
        activity.requestLocation(listener);
        // With the permission denied, the request must ask for fine location. The denial is then
        // replayed with the same request code the activity used.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.managers_location_permission_denied), ShadowToast.getTextOfLatestToast());
        // the result of a settings check never asked for is not reported
        shadowOf(activity).callOnActivityResult(10010, Activity.RESULT_OK, null);
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void drawerLocationSettingsOpensDeviceSettings() {
        HomeScreenActivity activity = start();
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "LocationSettings";
        // Registers a resolving activity for the settings action, so the drawer entry has a target
        // to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), settings);
        activity.navigateTo(0, 1033, null, null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
