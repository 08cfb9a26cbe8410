/*
 * Exercises settings-related behaviour of the signed-in home screen activity. Results are checked
 * through preferences, the fragment manager, Robolectric shadows of system services, and analytics
 * events in the log. Sign-in happens before each test, but the activity is built only when a test
 * calls start, so a test can first seed preferences or install a widget. start waits until login
 * set-up has written log_level, and all polling reuses CallSettingsTest.await.
 */
package org.belrito.iris.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.AppearanceFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private BackendStandIn backend;
    /**
     * Kept so a test can deliver a new intent to the running activity through newIntent.
     */
    private ActivityController<HomeScreenActivity> controller;

    @Before
    public void signIn() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
    }

    @After
    public void stop() {
        backend.stop();
        // The default night mode is process-wide static state in AppCompatDelegate, so it is reset
        // after each test to keep an appearance change from reaching later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Builds and sets up the activity only when called, so preferences written before the call are
     * seen at start-up.
     */
    private HomeScreenActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // login set-up done: it ends by applying the logging level
        CallSettingsTest.await(() -> PreferenceUtil.getInt("log_level", -1) != -1);
        return controller.get();
    }

    @Test
    public void appearanceChoiceIsStoredAndApplied() throws Exception {
        HomeScreenActivity activity = start();
        // Opens drawer item 1015, then idles once so the fragment transaction is committed.
        activity.navigateTo(-1, 1015, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup settings = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Child 1 of the screen in the content frame opens the appearance choices, whose fragment
        // is then looked up by its tag.
        settings.getChildAt(1).performClick();
        CallSettingsTest.await(() -> activity.getSupportFragmentManager().findFragmentByTag(AppearanceFragment.TAG) != null);
        ViewGroup choices = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag(AppearanceFragment.TAG).getView();
        // Choice 1 is expected to select dark mode. The three checks below show that one click
        // stores the mode, applies it globally and sets the dark-mode flag.
        choices.getChildAt(1).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, PreferenceUtil.getInt("appearance_mode", -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(PreferenceUtil.getBoolean("key_dark_mode", false));
    }

    @Test
    public void widgetSettingsIntentOpensContactsAndIsTracked() throws Exception {
        HomeScreenActivity activity = start();
        // Clears earlier log lines so the analytics check below sees only events caused by this
        // intent.
        ShadowLog.clear();
        // newIntent delivers the intent to the already running activity through onNewIntent rather
        // than starting a new one.
        controller.newIntent(new Intent("widget_settings"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContactsFragment);
        // Analytics events are read from log lines under the Analytics tag, and only the message
        // prefix is matched.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(l -> l.msg.startsWith("Event: Settings - Widget")));
    }

    @Test
    public void aboutOpensAsADialogWithoutABackStackEntry() throws Exception {
        HomeScreenActivity activity = start();
        // The back-stack size is taken before opening drawer item 1019 so the test can show it
        // stays unchanged.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        activity.navigateTo(-1, 1019, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Found by its tag rather than in the content frame.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG) instanceof AboutFragment);
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void resumeUpdatesTheWidgetAndTheCallControlNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The widget is created before start so that the activity's resume finds an installed
        // instance to update.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(CallFeatureWidgetProvider.class, R.layout.widget_call_features);
        // The widget feature flag and a Call From number are seeded before start; the notification
        // text below reflects that number.
        PreferenceUtil.putBoolean("feature_xsi_widget", true);
        PreferenceUtil.putString("call_from_number", "+15550100");
        start();
        shadowOf(Looper.getMainLooper()).idle();
        // getViewFor returns the widget's inflated view, here a TextView whose text is the sign-in
        // state.
        assertEquals("Signed in", ((TextView) widgets.getViewFor(id)).getText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification and reads its main text from the extras key
        // android.text.
        assertEquals("Signed in, Call From active", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence("android.text").toString());
    }

    @Test
    public void backgroundRestrictionClipboardAndLogLevelAfterLogin() throws Exception {
        // Stored under logging_level before start; login set-up copies it to log_level, which
        // start waits for.
        PreferenceUtil.putInt("logging_level", Log.WARN);
        HomeScreenActivity activity = start();
        // after login the session's logging level is applied
        assertEquals(Log.WARN, PreferenceUtil.getInt("log_level", -1));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The status is set on the shadow first so that the app, reacting to the broadcast, reads
        // it as enabled.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        activity.sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.managers_background_restricted), ShadowToast.getTextOfLatestToast());

        // Copying is expected to confirm with a toast, which is checked once the looper has run.
        AppHelper.copyToClipboard(activity, "+15550100");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.content_copied), ShadowToast.getTextOfLatestToast());
    }
}
