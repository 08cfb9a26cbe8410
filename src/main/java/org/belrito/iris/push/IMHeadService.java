package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background IM service that runs while the app is in the background. The home screen stops it
 * when it comes to the foreground.
 */
public class IMHeadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
