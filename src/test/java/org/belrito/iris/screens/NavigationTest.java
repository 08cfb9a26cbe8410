package org.belrito.iris.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.*;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;

/** Phone navigation: drawer rows, navigateTo, back handling, toolbar and menu rules. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private BackendStandIn backend;

    @Before
    public void signIn() throws Exception {
        backend = TestBackend.start();
        TestBackend.signIn("alice@iris.test", "alice-secret");
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void drawerRowTapOpensItsScreen() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        activity.onDrawerItemClick(ScreenRun.position(activity, 1006));
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(ScreenRun.content(fm) instanceof GroupsFragment);
        assertEquals(GroupsFragment.TAG, ScreenRun.topEntry(fm));
    }

    @Test
    public void navigateToOpensEveryDrawerScreen() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        FragmentManager fm = activity.getSupportFragmentManager();
        int[] ids = {1005, 1006, 1007, 1009, 1013, 1014, 1015, 1025, 1034};
        Class<?>[] screens = {FavoritesFragment.class, GroupsFragment.class, DirectoryFragment.class,
                DialPadFragment.class, CallForwardFragment.class, PersonalAssistantFragment.class,
                ContactsFragment.class, VoicemailFragment.class, CallSettingsFragment.class};
        for (int i = 0; i < ids.length; i++) {
            activity.navigateTo(-1, ids[i], null, null);
            Fragment shown = ScreenRun.content(fm);
            assertSame(screens[i], shown.getClass());
            assertEquals(shown.getTag(), ScreenRun.topEntry(fm));
            if (ids[i] == 1013) {
                assertEquals(201, shown.getArguments().getInt("call_fwd_id"));
            }
        }

        activity.navigateTo(-1, 1010, null, null);
        assertTrue(ScreenRun.content(fm) instanceof CallsFragment);
        activity.navigateTo(-1, 1001, null, null);
        ScreenRun.content(fm);
        assertTrue(fm.findFragmentById(R.id.menu_frame) instanceof MessagingFragment);

        int entries = fm.getBackStackEntryCount();
        activity.navigateTo(-1, 1019, null, null);
        ScreenRun.idle();
        assertNotNull(fm.findFragmentByTag(AboutFragment.TAG));
        assertEquals(entries, fm.getBackStackEntryCount());
        activity.navigateTo(-1, 1017, null, null);
        ScreenRun.idle();
        assertNotNull(fm.findFragmentByTag(UpdatePasswordFragment.TAG));
        activity.navigateTo(-1, 1032, null, null);
        ScreenRun.idle();
        assertNotNull(fm.findFragmentByTag(UserProfileFragment.TAG));

        activity.navigateTo(-1, 1021, null, null);
        ScreenRun.idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.managers_sign_out_confirm), message.getText().toString());
        activity.navigateTo(-1, 1031, null, null);
        ScreenRun.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backPressClosesDrawerPopsDetailAndSendsRootToBack() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        FragmentManager fm = activity.getSupportFragmentManager();
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        ScreenRun.idle();
        activity.navigateTo(-1, 1007, null, null);
        ScreenRun.content(fm);
        activity.onBackPressed();
        ScreenRun.idle();
        assertTrue(ScreenRun.content(fm) instanceof DirectoryFragment);
        drawer.closeDrawer(GravityCompat.START, false);
        android.view.MenuItem search = ((Toolbar) activity.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        activity.onBackPressed();
        assertFalse(search.isActionViewExpanded());
        // collapsing the search over the directory also goes back from it
        assertNull(ScreenRun.content(fm));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void handleBackPressKeepsTheBottomScreenAndCancelTapPops() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        FragmentManager fm = activity.getSupportFragmentManager();
        activity.navigateTo(-1, 1007, null, null);
        activity.getNavigator().showFragment(new PersonalAssistantFragment(), PersonalAssistantFragment.TAG);
        ScreenRun.content(fm);
        activity.findViewById(R.id.toolbar_cancel).performClick();
        assertTrue(ScreenRun.content(fm) instanceof DirectoryFragment);
        activity.handleBackPress(false);
        assertNull(ScreenRun.content(fm));
        activity.handleBackPress(false);
        assertEquals(MessagingFragment.TAG, ScreenRun.topEntry(fm));
    }

    @Test
    public void toolbarShowsSaveOnEditScreensAndCancelElsewhere() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        TextView cancel = activity.findViewById(R.id.toolbar_cancel);
        activity.navigateTo(-1, 1013, null, null);
        ScreenRun.content(activity.getSupportFragmentManager());
        ScreenRun.idle();
        assertEquals(activity.getString(R.string.save), cancel.getText().toString());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertTrue(activity.findViewById(R.id.customToolbarRoot).getLayoutParams().width > 0);

        cancel.setVisibility(View.GONE);
        activity.checkContentFragment();
        assertEquals(View.VISIBLE, cancel.getVisibility());

        activity.navigateTo(-1, 1007, null, null);
        ScreenRun.content(activity.getSupportFragmentManager());
        assertEquals(activity.getString(R.string.cancel), cancel.getText().toString());
        assertEquals(View.GONE, cancel.getVisibility());
        // the directory keeps the toolbar as it is
        cancel.setVisibility(View.VISIBLE);
        activity.checkContentFragment();
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_tool_bar).getVisibility());
    }

    @Test
    public void backNavigationSetsIconAndBlocksTheMenu() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        activity.navigateTo(-1, 1007, null, null);
        ScreenRun.content(activity.getSupportFragmentManager());
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        boolean[] clicked = {false};
        activity.setBackNavigation(true, v -> clicked[0] = true, R.drawable.action_top_nav_arrow);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(clicked[0]);
        assertFalse(activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search)));
        activity.setBackNavigation(false, null, -1);
        toolbar.getMenu().add("overflow");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        ScreenRun.idle();
        assertTrue(toolbar.isOverflowMenuShowing());
    }

    @Test
    public void homeScreenIsAddedOnceAndMeetingsOpenInContent() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        FragmentManager fm = activity.getSupportFragmentManager();
        activity.showHomeFragment();
        assertTrue(ScreenRun.content(fm) instanceof HomeFragment);
        int entries = fm.getBackStackEntryCount();
        activity.showHomeFragment();
        assertTrue(ScreenRun.content(fm) instanceof HomeFragment);
        assertEquals(entries, fm.getBackStackEntryCount());
        activity.showMeetingScreen(null);
        assertTrue(ScreenRun.content(fm) instanceof MeetingFragment);
        assertEquals(MeetingFragment.TAG, ScreenRun.topEntry(fm));
    }

    @Test
    public void homeRefreshTrimsBackStackAndTintsOverflow() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        FragmentManager fm = activity.getSupportFragmentManager();
        org.belrito.iris.managers.Session.getInstance().setUserProfile(null);
        activity.showHomeFragment();
        TextView home = (TextView) ScreenRun.content(fm).getView();
        assertFalse(home.getText().toString().contains("Alice"));
        activity.refreshHomeFragment();
        ScreenRun.await(() -> home.getText().toString().contains("Alice Archer"));
        assertTrue(home.getText().toString(), home.getText().toString().contains("Alice Archer"));

        activity.getNavigator().showFragment(new MeetingFragment(), MeetingFragment.TAG);
        ScreenRun.content(fm);
        activity.popToHomeFragment();
        assertNull(ScreenRun.content(fm));
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals(MessagingFragment.TAG, ScreenRun.topEntry(fm));

        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        activity.showHomeFragment();
        ScreenRun.content(fm);
        toolbar.getMenu().add("overflow");
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        toolbar.layout(0, 0, 800, 100);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.more),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertNotNull(((android.widget.ImageView) found.get(0)).getColorFilter());
    }

    @Test
    public void networkStateSwitchesScreensAndAccessibilityFollowsDialogs() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        FragmentManager fm = activity.getSupportFragmentManager();
        activity.navigateTo(-1, 1007, null, null);
        View directory = ScreenRun.content(fm).getView();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ScreenRun.idle();
        assertFalse(directory.isEnabled());

        android.view.accessibility.AccessibilityManager am = (android.view.accessibility.AccessibilityManager)
                activity.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        View list = fm.findFragmentByTag(MessagingFragment.TAG).getView();
        activity.makeContentNotAccessible();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, list.getImportantForAccessibility());
        activity.makeContentAccessible();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, list.getImportantForAccessibility());
    }

    @Test
    public void phoneRebuildsLayoutAfterRotationWhenResumed() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        View oldContent = activity.findViewById(R.id.content_frame);
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        ScreenRun.controller.configurationChange();
        ScreenRun.idle();
        assertTrue(ScreenRun.controller.get() != activity || activity.findViewById(R.id.content_frame) != oldContent);
    }
}
