/*
 * Checks the web links configured for a signed-in user: a direct link row in the drawer, deep
 * links that close the link dialog or open an external link with a fresh login token, and a list
 * of links grouped under one support links row. signedIn starts a backend, signs in the given user
 * and starts the activity, then waits until the drawer adapter has item 1018. The user chosen
 * decides which kind of link configuration a test gets. frameUrl reads the last URL loaded by a
 * WebView inside the fragment tagged WebLinkFragment.TAG, returning null until that fragment and
 * its view exist.
 */
package org.belrito.iris.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.AppModel;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {

    /**
     * Assigned in signedIn, which every test calls, and stopped after each test.
     */
    private BackendStandIn backend;

    @After
    public void stop() {
        backend.stop();
    }

    private HomeScreenActivity signedIn(String user) throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn(user, "secret");
        HomeScreenActivity activity = WebTestSupport.start();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        // Waits for the adapter and for item 1018, which every test here relies on.
        assertTrue(WebTestSupport.await(() -> list.getAdapter() != null
                && ((DrawerAdapter) list.getAdapter()).findItemById(1018) != null));
        return activity;
    }

    private static String frameUrl(HomeScreenActivity activity, int frame) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        View view = f != null ? f.getView() : null;
        // frame is the id of a WebView inside the link fragment's view; the cast fails if the id
        // names another view type.
        return view == null ? null : WebTestSupport.lastUrl((WebView) view.findViewById(frame));
    }

    @Test
    public void directLinkRowOpensTheWebLinkDialogAndCloseDeepLinkDismissesIt() throws Exception {
        HomeScreenActivity activity = signedIn("carol@iris.test");
        DrawerAdapter adapter = (DrawerAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        int help = adapter.getPosition(1018);
        // For this user, item 1018 carries a link whose ref is help.
        assertEquals("help", adapter.findItemById(1018).getLink().getRef());
        // the links sit between two dividers, before the settings rows
        assertEquals(help - 1, adapter.getPosition(1022));

        // Clicks by adapter position, one below item 1018. The dialog's CSW frame should then load
        // a URL with the user id percent-encoded, the @ becoming %40.
        activity.onDrawerItemClick(help + 1);
        String expected = "https://portal.iris.test/csw?id=carol%40iris.test&sip=carol.sip";
        assertTrue(WebTestSupport.await(() -> expected.equals(frameUrl(activity, R.id.screen_web_csw))));

        // handleDeepLink returns true for a link it handles; the close link dismisses the dialog,
        // and the wait confirms this when the tag lookup turns null.
        assertTrue(activity.handleDeepLink(Uri.parse("iris://close"), null));
        assertTrue(WebTestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG) == null));
    }

    @Test
    public void weblinkDeepLinkOpensAnExternalLinkWithAFreshLoginToken() throws Exception {
        HomeScreenActivity activity = signedIn("carol@iris.test");
        // The login token saved at sign-in, read straight from session preferences to compare with
        // the one in the opened link.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences(AppModel.SESSION_PREFS, Context.MODE_PRIVATE)
                .getString(AppModel.KEY_LOGIN_TOKEN, null);
        ShadowLog.clear();
        assertTrue(activity.handleDeepLink(Uri.parse("iris://weblink?ref=HELP"), null));
        AtomicReference<Intent> started = new AtomicReference<>();
        assertTrue(WebTestSupport.await(() -> {
            // compareAndSet keeps the first started activity found, and getNextStartedActivity
            // removes each intent it returns, so later polls cannot replace it.
            started.compareAndSet(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        }));
        // The started intent is a VIEW whose data carries jid and t query parameters.
        Uri opened = started.get().getData();
        assertEquals(Intent.ACTION_VIEW, started.get().getAction());
        assertEquals("carol@iris.test", opened.getQueryParameter("jid"));
        String token = opened.getQueryParameter("t");
        assertNotNull(token);
        // The t token must differ from the stored one, which shows a fresh token was fetched for
        // the link.
        assertNotEquals(stored, token);
        // The deep link's outcome is logged under the Analytics tag with status OK.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(l -> l.msg.equals("Deep link: iris://weblink?ref=HELP status=OK")));
    }

    @Test
    public void listLinksGiveOneSupportLinksRowWhoseScreenOpensALink() throws Exception {
        HomeScreenActivity activity = signedIn("dave@iris.test");
        DrawerAdapter adapter = (DrawerAdapter) ((RecyclerView) activity.findViewById(R.id.RecyclerView)).getAdapter();
        // With this user's list of links, item 1018 takes the support links title rather than a
        // single link's name.
        assertEquals(R.string.support_links, adapter.findItemById(1018).getTitle());

        activity.onDrawerItemClick(adapter.getPosition(1018));
        assertTrue(WebTestSupport.await(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof SupportLinksFragment));
        // The first row of the support links screen opens its link, and the dialog's main frame
        // should load it with the user filled in.
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ((android.view.ViewGroup) screen).getChildAt(0).performClick();
        assertTrue(WebTestSupport.await(() -> "https://help.iris.test/?u=dave".equals(frameUrl(activity, R.id.screen_web_main))));
    }
}
