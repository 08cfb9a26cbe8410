package org.belrito.iris.activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.OnSplitPaneChangeListener;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.model.CallTarget;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.DrawerItem;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.interfaces.ActivityListener;
import org.belrito.iris.interfaces.SessionState;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.CallTargets;
import org.belrito.iris.managers.LoginManager;
import org.belrito.iris.managers.MyRoomInfo;
import org.belrito.iris.managers.VoicemailManager;
import org.belrito.iris.preferences.Preferences;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.TaskScheduler;
import org.belrito.iris.voicemail.VoicemailFragment;

/**
 * Home screen that hosts the drawer menu, the menu frame and the content frame, and handles
 * clicks, long clicks, menu item clicks and the other listed callbacks for its views.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, OnSplitPaneChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.ItemClickListener, ActivityListener {

    private String currentFragmentTag = null;
    private RecyclerView menuList;
    private DrawerAdapter menuAdapter;
    private ArrayList<DrawerItem> menuItems;
    private Handler handler = new Handler();
    private Runnable refreshRunnable;
    /**
     * Set to true only by signOut and never cleared here. isSigningOut reports it, and while it is
     * true the back stack listener leaves the toolbar and menu alone.
     */
    private boolean keepSession;

    private TextView titleView;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private DrawerLayout drawerLayout;
    MenuItem menuItem;

    private SessionState sessionState;
    private CheckedChangeListener checkedChangeListener;
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;
    private List<BroadcastReceiver> localReceivers = new ArrayList<>();
    private BroadcastReceiver dndReceiver;
    private BroadcastReceiver callStateReceiver;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver errorReceiver;

    /**
     * Pops back to the CallsFragment entry and resets state first. Null arguments become an empty
     * bundle, and a null fm falls back to the support fragment manager.
     */
    public void showCallsFragment(Bundle arguments, FragmentManager fm) {
        popBackStackToTag(CallsFragment.TAG);
        resetState();
        if (arguments == null) {
            arguments = new Bundle();
        }
        // On tablets the call history is shown through the common dialog unless a content id was already chosen
        if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS && getResources().getBoolean(R.bool.isTablet)) {
            // The -1 default means the caller gave no fragmentId. In that case the tablet path
            // marks the bundle with 2004, hands it to the common dialog and adds no fragment here.
            // A caller that already set an id gets the fragment placed directly.
            if (arguments.getInt("fragmentId", -1) == -1) {
                arguments.putInt("fragmentId", 2004);
                showCommonDialog(arguments);
                return;
            }
        }

        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        currentFragmentTag = "Conversation Summary";
        AnalyticsTracker.getInstance().trackScreen(currentFragmentTag);
        int targetId = R.id.content_frame;
        // When recent calls is the landing page, the list goes into the menu frame with no
        // transition. Otherwise it slides into the content frame. resetState runs a second time on
        // this path.
        if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
            resetState();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            targetId = R.id.menu_frame;
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        // An existing CallsFragment is reused by tag. The arguments are set only on a new
        // instance, so a reused one keeps the arguments it was created with.
        Fragment callsFragment = fm.findFragmentByTag(CallsFragment.TAG);
        if (callsFragment == null) {
            AppLog.d("HomeScreenActivity", "CallsFragment not found");
            callsFragment = new CallsFragment();
            callsFragment.setArguments(arguments);
        } else {
            AppLog.d("HomeScreenActivity", "CallsFragment found");
        }
        // The entry is named CallsFragment.TAG so that popBackStackToTag at the top of the next
        // call can return to it.
        fragmentTransaction.addToBackStack(CallsFragment.TAG);
        fragmentTransaction.replace(targetId, callsFragment, CallsFragment.TAG);
        // Allowing state loss lets this commit run after onSaveInstanceState without throwing. The
        // transaction may then be lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * Dispatches a drawer item by its id. position indexes menuItems and is read only for 1018.
     * Cases that return early skip the back stack entry, the action view collapse and the commit,
     * so ft is never committed on those paths.
     */
    public void navigateTo(int position, int id, FragmentManager fm, View view) {
        AppLog.e("HomeScreenActivity", "Launching Support Links fragment");
        Fragment fragment = null;
        String tag = null;
        FragmentTransaction ft = null;

        if (fm != null) {
            ft = fm.beginTransaction();
        } else {
            ft = getSupportFragmentManager().beginTransaction();
            // With no manager passed in, drawer navigation animates and trims the back stack so
            // screens do not pile up. Trimming is skipped when the directory is already shown.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment)) {

                int popSize = 1;
                if (AppHelper.isTablet())
                    popSize = 2;

                // The back stack is popped until at most popSize entries remain. For example, a
                // tablet with 5 entries pops 3 and keeps 2.
                while (getSupportFragmentManager().getBackStackEntryCount() > popSize) {
                    try {
                        getSupportFragmentManager().popBackStackImmediate();
                    } catch (IllegalStateException e) {
                    }
                }
            }

        }

        switch (id) {
            case 1001:
                AppLog.e("HomeScreenActivity", "Launching Messages fragment");
                showMessages();
                return;

            case 1002:
                AppLog.e("HomeScreenActivity", "Launching Call My Room fragment");
                CallTarget call = CallTargets.getInstance().getCurrentTarget();
                // If the target can be called, a context menu on the view offers the call choice.
                // The view is registered only while that menu opens. Otherwise the call starts
                // directly with type 1.
                if (CallManager.getInstance().canCall(call)) {
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                } else {
                    CallManager.getInstance().startCall(this, call, 1);
                }
                break;

            case 1009:
                AppLog.e("HomeScreenActivity", "Launching DialPad fragment");
                fragment = new DialPadFragment();
                tag = DialPadFragment.TAG;
                ft.replace(R.id.content_frame, fragment, tag);
                onNavigationItemShown();
                break;

            case 1005:
                AppLog.e("HomeScreenActivity", "Launching Favories fragment");
                fragment = new FavoritesFragment();
                tag = FavoritesFragment.TAG;
                ft.replace(R.id.content_frame, fragment, tag);
                onNavigationItemShown();
                break;

            case 1006:
                AppLog.e("HomeScreenActivity", "Launching Groups fragment");
                fragment = new GroupsFragment();
                tag = GroupsFragment.TAG;
                ft.replace(R.id.content_frame, fragment, tag);
                onNavigationItemShown();
                break;

            case 1007:
                AppLog.e("HomeScreenActivity", "Launching Directory fragment");
                fragment = new DirectoryFragment();
                tag = DirectoryFragment.TAG;
                ft.replace(R.id.content_frame, fragment, tag);
                onNavigationItemShown();
                break;

            case 1015:
                AppLog.e("HomeScreenActivity", "Launching Preferences fragment");
                fragment = new ContactsFragment();
                tag = ContactsFragment.TAG;
                ft.replace(R.id.content_frame, fragment, tag);
                onNavigationItemShown();
                break;

            case 1010:
                AppLog.e("HomeScreenActivity", "Launching Call History fragment");
                showCallsFragment(null, null);
                onNavigationItemShown();
                return;

            case 1025: {
                AppLog.e("HomeScreenActivity", "Clicked on voice mail option");
                // The fragment is shown when voicemail is enabled. If voicemail is only allowed,
                // the voicemail number is dialled instead. With neither, tag stays null and no
                // back stack entry is added.
                if (Preferences.getInstance().isVoicemailEnabled()) {
                    fragment = new VoicemailFragment();
                    tag = VoicemailFragment.TAG;
                    ft.replace(R.id.content_frame, fragment, tag);
                } else if (Preferences.isVoicemailAllowed()) {
                    CallManager.getInstance().callNumber(this, Preferences.getInstance().getVoicemailNumber(), 1);
                }
                onNavigationItemShown();
                break;
            }
            case 1013:
                AppLog.e("HomeScreenActivity", "Launching Call Forward fragment");
                fragment = new CallForwardFragment();
                Bundle args = new Bundle();
                args.putInt("call_fwd_id", 201);
                fragment.setArguments(args);
                tag = CallForwardFragment.TAG;
                ft.replace(R.id.content_frame, fragment, tag);
                break;

            case 1014:
                AppLog.e("HomeScreenActivity", "Launching Personal Assistant fragment");
                fragment = new PersonalAssistantFragment();
                tag = PersonalAssistantFragment.TAG;
                ft.replace(R.id.content_frame, fragment, tag);
                break;

            case 1017: {
                AppLog.e("HomeScreenActivity", "Launching Update Password fragment");
                showUpdatePassword();
            }
            break;

            case 1020:
                AppLog.e("HomeScreenActivity", "Launching Help WebPage");
                AppHelper.openHelpPage();
                break;

            case 1018:
                AppLog.e("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetailsBean = getConfigDetails();
                if (configDetailsBean != null) {
                    LinkBean linkBean = configDetailsBean.getLinkBean();
                    // For the "direct" link type, the item at position opens its own link. Targets
                    // "main" or "csw" open in the web link fragment, and any other target goes
                    // through fetchContactDetails. This branch always returns without committing
                    // ft, even when the link or its URL is null. Other link types show the support
                    // links list. A null configDetailsBean leaves ft empty.
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        LinkBean.Link link = menuItems.get(position).getLink();
                        if (link != null && link.getUrl() != null) {
                            if (link.getTarget() != null && (link.getTarget().equalsIgnoreCase("main") || link.getTarget().equalsIgnoreCase("csw"))) {
                                showWebLinkFragment(link);
                            } else {
                                fetchContactDetails(link, true, true);
                            }
                        }
                        return;
                    }
                    fragment = new SupportLinksFragment();
                    tag = SupportLinksFragment.TAG;
                    ft.replace(R.id.content_frame, fragment, tag);
                }
                break;

            case 1019:
                AppLog.e("HomeScreenActivity", "Launching About fragment");
                AboutFragment aboutFragment = new AboutFragment();
                tag = AboutFragment.TAG;
                // About is shown by the dialog manager rather than through ft.
                getDialogManager().show(aboutFragment, tag);
                break;

            case 1021:
                AppLog.e("HomeScreenActivity", "Clicked on Signout option");
                LoginManager.getInstance().signOut(this);
                break;

            case 1034:
                AppLog.e("HomeScreenActivity", "Launching Call Settings fragment");
                fragment = new CallSettingsFragment();
                tag = DirectoryFragment.TAG;
                ft.replace(R.id.content_frame, fragment, tag);

                break;
            case 1029:
                AppLog.e("HomeScreenActivity", "Clicked on call pull option");
                startPullCall(false);
                break;

            case 1031:
                showPresenceMenu();
                break;

            case 1032:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                showProfile();
                break;

            case 1033:
                showMenuSettings();
                break;

            default:
                break;
        }

        // Only cases that set a tag add a back stack entry. The commit below still runs for every
        // case that reaches it, including ones that put nothing into ft.
        if (tag != null) {
            ft.addToBackStack(tag);
        }

        // Collapses an expanded action view so it does not stay open over the new screen.
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }

        ft.commitAllowingStateLoss();
    }

    public void showUpdatePassword() {
        UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        getDialogManager().show(updatePasswordFragment, UpdatePasswordFragment.TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.presence_container:
                // The presence menu opens only when both checks pass. Otherwise the header tap
                // falls back to the profile.
                if (VoicemailManager.getInstance().isEnabled(this) && AppHelper.isPresenceSupported()) {
                    showPresenceMenu();
                } else {
                    showProfile();
                }
                break;
            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                showProfile();
                break;

            case R.id.callRoomId:
                drawerLayout.closeDrawers();
                // Both room shortcuts sync with the server before acting on the current call
                // target.
                syncWithServer();
                CallTarget call = CallTargets.getInstance().getCurrentTarget();
                if (CallManager.getInstance().canCall(call)) {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                } else {
                    CallManager.getInstance().startCall(this, call, 1);
                }
                break;

            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                syncWithServer();
                joinRoomFromSideMenu();
                break;
            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                startPullCall(false);
                break;

            case R.id.toolbar_cancel:
                handleBackPress(false);
                break;
            case R.id.more:
            case R.id.notificationPanel:
                requestSlidingLayerToggle();
                // Both ids open system notifications with request code 10020. Results arrive
                // through onActivityResult under that code.
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;

            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;

            case R.id.shortcut_more_layout:
                AppLog.d("HomeScreenActivity", "Onclick of More");
                drawerLayout.closeDrawers();
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                break;
            case R.id.cancel:
                requestSlidingLayerToggle();
                break;
            case R.id.call_progress_bar:
                if (Preferences.getInstance().isCallInProgress()) {
                    Preferences.getInstance().cancelCall();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs during sign-out. All steps share one try block, so an exception stops the steps after
     * it (for example, the receivers are left registered) and is only logged.
     */
    private void clearSessionData() {
        AppLog.d("HomeScreenActivity", "[logout] HomeScreenActivity cleanUpData Started");
        try {
            if (menuAdapter != null && menuItems != null) {
                menuItems.clear();
                refreshMenuOnUi();
            }
            MessagingFragment messaging = (MessagingFragment) getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG);
            if (null != messaging) {
                messaging.cleanUp();
            }
            // The cache is cleared on the UI thread because a WebView must be created there.
            runOnUiThread(
                    () ->
                            clearWebViewCache()
            );
            clearCookies();
            unregisterLocalReceiver(callStateReceiver);
            unregisterLocalReceiver(dndReceiver);
            unregisterLocalReceiver(errorReceiver);
            unregisterLocalReceiver(connectivityReceiver);
            unregisterGlobalReceiver(broadcastReceiver);
        } catch (Exception e) {
            AppLog.error("HomeScreenActivity", "[logout] " + e.getMessage(), e);
        }
        AppLog.d("HomeScreenActivity", "[logout] HomeScreenActivity cleanUpData Completed");
    }

    private void clearWebViewCache()
    {
        // The WebView cache is per application, so clearing it through a throwaway instance clears
        // it for every WebView in the app.
        WebView view = new WebView(this);
        view.clearCache(true);
    }

    private void clearCookies() {
        // From API level 22 the CookieManager calls are used. The null callback means the removal
        // result is not awaited, and flush writes the change to storage. Older levels go through
        // CookieSyncManager and sync explicitly.
        if (Build.VERSION.SDK_INT >= 22) {
            try {
                AppLog.d("HomeScreenActivity", "clear cookies above lollipop");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } catch (Exception e) {
                AppLog.error("HomeScreenActivity", "Error while clearing cookies", e);
            }
        } else {
            try {
                AppLog.d("HomeScreenActivity", "clear cookies below lollipop");
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
                cookieSyncManager.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncManager.stopSync();
                cookieSyncManager.sync();
            } catch (Exception e) {
                AppLog.error("HomeScreenActivity", "Error while clearing cookies", e);
            }
        }
    }

    /**
     * Returns true if current state of the activity is 'isSigningOut'.
     */
    public boolean isSigningOut() {
        return keepSession;
    }

    public void signOut(boolean isIrisOnIrisSignOutClick) {
        // Set before any teardown, so back stack changes caused by the cleanup do not touch the
        // toolbar or the menu.
        keepSession = true;
        AppLog.d("HomeScreenActivity", "[logout] Signing out...");
        clearSessionData();
        ((IrisApp) AppHelper.getApplication()).logout(isIrisOnIrisSignOutClick, this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String callingNumber = null;
        Intent intent = item.getIntent();
        if (intent != null && intent.hasExtra("callingNumber")) {
            callingNumber = intent.getStringExtra("callingNumber");
        }

        switch (item.getItemId()) {
            case R.id.video_call:
                AppLog.d("HomeScreenActivity", "Establishing video call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallManager.getInstance().callNumber(this, callingNumber, 2);
                } else {
                    CallTarget call = CallTargets.getInstance().getCurrentTarget();
                    CallManager.getInstance().startCall(this, call, 2);
                }
                break;
            case R.id.voice_call:
                AppLog.d("HomeScreenActivity", "Establishing voice call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallManager.getInstance().callNumber(this, callingNumber, 1);
                } else {
                    CallTarget call = CallTargets.getInstance().getCurrentTarget();
                    CallManager.getInstance().startCall(this, call, 1);
                }
                break;
            case R.id.emailMyRoomInvitation:
                AppLog.d("HomeScreenActivity", "Onclick of Email My Room Invitation");
                String invitation = MyRoomInfo.getInstance().getRoomInvitation();
                // An empty invitation or link shows the "unable to process" toast instead of
                // sending or copying.
                if (!TextUtils.isEmpty(invitation)) {
                    AppHelper.sendEmail(this, String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name)), invitation, null, null);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyMyRoomInvitation:
                AppLog.d("HomeScreenActivity", "Onclick of Copy My Room Invitation");
                String myRoomInvitation = MyRoomInfo.getInstance().getRoomInvitation();
                if (!TextUtils.isEmpty(myRoomInvitation)) {
                    AppHelper.copyText(this, myRoomInvitation);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyGuestJoinLink:
                AppLog.d("HomeScreenActivity", "Onclick of Copy Guest Join Link");
                String guestJoinLink = MyRoomInfo.getInstance().getGuestJoinLink();
                if (!TextUtils.isEmpty(guestJoinLink)) {
                    AppHelper.copyText(this, guestJoinLink);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on a call-room shortcut starts a call with type 4097 right away and skips
        // the context menu used for a normal click.
        if (v.getId() == R.id.shortcut_call_room_layout || v.getId() == R.id.callRoomId) {
            drawerLayout.closeDrawers();
            CallTarget call = CallTargets.getInstance().getCurrentTarget();
            CallManager.getInstance().startCall(this, call, 4097);
            return true;
        }
        return false;
    }

    public void scheduleTask() {
        TaskScheduler taskScheduler = new TaskScheduler(this);
        taskScheduler.start();
        // refreshRunnable runs once, 20000 ms (20 s) after scheduling.
        handler.postDelayed(refreshRunnable, 20000L);
    }

    public void postSetup() {
        // Posting defers initHomeScreen to a later pass of the main looper, after the current work
        // has finished.
        handler.post(
                () ->
                        initHomeScreen()
        );
    }

    private void initHomeScreen() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            updateMenuIfNeeded();
        }
        updateRecentCallsState(false);
        updateSliderMenu();
        menuList.setAdapter(menuAdapter);
        // The refresh interval is one hour, which is 3,600,000 ms.
        Preferences.getInstance().setRefreshInterval(TimeUnit.HOURS.toMillis(1));

        updateNavigationIcon(true, this, -1);

        // Keeps the toolbar in step with the back stack. An empty content frame shows the menu
        // frame fragment's toolbar, and text size is applied only for a content fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (keepSession) {
                    return;
                }
                Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (isContentFrameEmpty()) {
                    Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                    updateToolbarForFragment(menuFragment);
                } else {
                    updateToolbarForFragment(contentFragment);
                    applyTextSize((TextView) toolbar.findViewById(R.id.toolbar_subtitle), (TextView) toolbar.findViewById(R.id.toolbar_title));
                }
                AppLog.d("HomeScreenActivity", "onBackStackChange " + contentFragment);
                // The menu refresh is posted so that it runs after the current back stack change
                // has been handled.
                handler.post(this::refreshMenu);
            }

            private void refreshMenu() {
                refreshMenuFrame();
            }
        });
    }

}
