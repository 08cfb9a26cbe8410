package org.belrito.iris.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.LoginToken;
import com.belrito.android.xsilibrary.XsiSession;

import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's launch and session logic: the stored login, fast login against the sign-in service,
 * the periodic server sync and the subscriptions of the signed-in session.
 */
public class AppModel {

    private static final String TAG = "AppModel";

    /** SharedPreferences file of the stored session. */
    public static final String SESSION_PREFS = "iris_session";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_LOGIN_TOKEN = "login_token";
    public static final String KEY_USER_JID = "user_jid";
    private static final String KEY_LAST_LAUNCH = "last_launch_time";

    /** Minutes between two background syncs with the server. */
    private static final long SYNC_INTERVAL_MINUTES = 15;

    private final Context context;
    private CompositeDisposable disposables = new CompositeDisposable();
    private Disposable syncJob;
    private WeakReference<Activity> boundActivity = new WeakReference<>(null);
    private Intent lastIntent;

    public AppModel(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences session() {
        return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Decides whether this launch continues. A launcher start on top of a task that is already
     * running only brings that task forward, so the new activity finishes; with no stored login the
     * login screen opens instead.
     */
    public boolean shouldProceed(Activity activity, Intent launchIntent) {
        if (!activity.isTaskRoot() && launchIntent != null && Intent.ACTION_MAIN.equals(launchIntent.getAction())
                && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            Logger.d(TAG, "Launcher start on a running task, finishing the new activity");
            activity.runOnUiThread(activity::finish);
            return false;
        }
        if (!AppHelper.hasStoredCredentials()) {
            Logger.d(TAG, "No stored login, opening the login screen");
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.runOnUiThread(activity::finish);
            return false;
        }
        return !activity.isFinishing();
    }

    /** Starts the periodic server sync once. */
    public synchronized void startJobs() {
        if (syncJob != null && !syncJob.isDisposed()) {
            return;
        }
        syncJob = Observable.interval(SYNC_INTERVAL_MINUTES, SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES, networkScheduler())
                .subscribe(tick -> ApiClient.getInstance().sync(),
                        e -> Logger.error(TAG, "Background sync stopped", e));
        disposables.add(syncJob);
    }

    /** The last launch steps once the launch checks passed: binds the activity and records the launch. */
    public void completeLaunch(Activity activity, Intent launchIntent) {
        bindActivity(activity);
        lastIntent = launchIntent;
        session().edit().putLong(KEY_LAST_LAUNCH, System.currentTimeMillis()).apply();
        Logger.d(TAG, "Launch completed for " + activity.getClass().getSimpleName());
    }

    /** Emits the stored login token, or fails when no login is stored. */
    public Observable<LoginToken> loadLoginToken() {
        return Observable.fromCallable(() -> {
            String token = session().getString(KEY_LOGIN_TOKEN, null);
            if (TextUtils.isEmpty(getUserName()) || TextUtils.isEmpty(token)) {
                throw new IllegalStateException("No stored login");
            }
            return new LoginToken(token);
        });
    }

    /** Signs in to the sign-in service with the stored user and the token; fails when it refuses them. */
    public Single<Boolean> fastLogin(Activity activity, LoginToken token) {
        return Single.fromCallable(() -> {
            if (!ApiClient.getInstance().fastLogin(getUserName(), token)) {
                throw new IllegalStateException("Login refused");
            }
            // the account's configuration and branding; the landing page follows it
            boolean landingChanged = false;
            try {
                landingChanged = ApiClient.getInstance().loadConfiguration();
            } catch (IOException e) {
                Logger.e(TAG, "Configuration download failed: " + e);
            }
            if (activity instanceof HomeScreenActivity) {
                HomeScreenActivity home = (HomeScreenActivity) activity;
                if (landingChanged) {
                    home.runOnUiThread(home::returnToLandingPage);
                }
                home.onConfigDownloaded();
            }
            return true;
        });
    }

    /** Fast login with the stored token, e.g. after an app upgrade. */
    public Single<Boolean> continueFastLogin(Activity activity, boolean afterUpgrade) {
        Logger.d(TAG, "Continue fast login, after upgrade: " + afterUpgrade);
        return loadLoginToken().firstOrError().flatMap(token -> fastLogin(activity, token));
    }

    /** Keeps a subscription of the session, so it is disposed at sign-out. */
    public synchronized void addDisposable(Disposable d) {
        disposables.add(d);
    }

    /** A new intent reached the active activity; an app link opens its screen on the home screen. */
    public void handleIntent(Activity activity, Intent intent) {
        bindActivity(activity);
        lastIntent = intent;
        Logger.d(TAG, "New intent: " + (intent != null ? intent.getAction() : null));
        if (activity instanceof HomeScreenActivity && intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            ((HomeScreenActivity) activity).handleDeepLink(intent.getData(), null);
        }
    }

    public void bindActivity(Activity activity) {
        boundActivity = new WeakReference<>(activity);
    }

    /** The activity currently bound to the model, or null. */
    public Activity getActivity() {
        return boundActivity.get();
    }

    /** The XSI session of the stored login; fails when no login is stored. */
    public Observable<XsiSession> getXsiSession() {
        return loadLoginToken().map(XsiSession::new);
    }

    public Scheduler networkScheduler() {
        return Schedulers.io();
    }

    /** One background thread, so settings changes run in order. */
    public Scheduler backgroundScheduler() {
        return Schedulers.single();
    }

    public String getUserName() {
        return session().getString(KEY_USER_NAME, "");
    }

    /** The user's chat address; the user name when none is stored. */
    public String getUserJid() {
        String jid = session().getString(KEY_USER_JID, "");
        return TextUtils.isEmpty(jid) ? getUserName() : jid;
    }

    /** Stores the signed-in session. */
    public void saveSession(String userName, String token, String jid) {
        session().edit().putString(KEY_USER_NAME, userName).putString(KEY_LOGIN_TOKEN, token)
                .putString(KEY_USER_JID, jid).apply();
    }

    /** Ends the session: disposes its subscriptions and jobs and forgets the stored login. */
    public synchronized void clearSession() {
        disposables.dispose();
        disposables = new CompositeDisposable();
        syncJob = null;
        lastIntent = null;
        session().edit().clear().apply();
    }
}
