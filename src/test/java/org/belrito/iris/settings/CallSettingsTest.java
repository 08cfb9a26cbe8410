/*
 * Drives the call settings screens of a signed-in home screen activity and checks that each choice
 * reaches the test backend by reading it back through the app's own API client. A fresh backend,
 * sign-in and activity are set up before each test, and the backend is stopped after it. Screens
 * are reached by clicking child views of the fragment in the content frame. Those views are found
 * by position through row, which waits on await until the server's answer has built enough of
 * them. await pumps the main looper between sleeps so that callbacks posted by background work get
 * to run, and SettingsScreensTest reuses it.
 */
package org.belrito.iris.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.google.gson.JsonObject;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnywhereDetailsFragment;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/** The BroadWorks call settings screens, from drawer 1034, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    /**
     * Started before each test and stopped after it.
     */
    private BackendStandIn backend;
    private HomeScreenActivity activity;

    @Before
    public void start() throws Exception {
        // The backend is started and the user signed in before the activity is built, because
        // setup() drives the activity through create, start and resume at once.
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
        activity = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // This condition is never true, so await runs its full 100 rounds. That is about five
        // seconds of sleeping and looper idling, which lets start-up work finish before the test
        // body runs.
        await(() -> false);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Polls up to 100 times, 50 ms apart, idling the main looper after each sleep so that results
     * posted from other threads are handled. It returns the condition's final value rather than
     * throwing, so callers assert on it. Example: a condition that first holds on the third check
     * returns true after two sleeps.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, because when i reaches 100 the loop test
        // short-circuits before evaluating the condition. A condition that became true during the
        // last idle therefore still counts.
        return condition.getAsBoolean();
    }

    /**
     * Null until a fragment has been placed in the content frame.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The screen's row at index once the server has answered (rows exist). */
    private View row(Class<?> screen, int index) throws InterruptedException {
        // Waits for the wanted fragment type in the content frame, with a root ViewGroup holding
        // more than index direct children, which serve as the rows. If that doesn't happen within
        // the await limit, the test fails here.
        assertTrue(await(() -> screen.isInstance(content()) && content().getView() != null
                && ((ViewGroup) content().getView()).getChildCount() > index));
        return ((ViewGroup) content().getView()).getChildAt(index);
    }

    @Test
    public void callFromChoiceIsStoredAtTheServer() throws Exception {
        // Opens drawer item 1034 directly rather than clicking through the drawer.
        activity.navigateTo(-1, 1034, null, null);
        // Row 0 of the call settings list leads to the Call From screen, which the next row call
        // waits for.
        row(CallSettingsFragment.class, 0).performClick();
        // The view at index 1 must be a TextView showing the number; its text is checked before it
        // is clicked.
        View choice = row(CallFromFragment.class, 1);
        assertEquals("+15550100", ((TextView) choice).getText().toString());
        choice.performClick();
        // Each poll reads the server afresh, so this passes only once the click's request has been
        // stored there.
        assertTrue(await(() -> "+15550100".equals(ApiClientSettings.callFrom())));
        // The app's own Call From flag updates separately from the server value, so it has its own
        // wait.
        assertTrue(await(AppHelper::isCallFromActive));
        // the title takes the navigation size while the subtitle is hidden
        TextView title = activity.findViewById(R.id.toolbar_title);
        View subtitle = activity.findViewById(R.id.toolbar_subtitle);
        // When the subtitle is visible the medium size is expected instead. The 0.01 tolerance
        // absorbs float rounding of the dimension.
        assertEquals(activity.getResources().getDimension(subtitle.getVisibility() == View.VISIBLE
                ? R.dimen.FixedMediumStyle : R.dimen.FixedNavigationStyle), title.getTextSize(), 0.01f);
    }

    @Test
    public void anywhereLocationsAreSwitchedAndAddedAtTheServer() throws Exception {
        // Opens the call settings screen through the activity's own method instead of a drawer id.
        activity.showCallSettings(null);
        // Row 1 of the call settings list leads to the Anywhere location list.
        row(CallSettingsFragment.class, 1).performClick();
        // Row 0 shows the stored location as its number and description joined by a space.
        assertEquals("+15550100 Desk", ((TextView) row(AnywhereFragment.class, 0)).getText().toString());
        row(AnywhereFragment.class, 0).performClick();
        // Index 1 on the details screen must be the active checkbox, which is checked for this
        // location on the backend.
        CheckBox active = (CheckBox) row(AnywhereDetailsFragment.class, 1);
        assertTrue(active.isChecked());
        // Unchecking is expected to send the change by itself, with no save step; the wait reads
        // location 0 back from the server.
        active.setChecked(false);
        assertTrue(await(() -> !ApiClientSettings.location(0).get("active").getAsBoolean()));

        // popBackStackImmediate runs the pop at once, without waiting on the looper.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Row 1 of the location list opens the add-location screen.
        row(AnywhereFragment.class, 1).performClick();
        ((EditText) row(AddLocationFragment.class, 0)).setText("+15550199");
        ((EditText) row(AddLocationFragment.class, 1)).setText("Home");
        // Row 2 submits the form; afterwards the app is expected to return to the list on its own.
        row(AddLocationFragment.class, 2).performClick();
        assertTrue(await(() -> content() instanceof AnywhereFragment));
        // The new location is expected at index 1, after the existing one at index 0.
        JsonObject added = ApiClientSettings.location(1);
        assertEquals("+15550199", added.get("phoneNumber").getAsString());
        assertEquals("Home", added.get("description").getAsString());
        assertFalse(content() instanceof AddLocationFragment);
    }

    /** What the server holds, read through the app's own client. */
    private static final class ApiClientSettings {
        /**
         * Each call fetches the whole settings object from the server again, so repeated polling
         * sees new values.
         */
        static String callFrom() {
            return settings().get("callFrom").getAsString();
        }

        /**
         * An index past the array's end throws, and inside an await lambda that exception ends the
         * test instead of being retried.
         */
        static JsonObject location(int index) {
            return settings().getAsJsonArray("locations").get(index).getAsJsonObject();
        }

        private static JsonObject settings() {
            try {
                // An I/O failure becomes an AssertionError, because these helpers are called from
                // BooleanSupplier lambdas, which cannot throw checked exceptions.
                return ApiClient.getInstance().fetchCallSettings();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }
}
