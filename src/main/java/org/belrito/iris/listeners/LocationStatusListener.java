package org.belrito.iris.listeners;

/**
 * A location-settings listener that is also told when the settings check succeeds.
 */
public interface LocationStatusListener extends LocationSettingsListener {

    void onLocationStatus(boolean enabled);
}
