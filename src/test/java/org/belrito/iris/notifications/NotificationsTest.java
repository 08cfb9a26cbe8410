package org.belrito.iris.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.fragments.HomeFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.NotificationFragment;
import org.belrito.iris.managers.NotificationCenter;
import org.belrito.iris.settings.Preferences;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.BackendStandIn;

/** The notification layer, the hamburger badge, the system notifications screen and the hub. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private BackendStandIn backend;
    /**
     * Replaced when a test relaunches as another user; the helpers below always read the current
     * activity.
     */
    private HomeScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        launch("alice@iris.test", "alice-secret");
    }

    /** Starts the launcher activity for the user with an empty notification center. */
    private void launch(String user, String password) throws Exception {
        // Clearing the static instance makes the next getInstance build a new center, so
        // notifications from an earlier test or launch do not carry over. It must run before the
        // activity starts so the activity listens to the new center.
        Field instance = NotificationCenter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TestBackend.signIn(user, password);
        activity = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // the activity listens to the notification center one second after set-up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the start loads the call account (one new voicemail, stored last); the tests set the counts themselves
        for (int i = 0; i < 100 && PreferenceUtil.getInt(Preferences.KEY_NEW_VOICEMAIL_COUNT, 0) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PreferenceUtil.putInt(Preferences.KEY_NEW_VOICEMAIL_COUNT, 0);
        PreferenceUtil.putInt(Preferences.KEY_VOICEMAIL_COUNT, 0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Idling after adding runs the center's posted callbacks, so layer and badge state are current
     * when notify returns.
     */
    private void notify(int code, String message) {
        NotificationCenter.getInstance().addNotification(new NotificationItem(code, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int badgeLayers() {
        Drawable icon = ((Toolbar) activity.findViewById(R.id.menu_tool_bar)).getNavigationIcon();
        // Returns 0 when the icon is not a LayerDrawable. The tests expect 4 layers with a
        // notification pending and 2 with only voicemail counts.
        return icon instanceof LayerDrawable ? ((LayerDrawable) icon).getNumberOfLayers() : 0;
    }

    @Test
    public void notificationOpensTheLayerWithMessageCountCancelAndBadgeAndNullClosesIt() throws Exception {
        SlidingLayer layer = activity.findViewById(R.id.slidingLayer);
        // The first notification opens the layer, shows its text and a count of 1, and shows the
        // cancel button.
        notify(1012, "Voicemail box full");
        assertTrue(layer.isOpened());
        assertEquals("Voicemail box full", text(R.id.notification));
        assertEquals("1 notifications", text(R.id.notificationCount));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel).getVisibility());
        assertEquals(4, badgeLayers());

        // A second notification keeps the layer open, raises the count to 2 and hides cancel.
        notify(1001, "Server maintenance tonight");
        assertTrue(layer.isOpened());
        assertEquals("2 notifications", text(R.id.notificationCount));
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());

        activity.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layer.isOpened());
        notify(1018, "New support links");
        assertTrue(layer.isOpened());
        // A network-connected event closes the reopened layer, but the badge stays at 4 layers, so
        // the held notifications remain.
        NotificationCenter.getInstance().onNetworkConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layer.isOpened());
        assertEquals(4, badgeLayers());
    }

    @Test
    public void notificationHeldByServerShowsInLayerCountAndScreen() throws Exception {
        launch("bob@iris.test", "bob-secret");
        SlidingLayer layer = activity.findViewById(R.id.slidingLayer);
        for (int i = 0; i < 100 && !layer.isOpened(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Server maintenance tonight", text(R.id.notification));
        assertEquals("1 notifications", text(R.id.notificationCount));
        // The more button starts SystemNotificationsActivity for result, and building it from that
        // intent shows the held item.
        activity.findViewById(R.id.more).performClick();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        SystemNotificationsActivity list = Robolectric.buildActivity(SystemNotificationsActivity.class, screen).setup().get();
        assertEquals("Server maintenance tonight", findList(list.getWindow().getDecorView()).getAdapter().getItem(0));
    }

    @Test
    public void badgeGoesNotificationThenNewVoicemailThenVoicemailThenPlain() throws Exception {
        // onNetworkConnected refreshes the badge. With both counts zero and no notifications it
        // has 0 layers, and with a voicemail count of 3 it has 2.
        NotificationCenter.getInstance().onNetworkConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, badgeLayers());
        PreferenceUtil.putInt(Preferences.KEY_VOICEMAIL_COUNT, 3);
        NotificationCenter.getInstance().onNetworkConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, badgeLayers());
        PreferenceUtil.putInt(Preferences.KEY_VOICEMAIL_COUNT, 0);
        // New voicemail alone also gives 2 layers, and adding a notification raises it to 4.
        PreferenceUtil.putInt(Preferences.KEY_NEW_VOICEMAIL_COUNT, 1);
        NotificationCenter.getInstance().onNetworkConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, badgeLayers());
        notify(1001, "Server maintenance tonight");
        assertEquals(4, badgeLayers());
    }

    @Test
    public void panelsOpenSystemNotificationsAndPicking1012GoesHome() throws Exception {
        notify(1001, "Server maintenance tonight");
        notify(1012, "Voicemail box full");
        ShadowActivity shadow = shadowOf(activity);
        // More closes the layer and starts the notification screen with request code 10020.
        activity.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SlidingLayer) activity.findViewById(R.id.slidingLayer)).isOpened());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(10020, request.requestCode);
        assertEquals(SystemNotificationsActivity.class.getName(), request.intent.getComponent().getClassName());

        SystemNotificationsActivity list = Robolectric.buildActivity(SystemNotificationsActivity.class, request.intent).setup().get();
        ListView rows = findList(list.getWindow().getDecorView());
        // The list is newest first: 1012, added second, is row 0.
        assertEquals("Voicemail box full", rows.getAdapter().getItem(0));
        assertEquals("Server maintenance tonight", rows.getAdapter().getItem(1));
        // Picking a row finishes the screen with the item's code under the id extra. Feeding that
        // result back to the home activity for code 1012 shows HomeFragment.
        rows.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals(1012, picked.getIntExtra("id", -1));
        shadow.receiveResult(request.intent, SystemNotificationsActivity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);

        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = activity.findViewById(R.id.RecyclerView);
        // The explicit measure and layout make the drawer's RecyclerView create and bind its rows,
        // which findViewById needs in order to reach the notification panel.
        menu.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 800, 4000);
        View panel = menu.findViewById(R.id.sliderNotificationPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The drawer's notification panel is visible while notifications are held, and it opens
        // the same screen with code 10020.
        panel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10020, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void hubOpensTheScfNotificationsNewestFirst() throws Exception {
        notify(1001, "Server maintenance tonight");
        notify(1012, "Voicemail box full");
        // The hub is opened with a null argument, and its second child view is clicked to open
        // NotificationFragment.
        activity.openHubScreen(null);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment hub = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(hub instanceof HubFragment);
        ((ViewGroup) hub.getView()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof NotificationFragment);
        ListView rows = (ListView) shown.getView();
        // Both notifications are listed, with the later 1012 item first.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Voicemail box full", rows.getAdapter().getItem(0));
    }

    /**
     * Depth-first search of the view tree that returns the first ListView found, or null when
     * there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
