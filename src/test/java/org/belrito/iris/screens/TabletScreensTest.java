package org.belrito.iris.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.access4.connect.android.R;

import org.belrito.iris.TestBackend;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.*;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

/** Tablet paths: common dialog, split view, home screen and the back-stack move on re-layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletScreensTest {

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

    private static CommonDialogFragment dialog(HomeScreenActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return (CommonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
    }

    @Test
    public void drawerRowOpensCommonDialogAndBackClosesIt() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        int position = ScreenRun.position(activity, 1007);
        activity.onDrawerItemClick(position);
        CommonDialogFragment dialog = dialog(activity);
        assertEquals(1007, dialog.getArguments().getInt("fragmentId"));
        assertEquals(position, dialog.getArguments().getInt("position"));
        FragmentManager inner = activity.getCommonDialogFragmentManager();
        assertTrue(ScreenRun.content(inner) instanceof DirectoryFragment);
        assertFalse(activity.isCommonDialogShowing());

        activity.navigateTo(-1, 1005, inner, null);
        assertTrue(ScreenRun.content(inner) instanceof FavoritesFragment);
        activity.handleBackPress(true);
        assertTrue(ScreenRun.content(inner) instanceof DirectoryFragment);
        activity.handleBackPress(true);
        assertNull(dialog(activity));
        assertTrue(activity.isCommonDialogShowing());

        activity.onDrawerItemClick(ScreenRun.position(activity, 1034));
        dialog(activity);
        assertTrue(ScreenRun.content(activity.getCommonDialogFragmentManager()) instanceof CallSettingsFragment);
        activity.dismissAllDialogs(activity.getSupportFragmentManager());
        assertNull(dialog(activity));
    }

    @Test
    public void onlyTopLevelIdsOpenInTheCommonDialog() throws Exception {
        PreferenceUtil.putInt("voicemail_count", 2);
        HomeScreenActivity activity = ScreenRun.start();
        activity.onDrawerItemClick(ScreenRun.position(activity, 1010));
        assertEquals(2004, dialog(activity).getArguments().getInt("fragmentId"));
        activity.dismissCommonDialog();
        // voicemail opens in the dialog only while its notifications are suppressed
        activity.onDrawerItemClick(ScreenRun.position(activity, 1025));
        assertNull(dialog(activity));
        PreferenceUtil.putBoolean("voicemail_notification_suppressed", true);
        activity.onDrawerItemClick(ScreenRun.position(activity, 1025));
        assertEquals(1025, dialog(activity).getArguments().getInt("fragmentId"));
        activity.dismissCommonDialog();
        activity.onDrawerItemClick(ScreenRun.position(activity, 1019));
        assertNull(dialog(activity));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG));
    }

    @Test
    public void homeScreenOpensInCommonDialogAndRefreshes() throws Exception {
        HomeScreenActivity activity = ScreenRun.start();
        activity.showHomeFragment();
        assertEquals(2005, dialog(activity).getArguments().getInt("fragmentId"));
        FragmentManager inner = activity.getCommonDialogFragmentManager();
        TextView home = (TextView) ScreenRun.content(inner).getView();
        org.belrito.iris.managers.Session.getInstance().setUserProfile(null);
        activity.refreshHomeFragment();
        ScreenRun.await(() -> home.getText().toString().contains("Alice"));
        assertTrue(home.getText().toString().contains("Alice Archer"));
    }

    @Test
    public void splitViewShowsListThenConversationAndBackDismissesIt() throws Exception {
        PreferenceUtil.putInt("landing_page", 2);
        HomeScreenActivity activity = ScreenRun.start();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("fragmentId", 2008);
        activity.showSplitView(args);
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.executePendingTransactions();
        SplitViewFragment split = (SplitViewFragment) fm.findFragmentByTag("SplitViewFragment");
        split.getChildFragmentManager().executePendingTransactions();
        assertTrue(split.hasFragmentTag(MessagingFragment.TAG));
        assertFalse(split.hasFragmentTag(MainFragment.TAG));

        android.os.Bundle chat = new android.os.Bundle();
        chat.putInt("fragmentId", 2009);
        org.belrito.iris.datamodel.db.MessageBean message = new org.belrito.iris.datamodel.db.MessageBean();
        message.setMsgId("m1");
        message.setWindowId("bob@iris.test");
        message.setFrom("bob@iris.test");
        message.setTo("alice@iris.test");
        chat.putSerializable("message", message);
        activity.showSplitView(chat);
        fm.executePendingTransactions();
        assertSame(split, fm.findFragmentByTag("SplitViewFragment"));
        split.getChildFragmentManager().executePendingTransactions();
        assertTrue(split.hasFragmentTag(MainFragment.TAG));

        activity.onBackPressed();
        fm.executePendingTransactions();
        assertNull(fm.findFragmentByTag("SplitViewFragment"));
    }

    @Test
    public void relayoutMovesBackStackIntoCommonDialogAndBack() throws Exception {
        PreferenceUtil.putBoolean("feature_back_stack_save", true);
        HomeScreenActivity activity = ScreenRun.start();
        FragmentManager fm = activity.getSupportFragmentManager();
        activity.navigateTo(-1, 1007, null, null);
        activity.getNavigator().showFragment(new PersonalAssistantFragment(), PersonalAssistantFragment.TAG);
        activity.getNavigator().showFragment(new MeetingFragment(), MeetingFragment.TAG);
        ScreenRun.content(fm);
        RuntimeEnvironment.setQualifiers("+land");
        ScreenRun.controller.configurationChange();
        ScreenRun.idle();
        assertSame(activity, ScreenRun.controller.get());
        // the messages list stays; the directory and the screens above it move into the dialog
        assertEquals(1, fm.getBackStackEntryCount());
        FragmentManager inner = activity.getCommonDialogFragmentManager();
        assertTrue(ScreenRun.content(inner) instanceof MeetingFragment);
        assertEquals(3, inner.getBackStackEntryCount());

        RuntimeEnvironment.setQualifiers("sw480dp-w480dp-h800dp-large-port");
        ScreenRun.controller.configurationChange();
        ScreenRun.idle();
        assertNull(dialog(activity));
        assertTrue(ScreenRun.content(fm) instanceof MeetingFragment);
        assertEquals(4, fm.getBackStackEntryCount());
    }
}
