package org.belrito.iris.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.belrito.android.logging.Logger;

import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.datamodel.db.ChatDatabase;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.Session;

/**
 * The application: holds the app model and the chat database.
 */
public class IrisApp extends Application {

    private static final String TAG = "IrisApp";

    private static IrisApp instance;

    private AppModel appModel;
    private ChatDatabase database;
    private boolean initialized;
    private volatile boolean loginExecuted;

    public static IrisApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appModel = new AppModel(this);
    }

    public AppModel getAppModel() {
        return appModel;
    }

    /** Opens the database and the server connection; runs once, on a background thread. */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        getDatabase();
        ApiClient.getInstance().reinitialize();
        initialized = true;
        Logger.d(TAG, "App initialized");
    }

    public void setLoginExecuted(boolean loginExecuted) {
        this.loginExecuted = loginExecuted;
    }

    public boolean isLoginExecuted() {
        return loginExecuted;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public synchronized ChatDatabase getDatabase() {
        if (database == null) {
            database = new ChatDatabase();
        }
        return database;
    }

    /**
     * Signs out: the stored session, chat data and notifications are cleared, and the login screen
     * replaces the activity.
     *
     * @param userSignOut true when the user chose to sign out
     */
    public void logout(boolean userSignOut, Activity activity) {
        Logger.d(TAG, "[logout] user sign-out: " + userSignOut);
        Session.getInstance().setState(Session.STATE_LOGGING_OUT);
        Session.getInstance().setUserProfile(null);
        appModel.clearSession();
        getDatabase().clear();
        loginExecuted = false;
        getNotificationManager().cancelAll();

        if (activity != null) {
            activity.startActivity(new Intent(this, LoginActivity.class).putExtra("signOutClick", userSignOut));
            activity.finish();
        }
    }
}
