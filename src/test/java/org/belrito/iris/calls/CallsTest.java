/*
 * Drives calls through CallEngine, with the call account served by the local backend. setUp signs
 * alice in, starts HomeScreenActivity, and waits for drawer rows and a current call target. Each
 * test then triggers one call path (deep link, shortcut, drawer row, dial pad or intent) and waits
 * for the placed call, the screen or the server state. waitFor is the shared poll, lastCall reads
 * the most recent call CallEngine recorded, and tearDown hangs up and stops the backend.
 */
package org.belrito.iris.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.LayerDrawable;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallEngine;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.CallSettingsManager;
import org.belrito.iris.managers.CallTargets;
import org.belrito.iris.settings.Preferences;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendStandIn;

/** Calls through the calling-engine stand-in, with the call account at the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private BackendStandIn backend;
    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
        controller = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Both waits keep tests from acting before the activity's asynchronous start has filled
        // the drawer and chosen a call target.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // the start's own call account
        waitFor(() -> CallTargets.getInstance().getCurrentTarget() != null);
    }

    @After
    public void tearDown() {
        // Hangs up any call still in progress so that it does not outlive the test.
        CallEngine.getInstance().hangUp(false);
        backend.stop();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper between checks, then
     * asserts once more so that a timeout fails with "condition not reached"; a condition that
     * throws fails the test at once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.call());
    }

    private static Call lastCall() {
        // Returns the most recently placed call, or null when no call has been placed.
        List<Call> calls = CallEngine.getInstance().getPlacedCalls();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** Picks an item of the context menu now showing (0 voice, 1 video). */
    private static void choose(int index) {
        // performItemClick needs the row view, so the row is built from the list's adapter; the
        // idle then runs the work that follows the click.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that pending fragment transactions are committed before content_frame is
     * looked up.
     */
    private Fragment content() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Fragment fragment) {
        List<String> out = new ArrayList<>();
        collect(fragment.getView(), out);
        return out.toString();
    }

    private static void collect(View view, List<String> out) {
        // Unlike the drawer text collection, this keeps every TextView, hidden or empty ones
        // included.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void deepLinkNumberOffersCallChoiceAndBannerTapHangsUp() throws Exception {
        // The recipient "555 0100" must be dialled with the space removed, as 5550100, and
        // choosing item 0 (voice) must give call type 1.
        Intent link = new Intent().putExtra("launch-type", "number").putExtra("launch-action", "call")
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList("555 0100")));
        activity.routeIntent(link);
        shadowOf(Looper.getMainLooper()).idle();
        choose(0);
        waitFor(() -> lastCall() != null && "5550100".equals(lastCall().getAddress()));
        assertEquals(1, lastCall().getType());
        View banner = activity.findViewById(R.id.call_progress_bar);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("5550100", ((TextView) banner.findViewById(R.id.callProgressText)).getText().toString());
        assertTrue(Preferences.getInstance().isCallScreenShown());
        // an appearance change rebuilds the screen and keeps the call's banner
        PreferenceUtil.putInt("appearance_mode", AppCompatDelegate.MODE_NIGHT_YES);
        // Storing night mode and passing the configuration in again rebuilds the screen, so the
        // banner is looked up afresh rather than reused.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        banner = activity.findViewById(R.id.call_progress_bar);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Tapping the banner must end the call, hide the banner and clear the call-screen flag.
        banner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.STATE_ENDED, lastCall().getState());
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(Preferences.getInstance().isCallScreenShown());
    }

    @Test
    public void callRoomShortcutOffersVideoAndLongPressCallsAtOnce() throws Exception {
        // A tap on the call room shortcut offers the voice or video menu, and item 1 gives call
        // type 2; a long press places a call with type 4097 without any menu.
        View callRoom = activity.findViewById(R.id.callRoomId);
        activity.onClick(callRoom);
        choose(1);
        waitFor(() -> lastCall() != null && "+15550199".equals(lastCall().getAddress()));
        assertEquals(2, lastCall().getType());
        activity.onLongClick(callRoom);
        assertEquals(4097, lastCall().getType());
    }

    @Test
    public void pullCallRowAndShortcutDialThePulledNumber() throws Exception {
        DrawerAdapter drawer = (DrawerAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        // Row 1029 must be present and not first before the shortcut is tapped.
        assertTrue(drawer.getPosition(1029) > 0);
        activity.onClick(activity.findViewById(R.id.shortcut_pull_call_layout));
        waitFor(() -> lastCall() != null && "+15550123".equals(lastCall().getAddress()));
    }

    @Test
    public void pullWithNoCallToPullShowsTheError() throws Exception {
        // Clearing the pullable setting makes the pull fail, and the latest dialog must then show
        // R.string.pull_call_error.
        CallSettingsManager.getInstance().update("pullable", "");
        activity.onClick(activity.findViewById(R.id.shortcut_pull_call_layout));
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && activity.getString(R.string.pull_call_error).equals(message.getText().toString());
        });
    }

    @Test
    public void voicemailScreenBadgeIntentAndNumberFallback() throws Exception {
        // A voicemail count change must turn the toolbar's navigation icon into a LayerDrawable.
        activity.onVoicemailCountChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.menu_tool_bar)).getNavigationIcon() instanceof LayerDrawable);

        // The back-stack count is taken before the intent, so the check below can prove that the
        // intent added exactly one entry.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        controller.newIntent(new Intent("action_voicemail"));
        waitFor(() -> content() instanceof VoicemailFragment);
        // "+15550111 *" is a message from +15550111 that is marked as new.
        assertTrue(text(content()), text(content()).contains("+15550111 *"));
        // acted on once: one back press returns to the list
        assertEquals(entries + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        assertFalse(content() instanceof VoicemailFragment);

        // With voicemail switched off, navigating to row 1025 must place a call to +15550100
        // instead of opening the screen.
        PreferenceUtil.putBoolean(Preferences.KEY_VOICEMAIL_ENABLED, false);
        activity.navigateTo(0, 1025, null, null);
        waitFor(() -> lastCall() != null && "+15550100".equals(lastCall().getAddress()));
    }

    @Test
    public void voipRowSwitchesOutgoingOptionAtServer() throws Exception {
        // replaces the start's own configuration once it has arrived
        waitFor(() -> AppHelper.getConfigDetails() != null);
        ConfigDetailsBean config = new ConfigDetailsBean();
        config.setCallVoipEnabled(true);
        AppHelper.setConfigDetails(config);
        // scheduleMenuUpdate(false) rebuilds the rows from the replaced configuration, which has
        // VoIP enabled, so row 1016 appears.
        activity.scheduleMenuUpdate(false);
        DrawerAdapter drawer = (DrawerAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        waitFor(() -> drawer.findItemById(1016) != null);
        // a settings refresh rebuilds the rows, so the row is looked up afresh each time
        activity.onDrawerItemClick(drawer.getPosition(1016));
        // Each click flips the server's outgoingCallOption between 3 and 1, read back by fetching
        // the call account, and the row's checked state must follow.
        waitFor(() -> ApiClient.getInstance().fetchCallAccount().get("outgoingCallOption").getAsInt() == 3 && drawer.findItemById(1016).isChecked());
        activity.onDrawerItemClick(drawer.getPosition(1016));
        waitFor(() -> ApiClient.getInstance().fetchCallAccount().get("outgoingCallOption").getAsInt() == 1 && !drawer.findItemById(1016).isChecked());
    }

    @Test
    public void callForwardShowsNumberAndDndChangeLabelsRow() throws Exception {
        // Row 1013 opens CallForwardFragment, whose number field must read +15550177.
        activity.navigateTo(0, 1013, null, null);
        waitFor(() -> content() instanceof CallForwardFragment);
        View screen = content().getView();
        assertEquals("+15550177", ((EditText) screen.findViewById(R.id.call_fwd_number)).getText().toString());
        // Tapping the DND control must both relabel row 1013 with dnd_enabled and set dnd to true
        // at the server.
        screen.findViewById(R.id.call_fwd_dnd).performClick();
        DrawerAdapter drawer = (DrawerAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        waitFor(() -> drawer.findItemById(1013).getStatusText() == R.string.dnd_enabled);
        assertTrue(ApiClient.getInstance().fetchCallAccount().get("dnd").getAsBoolean());

        // showCallForwardRing with 201 opens a screen whose rings field reads 3; the wait also
        // covers the view being created after the transaction.
        activity.showCallForwardRing(201, null);
        waitFor(() -> content() != null && content().getView() != null && content().getView().findViewById(R.id.call_fwd_rings) != null);
        assertEquals("3", ((EditText) content().getView().findViewById(R.id.call_fwd_rings)).getText().toString());
    }

    @Test
    public void callHistoryListsServerCalls() throws Exception {
        // Row 1010 opens CallsFragment, whose text must include the server's missed call from
        // +15550111.
        activity.navigateTo(0, 1010, null, null);
        waitFor(() -> content() instanceof CallsFragment && text(content()).contains("missed +15550111"));
    }

    @Test
    public void newCallTransferAndDialPads() throws Exception {
        // showNewCall(2) shows the screen_transfer_call text.
        activity.showNewCall(2);
        waitFor(() -> content() instanceof CallFragment);
        assertTrue(text(content()), text(content()).contains(activity.getString(R.string.screen_transfer_call)));
        // Inside the child DialPadFragment, the first view is the number field and the view after
        // it places the call.
        EditText number = (EditText) ((android.view.ViewGroup) content().getChildFragmentManager()
                .findFragmentByTag(DialPadFragment.TAG).getView()).getChildAt(0);
        number.setText("5550142");
        ((android.view.ViewGroup) number.getParent()).getChildAt(1).performClick();
        waitFor(() -> lastCall() != null && "5550142".equals(lastCall().getAddress()));

        // onShowDialpadTab must add a fragment tagged DialPadDialogFragment.
        activity.onShowDialpadTab();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment").isAdded());

        // After the hang-up, a dial pad opened with AUTO_DIAL false only fills in the seven digits
        // of 5550199; the last call stays 5550142, so no new call was placed.
        CallEngine.getInstance().hangUp(false);
        Bundle preview = new Bundle();
        preview.putString("NUMBER_TO_DIAL", "5550199");
        preview.putBoolean("AUTO_DIAL", false);
        activity.showDialPad(preview, null);
        waitFor(() -> content() instanceof DialPadFragment);
        assertEquals(7, ((DialPadFragment) content()).getInputLength());
        assertEquals("5550142", lastCall().getAddress());
    }

    @Test
    public void missedCallIntentIsHeldUntilResume() throws Exception {
        // A missed call count of 2 is stored; the missed-calls intent must leave it alone while
        // the activity is paused, and only the resume resets it to 0.
        PreferenceUtil.putInt(Preferences.KEY_MISSED_CALL_COUNT, 2);
        controller.pause();
        controller.newIntent(new Intent("action_missed_calls"));
        assertEquals(2, PreferenceUtil.getInt(Preferences.KEY_MISSED_CALL_COUNT, -1));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceUtil.getInt(Preferences.KEY_MISSED_CALL_COUNT, -1));
    }
}
