/*
 * Reports the device as rooted when the build tags contain test-keys or when any of a fixed list
 * of su binary and Superuser package paths exists as a file.
 */
package org.belrito.iris.util;

import android.os.Build;

import java.io.File;

/**
 * Detects rooted devices: test-keys builds or an installed su binary.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"
    };

    private RootChecker() {
    }

    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        // Null tags skip this check and go straight to the path scan.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
