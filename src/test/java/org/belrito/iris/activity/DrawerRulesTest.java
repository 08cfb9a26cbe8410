/*
 * Checks which drawer rows HomeScreenActivity builds, identified by row id, with a freshly started
 * backend and alice signed in: the landing-page and feature preferences that drop rows, the
 * position of row 1029 next to row 1011 and its removal when call pull is blocked, and the URL
 * that row 1020 opens. Tests start the activity, change preferences, then call rebuild to redraw
 * the rows.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.BackendStandIn;

/** The rules that build the drawer: loadSliderItems' filters and the pull-call/voicemail rows by id. */
@RunWith(RobolectricTestRunner.class)
public class DrawerRulesTest {

    private BackendStandIn backend;

    /**
     * Runs before each test, so every test sees a reset process and a fresh session; stop must run
     * afterwards to shut the backend down.
     */
    @Before
    public void signIn() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Idling the main looper runs whatever the menu update queued there, so the adapter read back
     * reflects the current preferences.
     */
    private static DrawerAdapter rebuild(HomeScreenActivity activity) {
        activity.updateSliderMenu();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        return (DrawerAdapter) list.getAdapter();
    }

    @Test
    public void featureSwitchesAndLandingPageFilterRows() throws Exception {
        HomeScreenActivity activity = HomeScreenActivityTest.start();
        DrawerAdapter adapter = rebuild(activity);
        // messaging is the landing page: its row and the first divider are left out
        assertNull(adapter.findItemById(1001));
        assertNull(adapter.findItemById(1003));
        assertNotNull(adapter.findItemById(1005));
        assertNotNull(adapter.findItemById(1025));

        // Turning contacts and voicemail off and choosing landing page 2 must drop rows 1005, 1006
        // and 1025 and bring back row 1001, which only the messaging landing page hid.
        PreferenceUtil.putBoolean("feature_contacts", false);
        PreferenceUtil.putBoolean("feature_voicemail", false);
        PreferenceUtil.putInt("landing_page", 2);
        adapter = rebuild(activity);
        assertNull(adapter.findItemById(1005));
        assertNull(adapter.findItemById(1006));
        assertNull(adapter.findItemById(1025));
        assertNotNull(adapter.findItemById(1001));
        // the recent-calls landing page drops the call history row
        assertNull(adapter.findItemById(1010));
    }

    @Test
    public void pullCallRowGoesBeforeTheSecondDividerAndLeavesWhenBlocked() throws Exception {
        HomeScreenActivity activity = HomeScreenActivityTest.start();
        DrawerAdapter adapter = rebuild(activity);
        // Row 1029 must sit exactly one position above row 1011.
        assertEquals(adapter.getPosition(1011) - 1, adapter.getPosition(1029));

        PreferenceUtil.putBoolean("feature_call_pull_blocked", true);
        adapter = rebuild(activity);
        assertEquals(-1, adapter.getPosition(1029));
        assertNotNull(adapter.findItemById(1011));
    }

    @Test
    public void helpRowOpensTheHelpPageOfTheServer() throws Exception {
        HomeScreenActivity activity = HomeScreenActivityTest.start();
        RecyclerView list = activity.findViewById(R.id.RecyclerView);
        activity.onDrawerItemClick(((DrawerAdapter) list.getAdapter()).getPosition(1020));
        String opened = shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
        // The opened URL must be the server's base URL followed by help, and the backend must
        // answer it with 200.
        assertEquals(backend.getBaseUrl() + "help", opened);
        assertEquals(200, ((HttpURLConnection) new URL(opened).openConnection()).getResponseCode());
    }
}
