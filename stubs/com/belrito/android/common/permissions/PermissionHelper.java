// Stand-in for the maker's common library (not served by any registry): runtime permission checks.
package com.belrito.android.common.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionHelper {

    public static boolean hasContactsPermission() {
        Context context = currentApplication();
        return context != null
                && context.checkPermission(Manifest.permission.READ_CONTACTS, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The running application; the callers pass no Context. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
