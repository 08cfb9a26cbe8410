package org.belrito.iris.http;

import com.belrito.android.logging.Logger;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client.
 */
public final class HttpManager {

    private static final String TAG = "HttpManager";

    private static OkHttpClient client;

    private HttpManager() {
    }

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Called when the network is back: pooled connections belong to the old network, so they are
     * dropped and the next requests connect afresh.
     */
    public static void resume() {
        getClient().connectionPool().evictAll();
        Logger.d(TAG, "HTTP resumed, idle connections dropped");
    }
}
