package org.belrito.iris.messaging;

import static org.belrito.iris.messaging.MessagingTest.chat;
import static org.belrito.iris.messaging.MessagingTest.openFirst;
import static org.belrito.iris.messaging.MessagingTest.start;
import static org.belrito.iris.messaging.MessagingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment2;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.AppHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BackendStandIn;

/** ChatFragment2 jobs: bars by chat type, live updates, dictation, photo, shared content, back, selection, keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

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

    static void post(BackendStandIn backend, String from, String to, String body) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(backend.getBaseUrl() + "messages").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"type\":\"chat\",\"body\":\""
                + body + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    private static View open(HomeScreenActivity activity, String type, String windowId) throws InterruptedException {
        MessageBean m = new MessageBean();
        m.setFrom("bob@iris.test");
        m.setTo("alice@iris.test");
        m.setType(type);
        m.setWindowId(windowId);
        m.setBody("news");
        MessageStore.getInstance().saveMessage(m);
        ChatFragment2 old = chat(activity);
        activity.openMessage(m);
        waitFor(() -> chat(activity) != old && chat(activity).getView() != null
                && chat(activity).getView().findViewById(R.id.chat_listView) != null
                && ((RecyclerView) chat(activity).getView().findViewById(R.id.chat_listView)).getAdapter() != null);
        return chat(activity).getView();
    }

    @Test
    public void barsFollowChatTypeAndReadOnlyBarTellsWhy() throws Exception {
        HomeScreenActivity activity = start();
        View v = open(activity, "groupbroadcast", "news");
        assertEquals(View.VISIBLE, v.findViewById(R.id.readOnlyView).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.composeView).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.replyTo).getVisibility());
        v = open(activity, "groupchatad", "ads");
        assertEquals(View.VISIBLE, v.findViewById(R.id.readOnlyView).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.replyTo).getVisibility());
        v.findViewById(R.id.readOnlyView).performClick();
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.read_only_message), info.getText().toString());
    }

    @Test
    public void incomingMessagePlaysReceiveSoundOnce() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        RecyclerView rows = openFirst(activity);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        post(backend, "bob@iris.test", "alice@iris.test", "Ping");
        Menu menu = ((Toolbar) activity.findViewById(R.id.content_tool_bar)).getMenu();
        chat(activity).onOptionsItemSelected(menu.findItem(R.id.get_new_msg));
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(1, played.size());
        assertFalse(AppHelper.playReceiveSound);
    }

    @Test
    public void dictationPutsRecognisedTextInInput() throws Exception {
        HomeScreenActivity activity = start();
        openFirst(activity);
        View v = chat(activity).getView();
        v.findViewById(R.id.voiceCommandMsg).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("call me later"))));
        assertEquals("call me later", ((EditText) v.findViewById(R.id.messageComposeEdtText)).getText().toString());
    }

    @Test
    public void mediaMenuPicksFromGalleryAndResultSendsNothing() throws Exception {
        HomeScreenActivity activity = start();
        RecyclerView rows = openFirst(activity);
        View v = chat(activity).getView();
        v.findViewById(R.id.sendMediaLayout).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        items.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void sharedContentTabThenBackArrowClosesChat() throws Exception {
        HomeScreenActivity activity = start();
        openFirst(activity);
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.shared_content).isVisible());
        chat(activity).onOptionsItemSelected(toolbar.getMenu().findItem(R.id.shared_content));
        assertEquals(1, main.getSelectedTab());
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.screen_shared_content).getVisibility());
        ChatFragment2 chat = chat(activity);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG) == null);
        assertFalse(chat.isAdded());
    }

    @Test
    public void tapClearsSelectionAndKeyboardScrollsToEnd() throws Exception {
        HomeScreenActivity activity = start();
        RecyclerView rows = openFirst(activity);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(row.getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor() != 0);
        chat(activity).getView().findViewById(R.id.list_content_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());

        // the keyboard takes the lower part of a (now taller) screen
        activity.getResources().getDisplayMetrics().heightPixels *= 3;
        chat(activity).onConfigurationChanged(activity.getResources().getConfiguration());
        chat(activity).getView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(rows.getLayoutManager().isSmoothScrolling());
    }

    @Test
    public void contactUpdateAndPresenceHooksRefreshHeader() throws Exception {
        HomeScreenActivity activity = start();
        openFirst(activity);
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        TextView subtitle = activity.findViewById(R.id.toolbar_subtitle);
        chat(activity).updatePresence(new com.belrito.android.umslibrary.model.PresenceBean("away"));
        shadowOf(Looper.getMainLooper()).idle();
        String away = subtitle.getText().toString();
        main.onContactUpdated(main.getCurrentMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(away, subtitle.getText().toString());
        assertFalse(chat(activity).isDetailPanelOpen());
    }
}
