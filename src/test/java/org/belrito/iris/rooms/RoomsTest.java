/*
 * Robolectric tests that drive HomeScreenActivity against a test backend, signed in as alice or
 * bob, covering alice's conference room and related screens. They check joining and leaving the
 * room from the drawer button and from the chat's join bar and menu, the room-info fetch with its
 * token retry, copying or mailing invitations, and call participant screens. Every test starts the
 * backend and leaves alice's room first, because RoomManager and the other getInstance() objects
 * are shared between tests. After each test, all activities that launch() opened are destroyed
 * before the backend stops. waitFor keeps idling the main looper until a condition holds, because
 * backend replies are posted back to that looper.
 */
package org.belrito.iris.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallEngine;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.model.XsiUser;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.fragments.ChatFragment2;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.belrito.iris.managers.BackgroundTaskManager;
import org.belrito.iris.managers.CallTargets;
import org.belrito.iris.managers.DataStore;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.managers.RoomInfoManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.settings.Preferences;
import org.belrito.iris.util.PreferenceUtil;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.belrito.iris.managers.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendStandIn;

/** Rooms: join and leave from the drawer, room buttons, room info, participants. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    /**
     * Room id of alice's own room. It is the window id of roomMessage() and the key for every
     * RoomManager and participant lookup in these tests.
     */
    static final String ALICE_ROOM = "alice-room@conference.iris.test";

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start();
        // Leaves the room before any activity exists, so that a join left over from an earlier
        // test can't make isRoomActive true at the start of this one.
        RoomManager.getInstance().leaveRoom(ALICE_ROOM, false);
    }

    @After
    public void stopBackend() {
        // Tears the activities down while the backend is still running, and only then stops it.
        closeAll();
        backend.stop();
    }

    /**
     * Static because launch() and closeAll() are static. Holds every controller of the current
     * test until closeAll empties it.
     */
    private static final List<ActivityController<HomeScreenActivity>> launched = new ArrayList<>();

    /** Closes the screens of a test, so their chat windows stop observing the shared stores. */
    static void closeAll() {
        for (ActivityController<HomeScreenActivity> controller : launched) {
            // Walks each activity through pause, stop and destroy in lifecycle order, so its
            // fragments stop observing the shared stores.
            controller.pause().stop().destroy();
        }
        // Emptied so the next test does not try to destroy activities that are already destroyed.
        launched.clear();
    }

    /**
     * Checks the condition up to 200 times, sleeping 25 ms and idling the main looper between
     * checks, which is about 5 s in all. The final assertTrue makes a timeout fail with "condition
     * not reached" instead of returning silently.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.call());
    }

    /** Signs the user in, launches the home screen and waits for the fast login. */
    static HomeScreenActivity start(String user) throws Exception {
        return launch(user).get();
    }

    static ActivityController<HomeScreenActivity> launch(String user) throws Exception {
        // Clears the previous user so that the wait below can only pass once this sign-in has set
        // a new one.
        Session.getInstance().setXsiUser(null);
        // The password is chosen by prefix: any user starting with "alice" gets alice's password,
        // and every other user gets bob's.
        TestBackend.signIn(user, user.startsWith("alice") ? "alice-secret" : "bob-secret");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class, launch).setup();
        // Registered before the wait, so closeAll still destroys this activity if the wait fails.
        launched.add(controller);
        // Needs both conditions: a signed-in user in the session, and at least one row in the
        // drawer's RecyclerView.
        waitFor(() -> Session.getInstance().getXsiUser() != null
                && ((RecyclerView) controller.get().findViewById(R.id.RecyclerView)).getAdapter().getItemCount() > 0);
        return controller;
    }

    static void joinOwnRoom(HomeScreenActivity activity) throws Exception {
        // Joins through RoomManager directly, without going through the UI. Nothing happens until
        // subscribe() starts the request, and the wait below covers the time the reply takes.
        RoomManager.getInstance().joinRoom(activity, "alice@iris.test", ALICE_ROOM, null).subscribe();
        waitFor(() -> RoomManager.getInstance().isRoomActive(ALICE_ROOM));
    }

    /** A message of the user's own room (alice's), from bob. */
    static MessageBean roomMessage() {
        // A groupchat message whose window id is alice's room, sent from and to alice, with bob as
        // participant. Tests identify it by msgId "room-1".
        MessageBean m = new MessageBean();
        m.setMsgId("room-1");
        m.setType("groupchat");
        m.setWindowId(ALICE_ROOM);
        m.setFrom("alice@iris.test");
        m.setTo("alice@iris.test");
        m.setContactId("alice");
        m.setParticipant("bob@iris.test");
        m.setBody("Welcome");
        return m;
    }

    @Test
    public void drawerJoinRoomOpensOwnRoomToJoinAndLeavesActiveRoom() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        // Saved before the click, and the assert on "room-1" below shows that the drawer button
        // opens the chat on this stored message.
        IrisApp.getInstance().getDatabase().saveMessage(roomMessage());

        activity.findViewById(R.id.joinRoomId).performClick();
        // Runs the fragment transaction posted by the click, so that content_frame holds the
        // MainFragment.
        shadowOf(Looper.getMainLooper()).idle();
        MainFragment chat = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("room-1", chat.getCurrentMessage().getMsgId());
        assertEquals("join", chat.getArguments().getString("actionString"));

        // the chat sets up its views (and its auto-join) 210 ms after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(210));
        waitFor(() -> RoomManager.getInstance().isRoomActive(ALICE_ROOM));
        assertTrue(ApiClient.getInstance().getParticipants(ALICE_ROOM).contains("alice@iris.test"));
        // A second click on the same button leaves the room. The room is inactive as soon as the
        // click returns, but the backend's participant list changes later, which is why that check
        // waits.
        activity.findViewById(R.id.joinRoomId).performClick();
        assertFalse(RoomManager.getInstance().isRoomActive(ALICE_ROOM));
        waitFor(() -> !ApiClient.getInstance().getParticipants(ALICE_ROOM).contains("alice@iris.test"));
    }

    @Test
    public void ownRoomChatJoinBarMenuSharesShowsParticipantsAndLeaves() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        activity.showMessage(roomMessage(), false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The plain idle runs the transactions, and the extra 210 ms lets the chat finish setting
        // up its views before its join button is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(210));
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The chat is a child fragment of MainFragment, found under the tag "ChatFragment2".
        ChatFragment2 chat = (ChatFragment2) main.getChildFragmentManager().findFragmentByTag("ChatFragment2");
        chat.getView().findViewById(R.id.joinRoomButton).performClick();
        waitFor(() -> RoomManager.getInstance().isRoomActive(ALICE_ROOM));

        // Menu handlers are called directly with a RoboMenuItem that carries only the id, so no
        // menu has to be inflated or shown.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy_guest_join_link));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://meet.iris.test/guest/alice-room", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy_my_room_invitation));
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("guest/alice-room"));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_participants));
        shadowOf(Looper.getMainLooper()).idle();
        // The participants screen is added under ParticipantsFragment.TAG as a child of the chat,
        // and the room it shows is passed in its "roomId" argument.
        ParticipantsFragment participants = (ParticipantsFragment) chat.getChildFragmentManager().findFragmentByTag(ParticipantsFragment.TAG);
        assertEquals(ALICE_ROOM, participants.getArguments().getString("roomId"));

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_leave_room));
        assertFalse(RoomManager.getInstance().isRoomActive(ALICE_ROOM));
        // Same split as in the drawer test: the room is inactive at once, while the backend's
        // participant list catches up later.
        waitFor(() -> !ApiClient.getInstance().getParticipants(ALICE_ROOM).contains("alice@iris.test"));
    }

    @Test
    public void drawerJoinRoomOpensUrlOfExternalRoom() throws Exception {
        HomeScreenActivity activity = start("bob@iris.test");
        activity.findViewById(R.id.joinRoomId).performClick();
        // For bob, the join button opens a chat in no fragment. It starts an activity for his
        // room's URL, which the shadow application records.
        Intent opened = shadowOf(IrisApp.getInstance()).getNextStartedActivity();
        assertEquals("https://meet.iris.test/bob", opened.getDataString());
    }

    @Test
    public void roomButtonsFollowPresenceAndRoomState() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        TextView callRoom = activity.findViewById(R.id.callRoomId);
        TextView joinRoom = activity.findViewById(R.id.joinRoomId);
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        // Passing false opens the drawer without animation, so the buttons can be read straight
        // away.
        drawer.openDrawer(GravityCompat.START, false);
        // Waits until the active account's presence state reads 1 before the buttons are checked.
        waitFor(() -> PresenceManager.getInstance().getPresenceState(DataStore.getInstance().getActiveAccount()) == 1);
        assertEquals(View.VISIBLE, callRoom.getVisibility());
        assertEquals("Join room", joinRoom.getText().toString());

        joinOwnRoom(activity);
        // The drawer is closed and reopened, then the looper is idled, before the label is read
        // again after the join.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Leave room", joinRoom.getText().toString());

        // in a meeting only joining is offered
        ApiClient.getInstance().setPresence("meeting");
        // Setting the "meeting" presence moves the state to 2. The wait keeps the drawer from
        // being reopened before that change arrives.
        waitFor(() -> PresenceManager.getInstance().getPresenceState(DataStore.getInstance().getActiveAccount()) == 2);
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, callRoom.getVisibility());
        assertEquals("Join room", joinRoom.getText().toString());
    }

    @Test
    public void roomInfoFetchRetriesOnceAfterTokenRefreshAndToastsErrors() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        // bob has no server session yet: the first fetch is refused, the retry after the login succeeds
        TestBackend.signIn("bob@iris.test", "bob-secret");
        ContactInfo bob = new ContactInfo();
        bob.setUserId("bob");
        bob.setImpId("bob@iris.test");
        ApiClient.getInstance().fetchRoomInfo(bob, activity.createTokenRetryObserver(true, bob));
        waitFor(() -> "https://meet.iris.test/bob".equals(RoomInfoManager.getInstance().getRoomUrl("bob", null)));
        assertEquals(2, RoomInfoManager.getInstance().getJoinMode("bob@iris.test"));

        // A contact with only a user id, "nobody". Its fetch ends in the room_info_not_available
        // toast rather than in stored room info.
        ContactInfo nobody = new ContactInfo();
        nobody.setUserId("nobody");
        ApiClient.getInstance().fetchRoomInfo(nobody, activity.createTokenRetryObserver(true, nobody));
        // The error arrives asynchronously, so the test waits for any toast and then compares its
        // text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.room_info_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatWithOtherUserShowsTheirRoomAndJoinOpensIt() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        MessageBean m = new MessageBean();
        m.setType("chat");
        m.setFrom("bob@iris.test");
        m.setTo("alice@iris.test");
        m.setWindowId("bob@iris.test");
        m.setContactId("bob@iris.test");
        // A one-to-one chat whose window and contact are bob.
        activity.openMessage(m);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.content_tool_bar)).getMenu();
        // Waits until the toolbar menu holds a visible action_new_broadcast item, because the menu
        // fills in after the chat opens.
        waitFor(() -> menu.findItem(R.id.action_new_broadcast) != null && menu.findItem(R.id.action_new_broadcast).isVisible());
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Selecting that item in the chat starts an activity for bob's room URL, not an activity
        // for alice's room.
        main.getChildFragmentManager().findFragmentByTag("ChatFragment2").onOptionsItemSelected(menu.findItem(R.id.action_new_broadcast));
        assertEquals("https://meet.iris.test/bob", shadowOf(IrisApp.getInstance()).getNextStartedActivity().getDataString());
    }

    @Test
    public void meetingInviteMenuSendsOrCopiesMyRoomInvitation() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        activity.onMenuItemClick(new RoboMenuItem(R.id.copyGuestJoinLink));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://meet.iris.test/guest/alice-room", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.onMenuItemClick(new RoboMenuItem(R.id.emailMyRoomInvitation));
        Intent email = shadowOf(IrisApp.getInstance()).getNextStartedActivity();
        // The mail content sits in an intent nested under EXTRA_INTENT of the intent that was
        // started.
        Intent mail = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("guest/alice-room"));

        // no guest link: nothing to send
        CallController.getInstance().getUCConfiguration().setGuestJoinLink("");
        // With the empty guest link, copying the invitation shows the unable_to_process toast and
        // does not fill the clipboard.
        activity.onMenuItemClick(new RoboMenuItem(R.id.copyMyRoomInvitation));
        assertEquals(activity.getString(R.string.unable_to_process), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callContactsShowRoomParticipantsOrConferenceList() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        // Bob's room message goes into MessageStore. Bob is the participant the participants
        // screen is later expected to list.
        MessageStore.getInstance().saveMessage(roomMessage());
        // a call to the own room from the drawer's room button, once the call settings are loaded
        BackgroundTaskManager.getInstance().reloadSettings();
        waitFor(() -> CallTargets.getInstance().getCurrentTarget() != null);
        // A long click on the drawer's call-room button starts the call. Its active call is then
        // handed to handleCallContacts, which is expected to show the room's ParticipantsFragment
        // in content_frame.
        activity.onLongClick(activity.findViewById(R.id.callRoomId));
        activity.handleCallContacts(CallEngine.getInstance().getActiveCall());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ParticipantsFragment);
        ParticipantsFragment participants = (ParticipantsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(ALICE_ROOM, participants.getArguments().getString("roomId"));
        // The participants view is read as a TextView, and the test waits until bob's address
        // appears in it.
        waitFor(() -> ((TextView) participants.getView()).getText().toString().contains("bob@iris.test"));

        // With an empty room call title, a call that has one remote contact opens
        // ConferenceParticipantsFragment instead of the room participants.
        PreferenceUtil.putString(Preferences.KEY_ROOM_CALL_TITLE, "");
        Call conference = new Call("+15550100", 1);
        conference.getRemoteContactInfosList().add(new XsiUser());
        activity.handleCallContacts(conference);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConferenceParticipantsFragment);
    }

    @Test
    public void roomTitleAndRecentRoom() throws Exception {
        HomeScreenActivity activity = start("alice@iris.test");
        joinOwnRoom(activity);
        // Right after the join, alice's room is recorded as the pending room.
        assertEquals(ALICE_ROOM, RoomManager.getInstance().getPendingRoom());
        // The landing page preference stores the ordinal of RECENT_CALLS.
        PreferenceUtil.putInt("landing_page", DeploymentModel.TargetType.RECENT_CALLS.ordinal());
        activity.showMessage(roomMessage(), false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the joined room is open already: it is no longer pending
        activity.launchRecentRoom();
        // The pending room is cleared once launchRecentRoom finds the room's chat already open.
        assertEquals(null, RoomManager.getInstance().getPendingRoom());
    }
}
