package org.belrito.iris.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.BackgroundTaskManager;
import org.belrito.iris.managers.ContactsManager;
import org.belrito.iris.managers.LocationPermissionHelper;
import org.belrito.iris.managers.MucManager;
import org.belrito.iris.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: layout and colour set-up, deferred tasks that run once the screen is
 * resumed, dialogs, fragment navigation, network state and the screen's app state.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    private static final String STATE_LANDING_PAGE_CHANGED = "landing_page_changed";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private final NetworkHelper networkHelper = new NetworkHelper();
    private final DialogManager dialogManager = new DialogManager();
    private final Navigator navigator = new Navigator();
    private final AppState appState = new AppState();
    private boolean resumed;

    /** Looks up the views of the content layout; {@code root} may be null. */
    public abstract void getUiControls(View root);

    /** Applies the contact name-order and sort settings. */
    public abstract void applyContactSortSettings();

    protected void setContentLayout(int layoutResId, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
    }

    /** Paints the window background with a colour resource (branding applied). */
    protected void applyBackgroundColor(int colorResId) {
        getWindow().getDecorView().setBackgroundColor(ColorUtils.resolveColor(this, colorResId));
    }

    /** Fetches the user's own presence again and redraws the header when it arrives. */
    public void updateSelfPresence() {
        ApiClient.getInstance().getPresence(new retrofit2.Callback<com.belrito.android.umslibrary.response.PresenceInfoResponse>() {
            @Override
            public void onResponse(retrofit2.Call<com.belrito.android.umslibrary.response.PresenceInfoResponse> call,
                                   retrofit2.Response<com.belrito.android.umslibrary.response.PresenceInfoResponse> response) {
                runOnUiThread(() -> refreshHeader());
            }

            @Override
            public void onFailure(retrofit2.Call<com.belrito.android.umslibrary.response.PresenceInfoResponse> call, Throwable t) {
                Logger.error(TAG, "Own presence not updated", t);
            }
        });
    }

    /** Offers the pending group-chat invitation. */
    public void showGroupChatJoinDialog() {
        MucManager.getInstance().showInviteDialog(this);
    }

    /** Runs the tasks queued by {@link #runDeferred(Runnable)}, oldest first. */
    public void runPendingTask() {
        List<Runnable> tasks;
        synchronized (pendingTasks) {
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /** Starts the app's periodic background work, loads the device contacts and reloads the call settings. */
    public void startBackgroundTasks() {
        IrisApp.getInstance().getAppModel().startJobs();
        ContactsManager.getInstance().loadContacts();
        BackgroundTaskManager.getInstance().reloadSettings();
    }

    /** Restores what {@link #onSaveInstanceState(Bundle)} kept; the bundle may be null. */
    public void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            appState.setLandingPageChanged(savedInstanceState.getBoolean(STATE_LANDING_PAGE_CHANGED, false));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LANDING_PAGE_CHANGED, appState.isLandingPageChanged());
    }

    /** Hands the launch intent to the app model once the screen is set up. */
    public void processIntent(Intent intent) {
        if (intent != null) {
            IrisApp.getInstance().getAppModel().handleIntent(this, intent);
        }
    }

    /** Runs the task on the main thread after the current work, once the screen is resumed. */
    public void runDeferred(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
        if (resumed) {
            mainHandler.post(this::runPendingTask);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        mainHandler.post(this::runPendingTask);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        appState.mounted = false;
        super.onDestroy();
    }

    /** True when the fragment is null, detached or not added. */
    public boolean isFragmentDetached(Fragment fragment) {
        return fragment == null || fragment.isDetached() || !fragment.isAdded();
    }

    /** Colours the content toolbar and the status bar. */
    public void setToolbarColor(int colorResId) {
        int color = ColorUtils.resolveColor(this, colorResId);
        View toolbar = findViewById(R.id.content_tool_bar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
        getWindow().setStatusBarColor(color);
    }

    /** Brings the call screen forward for a voice-call launch; other intents need nothing here. */
    public void routeCallingIntent(Intent intent) {
        if (intent != null && "action_voice_call".equalsIgnoreCase(intent.getAction())) {
            org.belrito.iris.settings.Preferences.getInstance().showCallScreen();
        }
    }

    /** Hook for screens that filter their side-menu items after loading them. */
    protected void filterMenuItems() {
    }

    /** Called once the layout is set up; from then on the screen counts as mounted. */
    protected void prepareLayout() {
        appState.mounted = true;
    }

    public NetworkHelper getNetworkHelper() {
        return networkHelper;
    }

    /** Redraws the side-menu header. */
    public void refreshHeader() {
        View list = findViewById(R.id.RecyclerView);
        if (list instanceof RecyclerView && ((RecyclerView) list).getAdapter() != null) {
            ((RecyclerView) list).getAdapter().notifyItemChanged(0);
        }
    }

    /** Drops a task posted or queued through this screen. */
    public void removeRefreshCallbacks(Runnable task) {
        mainHandler.removeCallbacks(task);
        synchronized (pendingTasks) {
            pendingTasks.remove(task);
        }
    }

    /** Lets the user choose their own presence state, which is published to the server. */
    public void showPresenceMenu() {
        String[] values = getResources().getStringArray(R.array.core_presence_values);
        new AlertDialog.Builder(this)
                .setTitle(R.string.core_presence_title)
                .setItems(R.array.core_presence_states, (dialog, which) -> {
                    ApiClient.getInstance().setPresence(values[which]);
                    updateSelfPresence();
                })
                .show();
    }

    /** The answer to a location permission request runs the work that waited for it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /** Opens the device's location settings. */
    public void showMenuSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Logger.d(TAG, "No location settings screen on this device");
        }
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    /** A modal alert with one OK button. */
    public void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public AppState getAppState() {
        return appState;
    }

    /** The web-link dialog was closed: the options menu is rebuilt, and the header when asked. */
    public void onWebLinkDismissed(boolean refresh) {
        invalidateOptionsMenu();
        if (refresh) {
            refreshHeader();
        }
    }

    /** Network state of the device. */
    public class NetworkHelper {

        public boolean isOffline() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info == null || !info.isConnected();
        }
    }

    /** Shows dialog fragments, tolerating a saved state. */
    public class DialogManager {

        public void show(DialogFragment fragment, String tag) {
            show(fragment, getSupportFragmentManager(), tag);
        }

        public void show(DialogFragment fragment, FragmentManager fragmentManager, String tag) {
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
    }

    /** Shows screens in the content frame on the back stack. */
    public class Navigator {

        private boolean enabled = true;

        public void showFragment(Fragment fragment, String tag) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.content_frame, fragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
        }

        /** True when a screen is on the back stack. */
        public boolean canPop() {
            return getSupportFragmentManager().getBackStackEntryCount() > 0;
        }

        /** Back navigation on or off; it is off while the landing page is the root. */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** State of the screen within the app. */
    public class AppState {

        private boolean mounted;
        private boolean landingPageChanged;

        /** True once the layout is set up. */
        public boolean isMounted() {
            return mounted;
        }

        public boolean isLandingPageChanged() {
            return landingPageChanged;
        }

        public void setLandingPageChanged(boolean landingPageChanged) {
            this.landingPageChanged = landingPageChanged;
        }
    }
}
