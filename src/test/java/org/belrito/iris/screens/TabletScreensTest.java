/*
 * Tablet tests run under the sw600dp qualifier. Here drawer rows and the home screen open in a
 * CommonDialogFragment, which has its own inner fragment manager, instead of in content_frame. The
 * tests check the dialog's fragmentId and position arguments, navigation and back handling inside
 * the dialog, and dismissal. They also cover ids that the dialog records under another number, the
 * split view of list and conversation, and how a re-layout moves back-stack entries between the
 * main manager and the dialog.
 */
package org.belrito.iris.screens;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.*;
import org.belrito.iris.managers.Session;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Tablet paths: common dialog, split view, home screen and the back-stack move on re-layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletScreensTest extends ScreenTest {

    /**
     * Runs pending transactions before the lookup, so a dialog that was just shown or dismissed is
     * seen. Returns null when no dialog is open.
     */
    private static CommonDialogFragment dialog(HomeScreenActivity a) {
        a.getSupportFragmentManager().executePendingTransactions();
        return (CommonDialogFragment) a.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
    }

    @Test
    public void drawerRowOpensCommonDialogAndBackClosesIt() throws Exception {
        HomeScreenActivity a = start();
        int position = row(a, 1007);
        a.onDrawerItemClick(position);
        CommonDialogFragment dialog = dialog(a);
        assertEquals(1007, dialog.getArguments().getInt("fragmentId"));
        assertEquals(position, dialog.getArguments().getInt("position"));
        // The dialog's inner manager. content() on it reads the screen shown inside the dialog.
        FragmentManager inner = a.getCommonDialogFragmentManager();
        assertTrue(content(inner) instanceof DirectoryFragment);
        assertFalse(a.isCommonDialogHidden());

        // Passing the inner manager pushes favorites inside the dialog. handleBackPress(true) pops
        // there first, and the second press dismisses the dialog.
        a.navigateTo(-1, 1005, inner, null);
        assertTrue(content(inner) instanceof FavoritesFragment);
        a.handleBackPress(true);
        assertTrue(content(inner) instanceof DirectoryFragment);
        a.handleBackPress(true);
        assertNull(dialog(a));
        assertTrue(a.isCommonDialogHidden());

        a.onDrawerItemClick(row(a, 1034));
        dialog(a);
        assertTrue(content(a.getCommonDialogFragmentManager()) instanceof CallSettingsFragment);
        a.dismissAllDialogs(a.getSupportFragmentManager());
        assertNull(dialog(a));
    }

    @Test
    public void callSettingsOpenCallFromInTheCommonDialog() throws Exception {
        HomeScreenActivity a = start();
        a.onDrawerItemClick(row(a, 1034));
        dialog(a);
        FragmentManager inner = a.getCommonDialogFragmentManager();
        ((ViewGroup) content(inner).getView()).getChildAt(0).performClick();
        assertTrue(content(inner) instanceof CallFromFragment);
    }

    @Test
    public void supportLinksShowTheirListInTheCommonDialog() throws Exception {
        // Signs in as dave after the base class signed in alice. The support links row only
        // appears for dave's account once data has loaded, hence the wait for a position above 0.
        TestBackend.signIn("dave@iris.test", "secret");
        HomeScreenActivity a = start();
        await(() -> row(a, 1018) > 0);
        a.onDrawerItemClick(row(a, 1018));
        dialog(a);
        ViewGroup links = (ViewGroup) content(a.getCommonDialogFragmentManager()).getView();
        assertEquals("help", ((TextView) links.getChildAt(0)).getText().toString());
    }

    @Test
    public void onlyTopLevelIdsOpenInTheCommonDialog() throws Exception {
        // Stored before start(), so the activity reads it while launching.
        PreferenceUtil.putInt("voicemail_count", 2);
        HomeScreenActivity a = start();
        a.onDrawerItemClick(row(a, 1010));
        // The dialog records this row under fragmentId 2004 instead of 1010.
        assertEquals(2004, dialog(a).getArguments().getInt("fragmentId"));
        a.dismissCommonDialog();
        // voicemail opens in the dialog only while its notifications are suppressed
        a.onDrawerItemClick(row(a, 1025));
        // Without the suppression preference, this row opens no dialog.
        assertNull(dialog(a));
        PreferenceUtil.putBoolean("voicemail_notification_suppressed", true);
        a.onDrawerItemClick(row(a, 1025));
        assertEquals(1025, dialog(a).getArguments().getInt("fragmentId"));
    }

    @Test
    public void homeScreenOpensInCommonDialogAndRefreshes() throws Exception {
        HomeScreenActivity a = start();
        a.showHomeFragment();
        // The home screen is recorded in the dialog as fragmentId 2005.
        assertEquals(2005, dialog(a).getArguments().getInt("fragmentId"));
        FragmentManager inner = a.getCommonDialogFragmentManager();
        TextView home = (TextView) content(inner).getView();
        Session.getInstance().setUserProfile(null);
        a.refreshHomeFragment();
        await(() -> home.getText().toString().contains("Alice"));
        assertTrue(home.getText().toString().contains("Alice Archer"));
    }

    @Test
    public void splitViewShowsListThenConversationAndBackDismissesIt() throws Exception {
        PreferenceUtil.putInt("landing_page", 2);
        HomeScreenActivity a = start();
        Bundle args = new Bundle();
        args.putInt("fragmentId", 2008);
        // fragmentId 2008 shows the split view with MessagingFragment as its list.
        a.showSplitView(args);
        FragmentManager fm = a.getSupportFragmentManager();
        content(fm);
        SplitViewFragment split = (SplitViewFragment) fm.findFragmentByTag("SplitViewFragment");
        content(split.getChildFragmentManager());
        assertTrue(split.hasFragmentTag(MessagingFragment.TAG));

        Bundle chat = new Bundle();
        chat.putInt("fragmentId", 2009);
        MessageBean message = new MessageBean();
        message.setMsgId("m1");
        message.setWindowId("bob@iris.test");
        chat.putSerializable("message", message);
        a.showSplitView(chat);
        content(fm);
        // The second call reuses the same SplitViewFragment. fragmentId 2009 with a message shows
        // MainFragment, and the list stays visible.
        assertSame(split, fm.findFragmentByTag("SplitViewFragment"));
        content(split.getChildFragmentManager());
        assertTrue(split.hasFragmentTag(MainFragment.TAG));
        assertTrue(a.isListShowing());

        // Back removes the whole split view.
        a.onBackPressed();
        content(fm);
        assertNull(fm.findFragmentByTag("SplitViewFragment"));
    }

    @Test
    public void relayoutMovesBackStackIntoCommonDialogAndBack() throws Exception {
        // Turned on before start(), so that the re-layout moves the back stack instead of dropping
        // it.
        PreferenceUtil.putBoolean("feature_back_stack_save", true);
        HomeScreenActivity a = start();
        FragmentManager fm = a.getSupportFragmentManager();
        a.navigateTo(-1, 1007, null, null);
        // getNavigator() pushes two more screens above the directory, giving four entries with the
        // messages list.
        a.getNavigator().showFragment(new PersonalAssistantFragment(), PersonalAssistantFragment.TAG);
        a.getNavigator().showFragment(new MeetingFragment(), MeetingFragment.TAG);
        content(fm);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        // the messages list stays; the directory and the screens above it move into the dialog
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.content_tool_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_title).getVisibility());
        FragmentManager inner = a.getCommonDialogFragmentManager();
        assertTrue(content(inner) instanceof MeetingFragment);
        assertEquals(3, inner.getBackStackEntryCount());

        // These qualifiers give a smallest width of 480 dp, below sw600dp. The dialog's 3 entries
        // return to the main stack: 1 + 3 = 4, with MeetingFragment shown in content_frame.
        RuntimeEnvironment.setQualifiers("sw480dp-w480dp-h800dp-large-port");
        controller.configurationChange();
        idle();
        assertNull(dialog(a));
        assertTrue(content(fm) instanceof MeetingFragment);
        assertEquals(4, fm.getBackStackEntryCount());
    }
}
