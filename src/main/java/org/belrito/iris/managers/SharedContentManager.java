/*
 * Lazily creates one shared manager that reports whether the shared-content feature is on.
 */
package org.belrito.iris.managers;

import org.belrito.iris.util.AppHelper;

/** The shared-content (hub) feature. */
public class SharedContentManager {

    private static SharedContentManager instance;

    public static synchronized SharedContentManager getInstance() {
        if (instance == null) {
            instance = new SharedContentManager();
        }
        return instance;
    }

    /**
     * Asks AppHelper on each call; nothing is cached here.
     */
    public boolean isEnabled() {
        return AppHelper.isHubSupported();
    }
}
