/*
 * Phone-layout navigation tests built on ScreenTest's start, row, content and top helpers. Each
 * test opens screens through drawer taps, navigateTo with numeric ids, back presses, or toolbar
 * and menu actions. It then checks which fragment content() finds in content_frame and which name
 * top() reads from the last back-stack entry. Other tests cover the home screen, network loss,
 * accessibility and rotation. content() runs pending transactions before each read, so every
 * assert sees committed fragments.
 */
package org.belrito.iris.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.access4.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.*;
import org.belrito.iris.managers.Session;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Phone navigation: drawer rows, navigateTo, back handling, toolbar and menu rules. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends ScreenTest {

    @Test
    public void drawerRowTapOpensItsScreen() throws Exception {
        HomeScreenActivity a = start();
        // row() turns the drawer id into the adapter position that onDrawerItemClick expects.
        a.onDrawerItemClick(row(a, 1006));
        FragmentManager fm = a.getSupportFragmentManager();
        assertTrue(content(fm) instanceof GroupsFragment);
        // The back-stack entry pushed for a screen carries the fragment's TAG as its name.
        assertEquals(GroupsFragment.TAG, top(fm));
    }

    @Test
    public void navigateToOpensEveryDrawerScreen() throws Exception {
        HomeScreenActivity a = start();
        FragmentManager fm = a.getSupportFragmentManager();
        // ids and screens are parallel arrays: navigating to ids[i] must show an instance of
        // exactly screens[i], since assertSame rejects subclasses.
        int[] ids = {1005, 1006, 1007, 1009, 1013, 1014, 1015, 1025, 1034, 1010};
        Class<?>[] screens = {FavoritesFragment.class, GroupsFragment.class, DirectoryFragment.class,
                DialPadFragment.class, CallForwardFragment.class, PersonalAssistantFragment.class,
                ContactsFragment.class, VoicemailFragment.class, CallSettingsFragment.class, CallsFragment.class};
        for (int i = 0; i < ids.length; i++) {
            a.navigateTo(-1, ids[i], null, null);
            Fragment shown = content(fm);
            assertSame(screens[i], shown.getClass());
            // Every navigation names its new top entry after the shown fragment's tag.
            assertEquals(shown.getTag(), top(fm));
        }
        a.navigateTo(-1, 1001, null, null);
        content(fm);
        // This id is checked in menu_frame instead of content_frame.
        assertTrue(fm.findFragmentById(R.id.menu_frame) instanceof MessagingFragment);
        // dialogs add no back-stack entry
        int entries = fm.getBackStackEntryCount();
        // These two ids open AboutFragment and UpdatePasswordFragment, which are found by tag. The
        // unchanged entry count shows that neither one added a back-stack entry.
        a.navigateTo(-1, 1019, null, null);
        a.navigateTo(-1, 1017, null, null);
        content(fm);
        assertNotNull(fm.findFragmentByTag(AboutFragment.TAG));
        assertNotNull(fm.findFragmentByTag(UpdatePasswordFragment.TAG));
        assertEquals(entries, fm.getBackStackEntryCount());
        // once the state is saved the stack can't be trimmed, and navigation still goes on
        a.navigateTo(-1, 1005, null, null);
        // pause().stop() saves the activity state before the next navigateTo.
        controller.pause().stop();
        a.navigateTo(-1, 1006, null, null);
        assertTrue(content(fm) instanceof GroupsFragment);
    }

    @Test
    public void backPressClosesDrawerThenSearchThenSendsRootToBack() throws Exception {
        HomeScreenActivity a = start();
        FragmentManager fm = a.getSupportFragmentManager();
        DrawerLayout drawer = a.findViewById(R.id.DrawerLayout);
        a.navigateTo(-1, 1007, null, null);
        content(fm);
        // With the drawer open, the first back press only closes it, and the directory stays in
        // place.
        drawer.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        assertTrue(content(fm) instanceof DirectoryFragment);
        drawer.closeDrawer(GravityCompat.START, false);
        MenuItem search = ((Toolbar) a.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
        // Expands the search action so the next back press has an expanded search to collapse.
        search.expandActionView();
        a.onBackPressed();
        assertFalse(search.isActionViewExpanded());
        // collapsing the search over the directory also goes back from it
        assertNull(content(fm));
        // With no content fragment left, the content toolbar is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.content_tool_bar).getVisibility());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // When nothing is left to pop, back moves the task to the background and does not finish
        // the activity.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void meetingScreenThenCancelTapAndHandleBackPressKeepTheBottomEntry() throws Exception {
        HomeScreenActivity a = start();
        FragmentManager fm = a.getSupportFragmentManager();
        a.navigateTo(-1, 1007, null, null);
        // The meeting screen is pushed over the directory, so tapping cancel in the toolbar pops
        // back to the directory.
        a.showMeetingScreen(null);
        assertTrue(content(fm) instanceof MeetingFragment);
        assertEquals(MeetingFragment.TAG, top(fm));
        a.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel).performClick();
        assertTrue(content(fm) instanceof DirectoryFragment);
        a.handleBackPress(false);
        assertNull(content(fm));
        // The first handleBackPress(false) empties content_frame. The second one leaves
        // MessagingFragment's entry at the top of the stack.
        a.handleBackPress(false);
        assertEquals(MessagingFragment.TAG, top(fm));
    }

    @Test
    public void toolbarShowsSaveOnEditScreensAndCancelElsewhere() throws Exception {
        HomeScreenActivity a = start();
        TextView cancel = a.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_cancel);
        // This id opens CallForwardFragment, one of the screens that puts "Save" in the cancel
        // slot and gives the custom toolbar root a positive width.
        a.navigateTo(-1, 1013, null, null);
        content(a.getSupportFragmentManager());
        assertEquals(a.getString(R.string.save), cancel.getText().toString());
        assertTrue(a.findViewById(R.id.customToolbarRoot).getLayoutParams().width > 0);

        a.navigateTo(-1, 1007, null, null);
        content(a.getSupportFragmentManager());
        assertEquals(View.GONE, cancel.getVisibility());
        // the directory keeps the toolbar as it is
        cancel.setVisibility(View.VISIBLE);
        // Re-checking the content with the directory open leaves the cancel view visible, as the
        // test set it.
        a.checkContentFragment();
        assertEquals(View.VISIBLE, cancel.getVisibility());
    }

    @Test
    public void backNavigationSetsIconBlocksMenuAndMenuKeyOpensOverflow() throws Exception {
        HomeScreenActivity a = start();
        a.navigateTo(-1, 1007, null, null);
        content(a.getSupportFragmentManager());
        Toolbar toolbar = a.findViewById(R.id.content_tool_bar);
        // An array, so that the click lambda can record that it ran.
        boolean[] clicked = {false};
        a.setBackNavigation(true, v -> clicked[0] = true, R.drawable.action_top_nav_arrow);
        // Clicks every ImageButton child of the toolbar, so the navigation button set by
        // setBackNavigation is clicked as well.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(clicked[0]);
        // While back navigation is on, selecting an option returns false.
        assertFalse(a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search)));
        a.setBackNavigation(false, null, -1);
        // Adds an item so the overflow menu has something to show when the menu key is pressed.
        toolbar.getMenu().add("overflow");
        KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_MENU, menuKey));
        // The overflow opens on a posted step, so the looper is idled before the check.
        idle();
        assertTrue(toolbar.isOverflowMenuShowing());
    }

    @Test
    public void homeScreenAddedOnceRefreshesThenTrimsBackStackAndTintsOverflow() throws Exception {
        HomeScreenActivity a = start();
        FragmentManager fm = a.getSupportFragmentManager();
        // Clears the profile, so that the home text lacks the name until refreshHomeFragment loads
        // it again.
        Session.getInstance().setUserProfile(null);
        a.showHomeFragment();
        TextView home = (TextView) content(fm).getView();
        int entries = fm.getBackStackEntryCount();
        // Showing the home screen again adds no back-stack entry.
        a.showHomeFragment();
        assertEquals(entries, fm.getBackStackEntryCount());
        assertFalse(home.getText().toString().contains("Alice"));
        a.refreshHomeFragment();
        // await gives up silently after about 5 s, which is why the assert below repeats the
        // condition.
        await(() -> home.getText().toString().contains("Alice Archer"));
        assertTrue(home.getText().toString().contains("Alice Archer"));

        Toolbar toolbar = a.findViewById(R.id.content_tool_bar);
        toolbar.getMenu().add("overflow");
        // Measures and lays out the toolbar at 800 by 100, so that the overflow button exists and
        // can be found by its "more" content description.
        toolbar.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        toolbar.layout(0, 0, 800, 100);
        ArrayList<View> found = new ArrayList<>();
        View decor = a.getWindow().getDecorView();
        decor.findViewsWithText(found, a.getString(R.string.more), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Dispatching a global layout is what the test relies on to tint the overflow icon. The
        // first view found must then have a color filter.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNotNull(((ImageView) found.get(0)).getColorFilter());

        a.popToHomeFragment();
        assertNull(content(fm));
        // popToHomeFragment leaves one entry, MessagingFragment, and an empty content_frame.
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals(MessagingFragment.TAG, top(fm));
    }

    @Test
    public void networkStateSwitchesScreensAndAccessibilityFollowsDialogs() throws Exception {
        HomeScreenActivity a = start();
        FragmentManager fm = a.getSupportFragmentManager();
        a.navigateTo(-1, 1007, null, null);
        View directory = content(fm).getView();
        // A null active network plus the connectivity broadcast makes the app treat the network as
        // lost, which disables the directory's view.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(directory.isEnabled());

        // Accessibility must be enabled for the two calls to change the menu list's
        // importantForAccessibility.
        shadowOf((AccessibilityManager) a.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        View list = fm.findFragmentById(R.id.menu_frame).getView();
        a.makeContentNotAccessible();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, list.getImportantForAccessibility());
        a.makeContentAccessible();
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, list.getImportantForAccessibility());
    }

    @Test
    public void phoneRebuildsLayoutAfterRotationWhenResumed() throws Exception {
        HomeScreenActivity a = start();
        a.navigateTo(-1, 1007, null, null);
        FragmentManager fm = a.getSupportFragmentManager();
        content(fm);
        View oldContent = a.findViewById(R.id.content_frame);
        // "+land" adds landscape to the current qualifiers before the configuration change is
        // pushed to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // phones rebuild only after the change has been handled
        assertSame(oldContent, a.findViewById(R.id.content_frame));
        // The rebuild runs only once the looper is idled, after which content_frame is a new view.
        idle();
        assertNotSame(oldContent, a.findViewById(R.id.content_frame));
        // the open screen stays, in the new layout
        assertSame(a.findViewById(R.id.content_frame), content(fm).getView().getParent());
        assertTrue(content(fm) instanceof DirectoryFragment);
    }
}
