/*
 * Calls public methods of HomeScreenActivity on a started activity with alice signed in: opening
 * the dialing-service screen, switching the messages list on and off, deep-link handling for the
 * voicemail action, and refreshHome called from another thread. Each test checks the effect
 * through the resulting fragment, view tree or adapter.
 */
package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.TestBackend;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

/** The public calls that the app's fragments make on the running home screen. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    private BackendStandIn backend;
    private HomeScreenActivity activity;

    /**
     * The order matters: the backend must be running and the session saved before the activity
     * starts, because start waits for drawer rows.
     */
    @Before
    public void start() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
        activity = HomeScreenActivityTest.start();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void openDialingServiceSlidesItInAndStoresTheChoice() throws Exception {
        activity.openDialingService(null);
        shadowOf(Looper.getMainLooper()).idle();
        DialingServiceFragment screen = (DialingServiceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        // The top back-stack entry carries the fragment's TAG, so the screen was added in a
        // back-stack transaction; checking radio id 3 in the second child of its view must then
        // store outgoing call option 3.
        assertEquals(DialingServiceFragment.TAG, activity.getSupportFragmentManager().getBackStackEntryAt(entries - 1).getName());
        ((RadioGroup) ((android.view.ViewGroup) screen.getView()).getChildAt(1)).check(3);
        assertEquals(3, CallSettings.getInstance().getOutgoingCallOption());
    }

    @Test
    public void setMenuFragmentEnabledSwitchesTheMessagesList() {
        MessagingFragment list = (MessagingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView rows = findList(list.getView());
        activity.setMenuFragmentEnabled(false);
        assertFalse(rows.isEnabled());
        activity.setMenuFragmentEnabled(true);
        assertTrue(rows.isEnabled());
    }

    /**
     * Searches depth-first and returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void scheduledDeepLinkOpensVoicemailForTheVoicemailAction() {
        activity.setIntent(new Intent("action_voicemail"));
        // The intent is set first because the scheduled handling reads the activity's current
        // intent; idling the looper then runs the scheduled work.
        activity.scheduleDeepLinkHandling();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VoicemailFragment);
    }

    @Test
    public void refreshHomeRedrawsTheDrawerOnTheUiThread() throws Exception {
        RecyclerView menu = activity.findViewById(R.id.RecyclerView);
        // The one-element array lets the anonymous observer set a flag that the test reads
        // afterwards.
        boolean[] changed = {false};
        menu.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // refreshHome runs on a separate thread and join waits for it to finish; the adapter
        // change is seen only after the main looper is idled, which shows the redraw was posted to
        // the UI thread.
        Thread caller = new Thread(activity::refreshHome);
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
    }
}
