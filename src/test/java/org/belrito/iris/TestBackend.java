package org.belrito.iris;

import android.preference.PreferenceManager;

import com.belrito.android.xsilibrary.LoginToken;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.Session;
import org.belrito.iris.util.LoginFlags;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.BackendStandIn;

/** Starts the server stand-in on a free port and points the app's base-URL setting at it. */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendStandIn start() throws IOException {
        // a new process would start with the fast-login flag clear
        LoginFlags.started.set(false);
        Session.getInstance().setUserProfile(null);
        BackendStandIn backend = new BackendStandIn("stubs/standin/seed.json", 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiClient.PREF_BASE_URL, backend.getBaseUrl()).commit();
        ApiClient.getInstance().reinitialize();
        return backend;
    }

    /** Signs the user in at the stand-in and stores the session as the login screen does. */
    public static void signIn(String user, String password) throws IOException {
        LoginToken token = ApiClient.getInstance().signIn(user, password);
        IrisApp.getInstance().getAppModel().saveSession(user, token.getToken(), user);
    }
}
