package org.belrito.iris.listeners;

/**
 * Receives the outcome of the location-settings request.
 */
public interface LocationSettingsListener {

    void onLocationEnabled(boolean enabled);

    void onLocationDenied();
}
