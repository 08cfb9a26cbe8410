/*
 * Builds a balanced-power request for fused location updates every 60 seconds, accepting them at
 * most every 30 seconds, and registers the shared singleton as the listener on the given client.
 * Each update replaces the stored location under the instance lock.
 */
package org.belrito.iris.managers;

import android.location.Location;

import com.belrito.android.logging.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Location updates through a connected Play Services client; keeps the last location.
 */
public class LocationUpdateManager implements LocationListener {

    private static final String TAG = "LocationUpdateManager";
    private static final long INTERVAL = 60000;

    private static LocationUpdateManager instance;

    private Location lastLocation;

    public static synchronized LocationUpdateManager getInstance() {
        if (instance == null) {
            instance = new LocationUpdateManager();
        }
        return instance;
    }

    public void startUpdates(GoogleApiClient client) {
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        request.setInterval(INTERVAL);
        // INTERVAL / 2 = 30000 ms, the fastest rate at which updates are delivered.
        request.setFastestInterval(INTERVAL / 2);
        try {
            // The client must already be connected; a missing location permission or an
            // unconnected client throws, which is logged and leaves updates off.
            LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
        } catch (SecurityException | IllegalStateException e) {
            Logger.error(TAG, "Location updates not started", e);
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastLocation = location;
        Logger.d(TAG, "Location " + location);
    }
}
