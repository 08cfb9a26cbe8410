/*
 * One lazily created shared manager holding the Play Services client last given to it.
 */
package org.belrito.iris.managers;

import com.google.android.gms.common.api.GoogleApiClient;

/** Keeps the connected Play Services client. */
public class PlayServicesManager {

    private static PlayServicesManager instance;

    private GoogleApiClient googleApiClient;

    public static synchronized PlayServicesManager getInstance() {
        if (instance == null) {
            instance = new PlayServicesManager();
        }
        return instance;
    }

    /**
     * Replaces any kept client under the instance lock; passing null clears it.
     */
    public synchronized void setGoogleApiClient(GoogleApiClient client) {
        this.googleApiClient = client;
    }
}
