package org.belrito.iris.managers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.access4.connect.android.R;

/**
 * Runs work that needs the location permission, asking for it first when needed. The activity
 * forwards the permission answer to {@link #onRequestPermissionsResult}.
 */
public class LocationPermissionHelper {

    public static final int REQUEST_CODE = 10011;

    private static Runnable pending;

    public static void runWithPermission(Activity activity, Runnable task) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            pending = null;
            task.run();
        } else {
            pending = task;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        }
    }

    /** Runs the waiting task when the permission was granted. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Runnable task = pending;
        pending = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            task.run();
        } else {
            Toast.makeText(activity, R.string.managers_location_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }
}
