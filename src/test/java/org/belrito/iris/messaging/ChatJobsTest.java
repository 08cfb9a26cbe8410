/*
 * Robolectric tests that drive HomeScreenActivity and its chat fragments against a backend that
 * TestBackend starts fresh for each test, with alice signed in. Helpers reach that backend over
 * HTTP from bob's side: bobWrites injects an incoming message and bobHas polls bob's inbox. Other
 * helpers open or start conversations and wait for the fragments to settle. Every test then checks
 * visible state: bars, menus, toolbar text, list rows, started intents and dialogs. Most steps end
 * in waitFor, because loading, sending and fragment changes finish asynchronously.
 */
package org.belrito.iris.messaging;

import static org.belrito.iris.messaging.MessagingTest.chat;
import static org.belrito.iris.messaging.MessagingTest.list;
import static org.belrito.iris.messaging.MessagingTest.openFirst;
import static org.belrito.iris.messaging.MessagingTest.start;
import static org.belrito.iris.messaging.MessagingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.belrito.android.umslibrary.model.PresenceBean;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ChatFragment2;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.push.IMHeadService;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BackendStandIn;

/** Chat window jobs of ChatFragment2 and the ways into a conversation. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Replaced in every setUp and stopped in every tearDown. bobWrites and bobHas reach it through
     * its base URL, so it must be running whenever they are called.
     */
    private BackendStandIn backend;

    /**
     * Runs before every test, so each test starts with a newly started backend and with alice
     * signed in. The start comes first so the sign-in has a running server to use.
     */
    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
    }

    /**
     * Stops the backend after each test so the next setUp's start() begins with a new one.
     */
    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Posts a chat message from bob to alice to the backend's messages endpoint. The text is used
     * as both msgId and body, so bobWrites("Ping") sends msgId "Ping" with body "Ping", and two
     * calls with the same text share an id. The text is inserted into the JSON as it stands.
     */
    private void bobWrites(String body) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(backend.getBaseUrl() + "messages").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"msgId\":\"" + body + "\",\"from\":\"bob@iris.test\",\"to\":\"alice@iris.test\",\"type\":\"chat\",\"body\":\""
                + body + "\"}").getBytes(StandardCharsets.UTF_8));
        // Reading the response code completes the request, and any status other than 200 fails the
        // test at once.
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Any exception from the fetch counts as "not yet", so this can be polled inside waitFor until
     * the text arrives. The check is a substring match on whatever fetch returns for bob.
     */
    private boolean bobHas(String text) {
        try {
            return MessagingTest.fetch(backend, "bob@iris.test").contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the launcher activity with the recent calls landing page. */
    private static HomeScreenActivity launchNotOnMessages() {
        // Stored before the activity is built so that startup reads it.
        PreferenceUtil.putInt("landing_page", 2);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
        // Runs the work posted during startup so the returned activity has finished its first
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when no MainFragment is attached under its tag, and the tests use that null to
     * mean the chat has closed.
     */
    private static MainFragment main(FragmentManager fm) {
        return (MainFragment) fm.findFragmentByTag(MainFragment.TAG);
    }

    /**
     * Chat options such as get_new_msg and shared_content are looked up on this toolbar's menu.
     */
    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.content_tool_bar)).getMenu();
    }

    /**
     * Idles first so a pending selection change is drawn before the first row's background is
     * read. The cast assumes the row background is a ColorDrawable, and a color of 0 is fully
     * transparent, which the tests read as "not selected".
     */
    private static int rowColor(RecyclerView rows) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColorDrawable) rows.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor();
    }

    /**
     * Saves a message from bob with the given type and window id, then opens it through the
     * activity. Saving first puts the conversation in MessageStore before openMessage runs. The
     * wait ends only when a different ChatFragment2 instance has a list with an adapter, so the
     * returned view belongs to the newly opened chat.
     */
    private static View open(HomeScreenActivity activity, String type, String windowId) throws InterruptedException {
        MessageBean m = new MessageBean();
        m.setFrom("bob@iris.test");
        m.setTo("alice@iris.test");
        m.setType(type);
        m.setWindowId(windowId);
        MessageStore.getInstance().saveMessage(m);
        // Kept so waitFor can tell the chat that was already open from its replacement.
        ChatFragment2 old = chat(activity);
        activity.openMessage(m);
        waitFor(() -> chat(activity) != old && MessagingTest.rows(activity) != null
                && MessagingTest.rows(activity).getAdapter() != null);
        return chat(activity).getView();
    }

    /**
     * Waits for the new-chat ChatFragment to have a view, optionally types the text, then presses
     * send. It returns once a MainFragment is added, which is how a sent first message hands over
     * to the conversation screen. Passing null leaves the compose text untouched, for text that is
     * already filled in.
     */
    private static void sendFromNewChat(HomeScreenActivity activity, String text) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag(ChatFragment.TAG) != null && fm.findFragmentByTag(ChatFragment.TAG).getView() != null);
        View view = fm.findFragmentByTag(ChatFragment.TAG).getView();
        if (text != null) {
            ((EditText) view.findViewById(R.id.messageComposeEdtText)).setText(text);
        }
        // The click happens only after the view exists, because the wait above guarantees the send
        // button is present.
        view.findViewById(R.id.sendMessage).performClick();
        waitFor(() -> main(fm) != null && main(fm).isAdded());
    }

    /**
     * Checks the bars for two read-only group types. "groupbroadcast" shows the read-only bar plus
     * a reply-to line naming the sender. "groupchatad" shows the read-only bar without reply-to,
     * and tapping it opens a dialog holding read_only_message. A broadcast that alice sent herself
     * gets the compose bar instead.
     */
    @Test
    public void barsFollowChatTypeAndReadOnlyBarTellsWhy() throws Exception {
        HomeScreenActivity activity = start();
        View v = open(activity, "groupbroadcast", "news");
        assertEquals(View.VISIBLE, v.findViewById(R.id.readOnlyView).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.composeView).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.replyTo).getVisibility());
        assertEquals("Reply to bob@iris.test", ((TextView) v.findViewById(R.id.replyTo)).getText().toString());
        v = open(activity, "groupchatad", "ads");
        assertEquals(View.VISIBLE, v.findViewById(R.id.readOnlyView).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.replyTo).getVisibility());
        v.findViewById(R.id.readOnlyView).performClick();
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.read_only_message), info.getText().toString());
        // the sender of a broadcast gets the compose bar only
        MessageBean sent = new MessageBean();
        sent.setFrom("alice@iris.test");
        sent.setTo("staff");
        sent.setType("groupbroadcast");
        sent.setWindowId("staff");
        sent.setIsSender(true);
        MessageStore.getInstance().saveMessage(sent);
        ChatFragment2 old = chat(activity);
        activity.openMessage(sent);
        waitFor(() -> chat(activity) != old && MessagingTest.rows(activity) != null && MessagingTest.rows(activity).getAdapter() != null);
        v = chat(activity).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.composeView).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.readOnlyView).getVisibility());
    }

    /**
     * Uses reflection to read the chat's contentObserver and RoomManager's list of registered
     * observers, so renaming either field breaks this test. The list is fetched once and checked
     * again after stop. The test therefore relies on removal happening from that same list object.
     */
    @Test
    public void leavingTheFinishingAppReleasesTheRoomObserver() throws Exception {
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        HomeScreenActivity activity = controller.get();
        waitFor(() -> list(activity) != null && list(activity).getCount() > 0);
        openFirst(activity);
        Object observer = ReflectionHelpers.getField(chat(activity), "contentObserver");
        List<?> observers = ReflectionHelpers.getField(ReflectionHelpers.getField(RoomManager.getInstance(), "observers"), "observers");
        assertTrue(observers.contains(observer));
        // finish() is called before pause and stop so the activity is already finishing when they
        // run, which is the case under test.
        activity.finish();
        controller.pause().stop();
        assertFalse(observers.contains(observer));
    }

    /**
     * Counts calls to the media info provider as a proxy for sounds played. One incoming message
     * must give exactly one call and leave AppHelper.playReceiveSound false afterwards.
     */
    @Test
    public void incomingMessagePlaysReceiveSoundOnce() throws Exception {
        HomeScreenActivity activity = start();
        RecyclerView rows = openFirst(activity);
        // The one-second idle lets opening the chat settle before the counter is installed, so
        // only the sound for the new message is counted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AtomicInteger played = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        bobWrites("Ping");
        // Invoking get_new_msg directly makes the chat fetch Ping from the backend.
        chat(activity).onOptionsItemSelected(menu(activity).findItem(R.id.get_new_msg));
        // Two rows means the message the chat opened with plus Ping.
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(1, played.get());
        assertFalse(AppHelper.playReceiveSound);
    }

    /**
     * Tapping the voice button must start a speech-recognition activity, and the returned text
     * must replace the compose input. When several results come back, only the first is used, as
     * the second round shows.
     */
    @Test
    public void dictationPutsRecognisedTextInInput() throws Exception {
        HomeScreenActivity activity = start();
        openFirst(activity);
        View v = chat(activity).getView();
        v.findViewById(R.id.voiceCommandMsg).performClick();
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("call me later"))));
        assertEquals("call me later", ((EditText) v.findViewById(R.id.messageComposeEdtText)).getText().toString());
        // of several results, the first is the likeliest
        v.findViewById(R.id.voiceCommandMsg).performClick();
        started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("call me soon", "call me spoon"))));
        assertEquals("call me soon", ((EditText) v.findViewById(R.id.messageComposeEdtText)).getText().toString());
    }

    @Test
    public void photoFromGalleryIsSentShownAndListedInSharedContent() throws Exception {
        HomeScreenActivity activity = start();
        RecyclerView rows = openFirst(activity);
        chat(activity).getView().findViewById(R.id.sendMediaLayout).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        waitFor(() -> rows.getAdapter().getItemCount() == 2 && rows.findViewHolderForAdapterPosition(1) != null);
        assertEquals("content://media/1", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.chat_item_body)).getText().toString());
        // The shared-content tab is opened only after bob has the URI, so the upload has
        // completed.
        waitFor(() -> bobHas("content://media/1"));
        chat(activity).onOptionsItemSelected(menu(activity).findItem(R.id.shared_content));
        TextView shared = main(activity.getSupportFragmentManager()).getView().findViewById(R.id.screen_shared_content);
        // The expected text is the screen_shared_content heading, a newline, and then each shared
        // item; here there is one, the URI.
        assertEquals(activity.getString(R.string.screen_shared_content) + "\ncontent://media/1", shared.getText().toString());
    }

    /**
     * Starts a new chat with two recipients and sends the first message from it. The toolbar
     * subtitle must then list both names, compared ignoring case. Both the first message and a
     * later reply must reach each member, checked through bob's and carol's inboxes.
     */
    @Test
    public void groupChatKeepsItsMembersAndReachesEach() throws Exception {
        HomeScreenActivity activity = start();
        activity.openNewChatWindow(false, Arrays.asList("bob@iris.test", "carol@iris.test"), 4);
        sendFromNewChat(activity, "Team hello");
        TextView subtitle = activity.findViewById(R.id.toolbar_subtitle);
        waitFor(() -> "bob, carol".equalsIgnoreCase(subtitle.getText().toString()));
        MessagingTest.send(activity, "Team reply");
        waitFor(() -> bobHas("Team hello") && bobHas("Team reply"));
        assertTrue(MessagingTest.fetch(backend, "carol@iris.test").contains("Team reply"));
    }

    /**
     * Choosing shared_content must switch MainFragment to tab 1 and show the shared-content
     * screen. Pressing the toolbar's up arrow must then remove MainFragment and detach the chat.
     */
    @Test
    public void sharedContentTabThenBackArrowClosesChat() throws Exception {
        HomeScreenActivity activity = start();
        openFirst(activity);
        MainFragment main = main(activity.getSupportFragmentManager());
        assertTrue(menu(activity).findItem(R.id.shared_content).isVisible());
        chat(activity).onOptionsItemSelected(menu(activity).findItem(R.id.shared_content));
        assertEquals(1, main.getSelectedTab());
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.screen_shared_content).getVisibility());
        ChatFragment2 chat = chat(activity);
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        // The navigation button is found by type, so every ImageButton child of the toolbar gets
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitFor(() -> main(activity.getSupportFragmentManager()) == null);
        assertFalse(chat.isAdded());
    }

    /**
     * A long press selects the first row and gives it a nonzero background. A tap on the content
     * area clears it back to 0. Then the screen is made three times taller and a layout pass is
     * forced; the chat must answer by starting a smooth scroll to the end.
     */
    @Test
    public void tapClearsSelectionAndKeyboardScrollsToEnd() throws Exception {
        HomeScreenActivity activity = start();
        RecyclerView rows = openFirst(activity);
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertTrue(rowColor(rows) != 0);
        chat(activity).getView().findViewById(R.id.list_content_view).performClick();
        assertEquals(0, rowColor(rows));
        // the keyboard now covers the lower part of a taller screen
        activity.getResources().getDisplayMetrics().heightPixels *= 3;
        chat(activity).onConfigurationChanged(activity.getResources().getConfiguration());
        chat(activity).getView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(rows.getLayoutManager().isSmoothScrolling());
    }

    /**
     * Sets presence to "away" and records the subtitle. A contact update for the current message
     * must not overwrite that subtitle or open the detail panel.
     */
    @Test
    public void contactUpdateKeepsPresenceInHeader() throws Exception {
        HomeScreenActivity activity = start();
        openFirst(activity);
        TextView subtitle = activity.findViewById(R.id.toolbar_subtitle);
        chat(activity).updatePresence(new PresenceBean("away"));
        String away = subtitle.getText().toString();
        MainFragment main = main(activity.getSupportFragmentManager());
        main.onContactUpdated(main.getCurrentMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(away, subtitle.getText().toString());
        assertFalse(chat(activity).isDetailPanelOpen());
    }

    /**
     * A message intent whose threadId is a known address opens the existing conversation, here m1.
     * An unknown threadId that comes with recipients and launch-type "chat" opens a new chat
     * instead. After sending, the window id is the recipient's address, not the threadId.
     */
    @Test
    public void threadIdIntentOpensKnownConversationOrNewChatForRecipients() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        activity.routeIntent(new Intent().putExtra("launch-action", "message").putExtra("threadId", "bob@iris.test"));
        waitFor(() -> main(activity.getSupportFragmentManager()) != null);
        assertEquals("m1", main(activity.getSupportFragmentManager()).getCurrentMessage().getMsgId());

        activity.routeIntent(new Intent().putExtra("launch-action", "message").putExtra("threadId", "carol").putExtra("launch-type", "chat")
                .putStringArrayListExtra("recipients", new ArrayList<>(Collections.singletonList("bob@iris.test"))));
        sendFromNewChat(activity, "New chat hello");
        waitFor(() -> bobHas("New chat hello"));
        assertEquals("bob@iris.test", activity.getCurrentWindowId());
    }

    /**
     * Share text fills the compose box, so send is pressed with null text. openConversation then
     * opens a chat with bob that must also deliver its message.
     */
    @Test
    public void sharedTextAndConversationIdAreSent() throws Exception {
        HomeScreenActivity activity = start();
        activity.openChatWithShareText(false, Collections.singletonList("bob@iris.test"), 2, "Shared link");
        sendFromNewChat(activity, null);
        waitFor(() -> bobHas("Shared link"));
        activity.openConversation(false, 2, "bob@iris.test");
        sendFromNewChat(activity, "In conversation");
        waitFor(() -> bobHas("In conversation"));
    }

    /**
     * A start away from messages must stop IMHeadService. A NewText push broadcast must fetch
     * bob's new message, giving two stored messages for bob. The menu toolbar's navigation icon
     * then becomes a LayerDrawable, which lets it carry a badge.
     */
    @Test
    public void startStopsImServiceAndNewTextPushFetchesAndBadgesMenu() throws Exception {
        HomeScreenActivity activity = launchNotOnMessages();
        assertEquals(IMHeadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        bobWrites("Pushed");
        Bundle message = new Bundle();
        message.putString("type", "NewText");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        waitFor(() -> MessageStore.getInstance().getMessages("bob@iris.test").size() == 2);
        assertTrue(((Toolbar) activity.findViewById(R.id.menu_tool_bar)).getNavigationIcon() instanceof LayerDrawable);
    }

    /**
     * Expanding search disables the conversation list. A query with no hits shows the
     * screen_no_conversations placeholder as item 0, while submitting "hello" matches "Hello
     * Alice". Collapsing search re-enables the list, and opening the hit passes the query to
     * MainFragment as queryString. isCurrentWindow ignores case in the address and returns false
     * for an empty id.
     */
    @Test
    public void toolbarSearchFiltersListAndOpensHitWithQuery() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        MenuItem search = menu(activity).findItem(R.id.action_search);
        search.expandActionView();
        assertFalse(list(activity).isEnabled());
        activity.onQueryTextChange("nobody");
        assertEquals(activity.getString(R.string.screen_no_conversations), list(activity).getItemAtPosition(0));
        activity.onQueryTextSubmit("hello");
        assertTrue(list(activity).getItemAtPosition(0).toString().contains("Hello Alice"));
        search.collapseActionView();
        assertTrue(list(activity).isEnabled());
        list(activity).performItemClick(null, 0, 0);
        waitFor(() -> main(activity.getSupportFragmentManager()) != null);
        assertEquals("hello", main(activity.getSupportFragmentManager()).getArguments().getString("queryString"));
        assertTrue(activity.isCurrentWindow("BOB@iris.test"));
        assertFalse(activity.isCurrentWindow(""));
    }

    /**
     * With the sw600dp qualifier, showHome opens SplitViewFragment. Its child manager keeps
     * MessagingFragment in menu_frame while a chat opens beside it.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsListAndChatSideBySide() throws Exception {
        HomeScreenActivity activity = launchNotOnMessages();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        activity.showHome();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment") != null);
        FragmentManager split = activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment").getChildFragmentManager();
        waitFor(() -> split.findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
        activity.openMessage(MessageStore.getInstance().getMessage("m1"));
        waitFor(() -> main(split) != null);
        assertEquals("bob@iris.test", activity.getCurrentWindowId());
        assertTrue(split.findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
        // the chat's title and menu are in the split view's window; back closes the chat, not the split view
        Toolbar bar = main(split).getToolbar();
        waitFor(() -> bar.getMenu().findItem(R.id.delete_chat) != null && bar.getMenu().findItem(R.id.delete_chat).isVisible());
        assertTrue(((TextView) bar.findViewById(R.id.toolbar_title)).getText().toString().toLowerCase().startsWith("bob"));
        DialogFragment splitView = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        assertSame(splitView.getDialog().getWindow().getDecorView(), bar.getRootView());
        // Back on the split dialog must remove only the chat, leaving the dialog added and the
        // list in place.
        splitView.getDialog().onBackPressed();
        waitFor(() -> main(split) == null);
        assertTrue(splitView.isAdded() && split.findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
    }
}
