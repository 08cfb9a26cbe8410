// Stand-in for Cisco's UC presence library (not served by any registry): the presence listener type.
package com.cisco.uc;

public class PresenceManager {

    /** Told of every presence update. */
    public interface PresenceNotification {
        void onPresenceChanged(Presence presence);
    }
}
