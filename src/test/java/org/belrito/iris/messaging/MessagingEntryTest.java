package org.belrito.iris.messaging;

import static org.belrito.iris.messaging.MessagingTest.fetch;
import static org.belrito.iris.messaging.MessagingTest.list;
import static org.belrito.iris.messaging.MessagingTest.start;
import static org.belrito.iris.messaging.MessagingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import standin.BackendStandIn;

/** How conversations are reached: intents, new chats, shared text, push, search, window id, tablet split view. */
@RunWith(RobolectricTestRunner.class)
public class MessagingEntryTest {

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

    /** Starts the launcher activity with a landing page other than messaging. */
    private static HomeScreenActivity launch() {
        PreferenceUtil.putInt("landing_page", 2);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static MainFragment main(FragmentManager fm) {
        return fm == null ? null : (MainFragment) fm.findFragmentByTag(MainFragment.TAG);
    }

    private void sendFromChatFragment(HomeScreenActivity activity, String text) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) != null
                && activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG).getView() != null);
        View view = activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG).getView();
        if (text != null) {
            ((EditText) view.findViewById(R.id.messageComposeEdtText)).setText(text);
        }
        view.findViewById(R.id.sendMessage).performClick();
        waitFor(() -> main(activity.getSupportFragmentManager()) != null && main(activity.getSupportFragmentManager()).isAdded());
    }

    private boolean serverHas(String user, String text) {
        try {
            return fetch(backend, user).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void threadIdIntentOpensKnownConversationOrNewChatForRecipients() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        activity.routeIntent(new Intent().putExtra("launch-action", "message").putExtra("threadId", "bob@iris.test"));
        waitFor(() -> main(activity.getSupportFragmentManager()) != null);
        assertEquals("m1", main(activity.getSupportFragmentManager()).getCurrentMessage().getMsgId());

        activity.routeIntent(new Intent().putExtra("launch-action", "message").putExtra("threadId", "carol")
                .putExtra("launch-type", "chat").putStringArrayListExtra("recipients", new ArrayList<>(Collections.singletonList("bob@iris.test"))));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) != null);
        sendFromChatFragment(activity, "New chat hello");
        waitFor(() -> serverHas("bob@iris.test", "New chat hello"));
        assertEquals("bob@iris.test", activity.getCurrentWindowId());
    }

    @Test
    public void sharedTextAndConversationIdAreSent() throws Exception {
        HomeScreenActivity activity = start();
        activity.openChatWithShareText(false, Collections.singletonList("bob@iris.test"), 2, "Shared link");
        sendFromChatFragment(activity, null);
        waitFor(() -> serverHas("bob@iris.test", "Shared link"));
        activity.openConversation(false, 2, "bob@iris.test");
        sendFromChatFragment(activity, "In conversation");
        waitFor(() -> serverHas("bob@iris.test", "In conversation"));
    }

    @Test
    public void newTextPushFetchesAndBadgesMenuWhenListHidden() throws Exception {
        HomeScreenActivity activity = launch();
        assertEquals(IMHeadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        ChatWindowTest.post(backend, "bob@iris.test", "alice@iris.test", "Pushed");
        Bundle message = new Bundle();
        message.putString("type", "NewText");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(activity.getString(R.string.gcm_broadcast_event_name)).putExtra("message", message));
        waitFor(() -> MessageStore.getInstance().getMessages("bob@iris.test").size() == 2);
        Toolbar menuToolbar = activity.findViewById(R.id.menu_tool_bar);
        assertTrue(menuToolbar.getNavigationIcon() instanceof LayerDrawable);
    }

    @Test
    public void toolbarSearchFiltersListAndOpensHitWithQuery() throws Exception {
        HomeScreenActivity activity = start();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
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

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsListAndChatSideBySide() throws Exception {
        HomeScreenActivity activity = launch();
        waitFor(() -> MessageStore.getInstance().getMessage("m1") != null);
        activity.showHome();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment") != null);
        Fragment split = activity.getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        waitFor(() -> split.getChildFragmentManager().findFragmentByTag(MessagingFragment.TAG) != null);
        activity.openMessage(MessageStore.getInstance().getMessage("m1"));
        waitFor(() -> main(split.getChildFragmentManager()) != null);
        assertEquals("bob@iris.test", activity.getCurrentWindowId());
        assertNotNull(split.getChildFragmentManager().findFragmentById(R.id.menu_frame));
    }
}
