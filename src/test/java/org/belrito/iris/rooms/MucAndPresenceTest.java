/*
 * Robolectric tests for room invitations and access, presence, and the drawer header, built on the
 * start, launch, waitFor and closeAll helpers of RoomsTest. push imitates a server push by sending
 * a local broadcast carrying a type and data bundle. The tests then answer the resulting alert
 * dialogs and check RoomManager and ApiClient state. Other tests open a chat to check the presence
 * subtitle, publish a presence state through the menu while a PresenceRegistry listener records
 * changes, and open the user's profile from the drawer header.
 */
package org.belrito.iris.rooms;

import static org.belrito.iris.rooms.RoomsTest.start;
import static org.belrito.iris.rooms.RoomsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.presence.PresenceRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

/** MUC invitations and access dialogs, presence and the drawer header. */
@RunWith(RobolectricTestRunner.class)
public class MucAndPresenceTest {

    static final String TEAM = "team@conference.iris.test";

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start();
        // Leaving the team room first keeps a room still active from an earlier test from
        // satisfying the isRoomActive waits below.
        RoomManager.getInstance().leaveRoom(TEAM, false);
    }

    @After
    public void stopBackend() {
        RoomsTest.closeAll();
        backend.stop();
    }

    /**
     * The push is a Bundle holding type and data, sent as the message extra of an intent whose
     * action is the gcm_broadcast_event_name string. sendBroadcastSync runs the registered
     * receivers before returning, so any dialog they show already exists afterwards.
     */
    private static void push(HomeScreenActivity activity, String type, Bundle data) {
        Bundle message = new Bundle();
        message.putString("type", type);
        message.putBundle("data", data);
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(
                new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
    }

    /**
     * Waits for the latest alert dialog whose message contains the text. String.valueOf turns a
     * null message into text, so the check does not throw while no message is set.
     */
    private static AlertDialog latestDialogWith(String text) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void mucInvitePushOffersPendingInvitationAndJoinJoinsTheRoom() throws Exception {
        HomeScreenActivity activity = start("bob@iris.test");
        // A MucInvite push with no data shows a dialog naming the team room. Its positive button
        // joins the room, after which bob is a participant and no invites remain.
        push(activity, "MucInvite", null);
        latestDialogWith(TEAM).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> RoomManager.getInstance().isRoomActive(TEAM));
        assertTrue(ApiClient.getInstance().getParticipants(TEAM).contains("bob@iris.test"));
        assertTrue(ApiClient.getInstance().getInvites().isEmpty());
    }

    @Test
    public void accessAndRejectPushesAndInviteIntents() throws Exception {
        ActivityController<HomeScreenActivity> controller = RoomsTest.launch("bob@iris.test");
        HomeScreenActivity activity = controller.get();
        // a reject-invitation intent handed on is handled on resume: declined at the server
        activity.setGuestIntent(new Intent().putExtra("mucRejectGcJoinInviteNotification", TEAM));
        // Pausing and resuming runs the resume-time handling of the guest intent.
        controller.pause().resume();
        waitFor(() -> ApiClient.getInstance().getInvites().isEmpty());

        // The rejected push shows its dialog synchronously, so it is read without waiting.
        push(activity, "MUC_JOIN_REJECTED", null);
        assertEquals(activity.getString(R.string.managers_muc_access_rejected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Bundle granted = new Bundle();
        granted.putString("roomJid", TEAM);
        // An accepted push carries the room JID as roomJid, and the positive button of the offered
        // dialog joins the room.
        push(activity, "MUC_JOIN_ACCEPTED", granted);
        latestDialogWith(TEAM).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> RoomManager.getInstance().isRoomActive(TEAM));
    }

    @Test
    public void chatSubtitleShowsOtherPartysPresenceFromServer() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        MessageBean m = new MessageBean();
        m.setMsgId("chat-1");
        m.setType("chat");
        m.setWindowId("bob@iris.test");
        m.setFrom("bob@iris.test");
        m.setTo("alice@iris.test");
        m.setContactId("bob");
        m.setBody("Hi");
        // A chat message from bob opens his conversation. The extra 210 ms of looper time lets
        // delayed work run before the subtitle is polled for the away text.
        activity.showMessage(m, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(210));
        TextView subtitle = activity.findViewById(R.id.toolbar_subtitle);
        waitFor(() -> activity.getString(R.string.managers_presence_away).contentEquals(subtitle.getText()));
        assertEquals(View.VISIBLE, subtitle.getVisibility());
    }

    @Test
    public void presenceMenuPublishesStateAndListenersHearTheChange() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        List<String> heard = new ArrayList<>();
        com.cisco.uc.PresenceManager.PresenceNotification listener = p -> heard.add(p.getUser() + " " + p.getShow());
        PresenceRegistry.getInstance().register(listener);
        activity.navigateTo(0, 1031, null, null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> heard.contains("alice@iris.test busy"));
        // A further presence fetch while the listener is still registered must not report busy a
        // second time.
        ApiClient.getInstance().getPresence(null);
        PresenceRegistry.getInstance().unregister(listener);
        // the same state again is no change
        assertEquals(1, heard.stream().filter("alice@iris.test busy"::equals).count());
    }

    @Test
    public void drawerHeaderShowsNameAndOpensOwnProfile() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        ((DrawerLayout) activity.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out the drawer's list makes it create its header row, which the
        // poll then reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        // the start's own profile fetch names the user
        waitFor(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0).findViewById(R.id.drawer_name)).length() > 0);
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.drawer_name)).getText().toString();
        assertTrue(name, name.contains("Alice") && name.contains("Archer"));

        // Clicking the header opens UserProfileFragment in the content frame.
        list.getChildAt(0).findViewById(R.id.slider_header).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UserProfileFragment);
    }
}
