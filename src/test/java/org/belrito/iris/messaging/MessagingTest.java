package org.belrito.iris.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment2;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.AppHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Polls up to 100 rounds. Each round sleeps 30 ms of real time so background threads can
     * progress, then idles the main looper for 100 ms of virtual time so posted main-thread work
     * runs. The worst case is about 3 s real and 10 s looper time. The condition is checked once
     * more after the loop, and the assertion fails with "condition not met" if it still does not
     * hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    static HomeScreenActivity start() throws InterruptedException {
        // A MAIN/LAUNCHER intent launches the activity as the home screen would. setup() drives it
        // through create, start and resume before the wait for at least one list row.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, launch).setup().get();
        waitFor(() -> list(activity) != null && list(activity).getCount() > 0);
        return activity;
    }

    /**
     * Returns null until MessagingFragment is added and its view exists. The cast assumes the
     * fragment's root view is the ListView itself.
     */
    static ListView list(HomeScreenActivity activity) {
        MessagingFragment f = (MessagingFragment) activity.getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG);
        return f != null ? (ListView) f.getView() : null;
    }

    static ChatFragment2 chat(HomeScreenActivity activity) {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        // The chat fragment is a child of MainFragment and is found by a literal tag, so this
        // returns null when either fragment is absent.
        return main == null ? null : (ChatFragment2) main.getChildFragmentManager().findFragmentByTag("ChatFragment2");
    }

    static RecyclerView rows(HomeScreenActivity activity) {
        ChatFragment2 chat = chat(activity);
        // Returns null while the chat fragment or its view is not yet created, which lets callers
        // poll on it safely.
        return chat == null || chat.getView() == null ? null : chat.getView().findViewById(R.id.chat_listView);
    }

    /** Opens the first conversation of the list and waits until its messages are shown. */
    static RecyclerView openFirst(HomeScreenActivity activity) throws InterruptedException {
        // Clicking position 0 with a null view and id 0 fires the list's item click listener for
        // the first conversation.
        list(activity).performItemClick(null, 0, 0);
        waitFor(() -> rows(activity) != null && rows(activity).getAdapter() != null && rows(activity).getAdapter().getItemCount() > 0);
        return rows(activity);
    }

    static String fetch(BackendStandIn backend, String user) throws Exception {
        // since=0 is sent with the user in the query, and the raw body is returned as UTF-8 text;
        // the tests search it with contains instead of parsing it.
        try (InputStream in = new URL(backend.getBaseUrl() + "messages?since=0&user=" + user).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HomeScreenActivity activity, String text) {
        View view = chat(activity).getView();
        ((EditText) view.findViewById(R.id.messageComposeEdtText)).setText(text);
        // Checked after setText, so a send button that stays disabled fails here rather than the
        // click being silently ignored.
        assertTrue(view.findViewById(R.id.sendMessage).isEnabled());
        view.findViewById(R.id.sendMessage).performClick();
    }

    @Test
    public void fetchOnStartFillsStoreAndList() throws Exception {
        HomeScreenActivity activity = start();
        // Seed message m1 from bob must reach the list's first row; the store is then expected to
        // hold it as incoming in bob's window with one unread.
        waitFor(() -> list(activity).getItemAtPosition(0).toString().contains("Hello Alice"));
        MessageBean stored = MessageStore.getInstance().getMessage("m1");
        assertEquals("bob@iris.test", stored.getWindowId());
        assertFalse(stored.isSender());
        assertEquals(1, MessageStore.getInstance().getUnreadCount("bob@iris.test"));
    }

    @Test
    public void openChatShowsMessagesTitleAndMarksRead() throws Exception {
        HomeScreenActivity activity = start();
        // the directory fetched at start keeps the contacts, with the number a contact deep link calls
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null && ContactManager.getInstance().findContact("bob@iris.test") != null);
        // The contact's number is read through the database's group member record, which the
        // start's directory fetch fills.
        assertEquals("+15550102", AppHelper.getRoomNumber(IrisApp.getInstance().getDatabase().findGroupMember("bob@iris.test")));
        RecyclerView rows = openFirst(activity);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Bob Baker", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("bob@iris.test", ((MainFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainFragment.TAG)).getCurrentMessage().getWindowId());
        // Opening the chat clears bob's unread count asynchronously, hence the wait rather than a
        // direct assertion.
        waitFor(() -> MessageStore.getInstance().getUnreadCount("bob@iris.test") == 0);
    }

    @Test
    public void sendMessageReachesServerAndChat() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        openFirst(activity);
        send(activity, "Hi Bob");
        // Two rows means m1 plus the message just sent.
        waitFor(() -> rows(activity).getAdapter().getItemCount() == 2);
        assertEquals("", ((EditText) chat(activity).getView().findViewById(R.id.messageComposeEdtText)).getText().toString());
        waitFor(() -> {
            try {
                // A fetch error returns false so that a transient failure keeps the poll going
                // instead of ending the test.
                return fetch(backend, "bob@iris.test").contains("Hi Bob");
            } catch (Exception e) {
                return false;
            }
        });
        // bob sees it in his window with alice
        assertTrue(fetch(backend, "bob@iris.test").contains("\"windowId\":\"alice@iris.test\""));
        // Index 1 is the sent message, stored after m1 in bob's window.
        MessageBean sent = MessageStore.getInstance().getMessages("bob@iris.test").get(1);
        assertTrue(sent.isSender());
        assertEquals("alice@iris.test", sent.getFrom());
        assertFalse(sent.isFailed());
    }

    @Test
    public void failedSendIsRetriedUnderSameId() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        openFirst(activity);
        int port = new URL(backend.getBaseUrl()).getPort();
        backend.stop();
        send(activity, "Are you there?");
        waitFor(() -> MessageStore.getInstance().getMessages("bob@iris.test").size() == 2
                && MessageStore.getInstance().getMessages("bob@iris.test").get(1).isFailed());
        String msgId = MessageStore.getInstance().getMessages("bob@iris.test").get(1).getMsgId();
        RecyclerView rows = rows(activity);
        // The row must be laid out before its error icon can be checked; it is waited for because
        // binding happens on the main looper.
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null
                && rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.msgSendErrorImg).getVisibility() == View.VISIBLE);

        backend = new BackendStandIn("stubs/standin/seed.json", port);
        // Clicking the error icon opens a dialog whose positive button retries the send.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.msgSendErrorImg).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retried message keeps its msgId, the server then holds that id, and the window still
        // has two messages, so a retry does not add a copy.
        waitFor(() -> !MessageStore.getInstance().getMessage(msgId).isFailed());
        assertTrue(fetch(backend, "bob@iris.test").contains(msgId));
        assertEquals(2, MessageStore.getInstance().getMessages("bob@iris.test").size());
    }

    @Test
    public void fetchNewMessagesAndDeleteConversationFromMenu() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        RecyclerView rows = openFirst(activity);
        // bob writes while the chat is open; "Get new messages" brings it in
        URL url = new URL(backend.getBaseUrl() + "messages");
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) url.openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"msgId\":\"m2\",\"from\":\"bob@iris.test\",\"to\":\"alice@iris.test\","
                + "\"type\":\"chat\",\"body\":\"Still there?\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.content_tool_bar)).getMenu();
        assertTrue(menu.findItem(R.id.delete_chat).isVisible());
        // The fragment's menu handler is called directly with the toolbar item instead of a
        // simulated tap.
        chat(activity).onOptionsItemSelected(menu.findItem(R.id.get_new_msg));
        waitFor(() -> rows.getAdapter().getItemCount() == 2);

        chat(activity).onOptionsItemSelected(menu.findItem(R.id.delete_chat));
        // Deleting the conversation removes MainFragment; then the window must be empty, marked
        // deleted, and the list must show the no-conversations text.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG) == null);
        assertTrue(MessageStore.getInstance().getMessages("bob@iris.test").isEmpty());
        assertTrue(MessageStore.getInstance().isDeleted("bob@iris.test"));
        // The actual first-row text is the failure message, which makes a wrong row visible in the
        // report.
        assertTrue(list(activity).getItemAtPosition(0).toString(), list(activity).getItemAtPosition(0).toString()
                .equals(activity.getString(R.string.screen_no_conversations)));
    }

    @Test
    public void messageIdIntentOpensStoredMessage() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        // An intent with a known msgId opens the chat showing that stored message's single row.
        activity.routeIntent(new Intent().putExtra("msgId", "m1"));
        waitFor(() -> rows(activity) != null && rows(activity).getAdapter() != null && rows(activity).getAdapter().getItemCount() == 1);
        // An unknown msgId must leave the open chat in place after 500 ms of looper time.
        activity.routeIntent(new Intent().putExtra("msgId", "unknown"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(chat(activity));
    }

    /** Store rules: unread only for incoming, read per window, replace by id, delete by window. */
    @Test
    public void storeRules() {
        // The store singleton is used directly, with no activity started.
        MessageStore store = MessageStore.getInstance();
        MessageBean in = new MessageBean();
        in.setFrom("carol@iris.test");
        in.setTo("alice@iris.test");
        in.setBody("one");
        store.saveMessage(in);
        // saveMessage assigns an id when none is set and derives the window: the sender for
        // incoming (carol), and the recipient when isSender is true (also carol).
        assertNotNull(in.getMsgId());
        assertEquals("carol@iris.test", in.getWindowId());
        MessageBean out = new MessageBean();
        out.setFrom("alice@iris.test");
        out.setTo("carol@iris.test");
        out.setIsSender(true);
        store.saveMessage(out);
        assertEquals("carol@iris.test", out.getWindowId());
        // Only the incoming message counts as unread, so there is 1 unread even though the window
        // holds 2 messages.
        assertEquals(1, store.getUnreadCount("carol@iris.test"));
        in.setBody("one, edited");
        // Re-saving the same bean under its id replaces it: there are still 2 messages, and the
        // first holds the edited body.
        store.saveMessage(in);
        List<MessageBean> window = store.getMessages("carol@iris.test");
        assertEquals(2, window.size());
        assertEquals("one, edited", window.get(0).getBody());
        assertEquals(1, store.getUnreadCount("carol@iris.test"));
        // A status of 1 leaves the unread count at 1; only STATUS_READ clears it to 0.
        store.updateReadStatus("carol@iris.test", 1);
        assertEquals(1, store.getUnreadCount("carol@iris.test"));
        store.updateReadStatus("carol@iris.test", MessageStore.STATUS_READ);
        assertEquals(0, store.getUnreadCount("carol@iris.test"));
        assertEquals(1, store.getMessages().size());
        // deleteConversation returns 2, the number of messages removed from carol's window, and
        // marks the window deleted.
        assertEquals(2, store.deleteConversation("carol@iris.test"));
        assertNull(store.getMessage(in.getMsgId()));
        assertTrue(store.isDeleted("carol@iris.test"));
    }
}
