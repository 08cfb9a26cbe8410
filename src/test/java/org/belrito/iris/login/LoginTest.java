/*
 * Drives sign-in and sign-out through LoginActivity and HomeScreenActivity under Robolectric, with
 * a backend started for each test. Covered are the login form, fast login from a stored login,
 * sign-out from the drawer, broadcasts and intents, the password and token expiry prompts, root
 * detection, and launch extras that open a message, call a device contact or ask for the own
 * number. launch() waits until the activity either finishes or the session has a profile, so tests
 * that expect a sign-out and tests that expect a running home screen can share it. Most tests
 * store a login with TestBackend.signIn first; the others start with nothing stored or save a
 * session directly.
 */
package org.belrito.iris.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallEngine;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.session.SignOutManager;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.contacts.ContactsTest;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.CallTargets;
import org.belrito.iris.managers.Session;
import org.belrito.iris.settings.Preferences;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.BackendStandIn;

/** Login, fast login, sign-out, the expiry checks and the launch intents, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, idling the main looper after each sleep;
     * the final assert checks the condition once more.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.call());
    }

    private static ActivityController<HomeScreenActivity> launch(Intent intent) throws Exception {
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        // A finishing activity covers the launches that send the user to the login screen, so this
        // wait succeeds for both outcomes.
        waitFor(() -> controller.get().isFinishing() || Session.getInstance().getUserProfile() != null);
        return controller;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The activity opened the login screen, finished, and the stored login is gone. */
    private static void assertSignedOut(HomeScreenActivity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be checked only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(AppHelper.hasStoredCredentials());
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Assumes the latest dialog has a TextView with android.R.id.message, as alert dialogs do.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstLaunchWithNothingStoredOpensLoginScreen() throws Exception {
        HomeScreenActivity activity = launch(launcher()).get();
        assertSignedOut(activity);
    }

    @Test
    public void loginScreenRefusesEmptyFieldsThenSignsInAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, the click must set the error text and start nothing.
        login.findViewById(R.id.login_sign_in).performClick();
        assertEquals(login.getString(R.string.login_fields_required),
                ((TextView) login.findViewById(R.id.login_error)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.login_user_name)).setText("alice@iris.test");
        ((EditText) login.findViewById(R.id.login_password)).setText("alice-secret");
        login.findViewById(R.id.login_sign_in).performClick();
        // The screen finishes only after the server accepts the login. The intent it starts
        // carries the extras checked below.
        waitFor(login::isFinishing);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasExtra("launch_login"));
        assertTrue(AppHelper.hasStoredCredentials());

        // no own number yet: auto-config asks for it, and the call account comes from the server
        assertEquals("auto_config_bwks_number", home.getStringExtra("launch_bwks"));
        // Cleared so the wait below can pass only once the home screen sets the target from the
        // server's call account.
        CallTargets.getInstance().setCurrentTarget(null);
        HomeScreenActivity activity = launch(home).get();
        waitFor(() -> CallTargets.getInstance().getCurrentTarget() != null);
        assertEquals("+15550199", CallTargets.getInstance().getCurrentTarget().getNumber());
        // The voicemail count of 2 and the number come from the server; PhoneNumberFragment must
        // appear because no own number is stored.
        assertEquals(2, PreferenceUtil.getInt(Preferences.KEY_VOICEMAIL_COUNT, 0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment"));
    }

    @Test
    public void downloadedConfigurationAsksForTheOwnNumberWhenItEnablesThePrompt() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = launch(launcher()).get();
        // The configuration arrives asynchronously. The test turns the phone number flag on in the
        // stored copy and calls onConfigDownloaded directly, which must open PhoneNumberFragment.
        waitFor(() -> AppHelper.getConfigDetails() != null);
        AppHelper.getConfigDetails().setPhoneNumberEnabled(true);
        activity.onConfigDownloaded();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment"));
    }

    @Test
    public void msgIdOpensItsMessageAtAColdStartAndInTheRunningApp() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        MessageBean message = new MessageBean();
        message.setMsgId("c1");
        message.setFrom("bob@iris.test");
        message.setTo("alice@iris.test");
        message.setType("chat");
        // Saved first so that msgId "c1" resolves to a stored message at launch.
        IrisApp.getInstance().getDatabase().saveMessage(message);
        ActivityController<HomeScreenActivity> controller = launch(launcher().putExtra("msgId", "c1"));
        FragmentManager fm = controller.get().getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("MainFragment") != null);
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so MainFragment itself is popped.
        // The next wait can then pass only if newIntent opens the message again.
        fm.popBackStackImmediate("MainFragment", 1);
        controller.newIntent(new Intent().putExtra("msgId", "c1"));
        waitFor(() -> fm.findFragmentByTag("MainFragment") != null);
    }

    @Test
    public void contactDeepLinkAtAColdStartCallsTheDeviceContactsNumber() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Reuses ContactsTest's provider and its static ROWS, cleared first because other test
        // classes also write rows into it.
        ContactsTest.DeviceContacts.ROWS.clear();
        ContactsTest.DeviceContacts.ROWS.add(new Object[]{"8", "Zoe Young", "555-0108", ContactsContract.CommonDataKinds.Phone.TYPE_HOME});
        Robolectric.setupContentProvider(ContactsTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        TestBackend.signIn("alice@iris.test", "alice-secret");
        // Counting first lets the wait detect a new call however many were placed before.
        int before = CallEngine.getInstance().getPlacedCalls().size();
        launch(launcher().putExtra("launch-type", "contact")
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("555-0108"))));
        waitFor(() -> CallEngine.getInstance().getPlacedCalls().size() > before);
        List<Call> calls = CallEngine.getInstance().getPlacedCalls();
        // Non-digits are stripped, so "555-0108" compares as "5550108" whatever format the dialed
        // address has.
        assertEquals("5550108", calls.get(calls.size() - 1).getAddress().replaceAll("\\D", ""));
        // the progress shown for the contact lookup is gone
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // Hangs up so the call does not carry into the next test.
        CallEngine.getInstance().hangUp(false);
    }

    @Test
    public void fastLoginWithStoredLoginSignsInAndLoadsProfile() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = launch(launcher()).get();
        assertFalse(activity.isFinishing());
        assertEquals("Alice", Session.getInstance().getUserProfile().getFirstName());
    }

    @Test
    public void refusedFastLoginSignsOutUnlessStatusIs101() throws Exception {
        // The backend does not accept this token, so the fast login at launch is refused and must
        // sign out.
        IrisApp.getInstance().getAppModel().saveSession("alice@iris.test", "forged-token", "alice@iris.test");
        HomeScreenActivity activity = launch(launcher()).get();
        assertSignedOut(activity);

        IrisApp.getInstance().getAppModel().saveSession("alice@iris.test", "forged-token", "alice@iris.test");
        // With LOGIN_STATUS 101 the same refusal must leave the stored login in place.
        PreferenceUtil.putInt("LOGIN_STATUS", 101);
        activity.onFastLoginFailed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHelper.hasStoredCredentials());
    }

    @Test
    public void drawerSignOutAsksThenSignsOut() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = launch(launcher()).get();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // The drawer position is looked up by item id 1021 through the adapter. The confirmation
        // dialog's positive button then signs out with reason 1.
        activity.onDrawerItemClick(((DrawerAdapter) list.getAdapter()).getPosition(1021));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedOut(activity);
        assertEquals(1, SignOutManager.getInstance().getReason());
    }

    @Test
    public void accountDisabledBroadcastSignsOutWithReasonTwo() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = launch(launcher()).get();
        // This local broadcast must sign out with reason 2, unlike the drawer's reason 1.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedOut(activity);
        assertEquals(2, SignOutManager.getInstance().getReason());
    }

    @Test
    public void logoutIntentToTheRunningScreenSignsOutAndFinishes() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        ActivityController<HomeScreenActivity> controller = launch(launcher());
        // The logout action reaches the running activity through onNewIntent rather than a new
        // launch.
        controller.newIntent(new Intent("action_logout"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedOut(controller.get());
    }

    @Test
    public void errorBroadcastSignsOutOnlyOnOk() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = launch(launcher()).get();
        // The action string comes from the ucaas_error resource, and the dialog shows the
        // error_message extra. Only the positive button signs out, and it must also store
        // autoLogin as false, since the getter's default here is true.
        Intent error = new Intent(activity.getString(R.string.ucaas_error)).putExtra("error_message", "Account locked");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Account locked", latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedOut(activity);
        assertFalse(PreferenceUtil.getBoolean("autoLogin", true));
    }

    @Test
    public void passwordExpiryWarnsOncePerDayInsideTheWindowAndOpensUpdateWhenExpired() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = launch(launcher()).get();
        UserProfileData profile = Session.getInstance().getUserProfile();

        // "5" days left shows a warning mentioning 5. A second call on the same day must show no
        // new dialog, so the latest dialog stays the same object.
        profile.setPasswordExpiresDays("5");
        activity.onFastLoginSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(latestDialogMessage().contains("5"));

        activity.onFastLoginSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(warning, ShadowDialog.getLatestDialog());

        // "0" days left opens UpdatePasswordFragment instead of a warning.
        profile.setPasswordExpiresDays("0");
        activity.onFastLoginSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UpdatePasswordFragment"));
    }

    /** How many sign-in expiry warnings were shown, for each number of days left (0 to 3). */
    private static String tokenWarnings(HomeScreenActivity activity) {
        // Digit i counts the shown dialogs whose message equals token_expiry_message for i days;
        // "0101" means one warning for 1 day and one for 3 days. getShownDialogs keeps every
        // dialog shown during the test, so the counts add up across resumes.
        StringBuilder counts = new StringBuilder();
        for (int days = 0; days <= 3; days++) {
            String message = activity.getString(R.string.token_expiry_message, days);
            counts.append(ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d.findViewById(android.R.id.message) != null
                            && message.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString()))
                    .count());
        }
        return counts.toString();
    }

    @Test
    public void tokenExpiryWarnsByDaysLeftOnlyWithinFourDays() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        // Expiry times are in seconds since the epoch. 80 hours is 3 days and 8 hours, counted as
        // 3 days, which gives "0001".
        long now = System.currentTimeMillis() / 1000;
        PreferenceUtil.putLong("token_expiry_time", now + TimeUnit.HOURS.toSeconds(80));
        ActivityController<HomeScreenActivity> controller = launch(launcher());
        assertEquals("0001", tokenWarnings(controller.get()));

        // 100 hours counts as 4 days, outside the window. Resuming runs the check again but adds
        // no warning, so the string stays "0001".
        PreferenceUtil.putLong("token_expiry_time", now + TimeUnit.HOURS.toSeconds(100));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0001", tokenWarnings(controller.get()));

        // 30 hours counts as 1 day, which adds one warning in the second digit and gives "0101".
        PreferenceUtil.putLong("token_expiry_time", now + TimeUnit.HOURS.toSeconds(30));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0101", tokenWarnings(controller.get()));
    }

    @Test
    public void updatePasswordFromTheDrawerChangesItAtTheServer() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = launch(launcher()).get();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Drawer item 1017 opens UpdatePasswordFragment. The fragment must be removed once the
        // server accepts the new password.
        activity.onDrawerItemClick(((DrawerAdapter) list.getAdapter()).getPosition(1017));
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("UpdatePasswordFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.update_password_field)).setText("new-secret");
        dialog.getDialog().findViewById(R.id.update_password_submit).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("UpdatePasswordFragment") == null);
    }

    @Test
    public void rootedDeviceIsRefused() throws Exception {
        // "test-keys" in Build.TAGS makes the device count as rooted. The activity finishes during
        // setup with a toast, so no wait is needed.
        ShadowBuild.setTags("test-keys");
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, launcher()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.application_not_compatible_with_rooted_devices), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithPhoneNumberRequestAsksForTheNumberAndStoresIt() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        // These extras must open PhoneNumberFragment, whose positive button (android.R.id.button1)
        // stores the entered number in both CallSettings and the preferences.
        HomeScreenActivity activity = launch(launcher().putExtra("launch_login", true).putExtra("launch_bwks", "phone_number")).get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment screen = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment");
        ((EditText) screen.getDialog().findViewById(android.R.id.edit)).setText("5550100");
        screen.getDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("5550100", CallSettings.getInstance().getOwnPhoneNumber());
        assertEquals("5550100", PreferenceUtil.getPhoneNumber(null));
    }

    @Test
    public void networkBackWithStatus101DoesTheFastLogin() throws Exception {
        TestBackend.signIn("alice@iris.test", "alice-secret");
        HomeScreenActivity activity = launch(launcher()).get();
        // The profile is cleared and the status set to 101, so the wait passes only if the
        // connectivity broadcast, sent globally rather than locally, triggers a fast login that
        // loads the profile again.
        Session.getInstance().setUserProfile(null);
        PreferenceUtil.putInt("LOGIN_STATUS", 101);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> Session.getInstance().getUserProfile() != null);
    }
}
