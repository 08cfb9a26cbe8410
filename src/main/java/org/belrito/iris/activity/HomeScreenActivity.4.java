package org.belrito.iris.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UCConfiguration;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.contacts.ContactsSupport;
import com.belrito.android.log.Logger;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.app.AppModel;
import org.belrito.iris.core.Preferences;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.CallProgressFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.listener.LocationSession;
import org.belrito.iris.manager.BackgroundTasks;
import org.belrito.iris.manager.ContactsStore;
import org.belrito.iris.manager.Session;
import org.belrito.iris.manager.SyncManager;
import org.belrito.iris.manager.VoicemailManager;
import org.belrito.iris.presence.PresenceRegistry;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.LoggingUtil;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Home screen that hosts a list fragment in menu_frame and a detail fragment in content_frame,
 * along with the navigation drawer, toolbar search and the split-view dialog. needsRefresh is
 * false until the first onPause, so it separates the first resume from later ones.
 */
public class HomeScreenActivity extends BaseActivity
        implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.ItemClickListener, ActivityListener {
    private static final String TAG = "HomeScreenActivity";
    private static final String LOG_TAG = "AutomaticUpdateCheck";
    private ConnectivityReceiver connectivityReceiver2 = new ConnectivityReceiver();
    private LocationSession sessionState;
    private boolean keepSession;
    private boolean needsRefresh;
    private Handler handler = new Handler();
    private Intent missedCallIntent;
    private Intent deferredIntent;
    MenuItem menuItem;
    private boolean backButtonActive = false;
    private RelativeLayout offlineBanner;
    private Intent groupChatIntent;
    private boolean active = false;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private AppModel appModel;
    private DrawerLayout drawerLayout;
    private DrawerAdapter menuAdapter;
    private TextView titleView, badgeView;
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
    private Intent pendingIntent;
    private String currentFragmentTag = null;
    private View contentView;
    private Dialog dialog;
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private BroadcastReceiver callStateReceiver;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver dndReceiver;
    private PresenceManager.PresenceNotification presenceNotification;
    private Runnable refreshRunnable;
    private ContactsObserver contactsObserver;

    /**
     * Wires the toolbar search item. Expand and collapse pick the fragment manager in a fixed
     * order: common dialog first, then split view, then the activity's own manager. This way the
     * fragment that is actually on screen gets the search state.
     */
    public void setupSearchView(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        AppHelper.tintDrawable(menuItem.getIcon(), R.color.PrimaryText);
        AppHelper.tintDrawableResource(R.drawable.action_top_nav_arrow, R.color.PrimaryText);
        MenuItemCompat.setContentDescription(menuItem, getString(R.string.ctd_searchButton));
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger.info(TAG, "Setting visibility of FAB button to invisible based on search option expansion");
                ((SearchView) item.getActionView()).setOnQueryTextListener(HomeScreenActivity.this);
                FragmentManager fragmentManager = getCommonDialogFragmentManager();
                if (null == fragmentManager) {
                    fragmentManager = getSplitViewFragmentManager();
                }
                if (null == fragmentManager) {
                    fragmentManager = getSupportFragmentManager();

                }

                // While the toolbar search is expanded, the messaging list in menu_frame gets
                // setSearchActive(false). The collapse path sets it back to true.
                Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (fragment instanceof MessagingFragment) {
                    ((MessagingFragment) fragment).setSearchActive(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Logger.info(TAG, "Setting visibility of FAB button to visible based on search option expansion");
                FragmentManager fragmentManager = getCommonDialogFragmentManager();
                if (null == fragmentManager) {
                    fragmentManager = getSplitViewFragmentManager();
                }
                if (null == fragmentManager) {
                    fragmentManager = getSupportFragmentManager();

                }
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment instanceof DirectoryFragment) {
                    // With a directory in content_frame, collapsing search also performs a back
                    // navigation.
                    handleBackPress(getResources().getBoolean(R.bool.isTablet));
                } else if (fragment instanceof MessagingFragment) {
                    MessagingFragment messagingFragment = (MessagingFragment) fragment;
                    messagingFragment.setSearchActive(true);
                    // The collapse is posted instead of called directly. It then runs after this
                    // collapse callback has returned, not from inside the listener.
                    Handler handler = new Handler();
                    handler.post(() -> collapseMainSearch());
                }
                Fragment messagesnewFragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (messagesnewFragment instanceof MessagingFragment) {
                    MessagingFragment messagingFragments = (MessagingFragment) messagesnewFragment;
                    messagingFragments.setSearchActive(true);
                    // Clears the back navigation before the secondary toolbar's search is
                    // collapsed and its cancel button hidden.
                    setBackNavigation(false, null, -1);

                    Handler handler = new Handler();
                    handler.post(() -> collapseSecondarySearch());
                }
                return true;
            }
            private void collapseMainSearch()
            {
                toolbar.collapseActionView();
            }
            private void collapseSecondarySearch()
            {
                secondaryToolbar.collapseActionView();
                secondaryToolbar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);

            }
        });
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Unlike expand and collapse, this lookup skips the split-view manager. It falls
                // straight back to the activity's own manager.
                FragmentManager fragmentManager = getCommonDialogFragmentManager();
                if (null == fragmentManager) {
                    fragmentManager = getSupportFragmentManager();

                }
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment != null && fragment instanceof DirectoryFragment) {
                    ((DirectoryFragment) fragment).setSearchFocus(hasFocus);
                }
            }
        });
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
        // Kept so onBackPressed can collapse an expanded search before anything else happens.
        this.menuItem = menu.findItem(R.id.action_search);
    }

    /**
     * Called when the menu selections are being drawn; keeps a reference to the search item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-read each time the menu is prepared, because invalidateOptionsMenu can rebuild the
        // menu. An old item would no longer be the one on screen.
        this.menuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle a click on an options menu item including the Search widget.
     *
     * @param item
     * @return boolean - false while the back button is active, otherwise the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // While backButtonActive is set, no menu item gets the default handling, including the
        // home/up button.
        if (backButtonActive) {
            return false;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Back is handled in strict priority: split-view dialog, open drawer, expanded search,
        // then per-fragment rules, then the default. Each earlier case consumes the press.
        SplitViewFragment splitviewFragment =
                (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (splitviewFragment != null && splitviewFragment.isAdded()) {
            // On small screens the split view is collapsed before it is dismissed. On large
            // screens it is only dismissed.
            if (!AppHelper.isLargeScreen()) {
                splitviewFragment.collapse();
            }
            splitviewFragment.dismiss();
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            Logger.info(TAG, "Closing the Navigation Drawer");
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (null != menuItem && menuItem.isActionViewExpanded()) {
            Logger.info(TAG, "Closing the Expanded SearchView");
            menuItem.collapseActionView();
        } else {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // With nothing in content_frame and a top-level fragment in menu_frame, the task is
            // sent to the back instead of popping. The activity stays alive rather than finishing.
            if (isContentFrameEmpty()) {
                if (menuFragment instanceof MessagingFragment || menuFragment instanceof WebViewFragment
                        || menuFragment instanceof CallsFragment || menuFragment instanceof DialPadFragment) {
                    if (menuFragment instanceof WebViewFragment) {
                        WebViewFragment webViewFragment = (WebViewFragment) menuFragment;
                        // A web view already at its landing page swallows back completely: no pop,
                        // and the task is not moved.
                        if (webViewFragment.isAtLandingPage()) {
                            Logger.debug(TAG, "handel landing web page back navigation");
                            return;
                        }
                    }

                    Logger.info(TAG, " Move the task containing this activity to the back of the activity stack");
                    moveTaskToBack(true);

                    return;
                }
            } else {
                Fragment sfragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (sfragment != null) {
                    // Leaving a detail fragment only adjusts the list state. Control then falls
                    // through to the default back handling, which pops the detail.
                    if (sfragment instanceof MainFragment) {
                        if (menuFragment instanceof MessagingFragment) {
                            MessagingFragment messagingFragment = (MessagingFragment) menuFragment;
                            messagingFragment.setSearchMode(true);
                        }
                    } else if (sfragment instanceof ContactProfileFragment || sfragment instanceof CallHistoryFragment) {

                        if (menuFragment instanceof CallsFragment) {
                            CallsFragment callsFragment = (CallsFragment) menuFragment;
                            callsFragment.clearSelection();
                            callsFragment.setEditMode(true);
                        }
                    } else if (sfragment instanceof CallProgressFragment) {
                        // Call screens decide their own back behaviour, so the default pop is
                        // skipped.
                        CallProgressFragment call = (CallProgressFragment) sfragment;
                        call.onBackRequested();
                        return;
                    } else if (sfragment instanceof ConferenceParticipantsFragment) {
                        ConferenceParticipantsFragment call =
                                (ConferenceParticipantsFragment) sfragment;
                        call.onBackRequested();
                        return;
                    }
                }
            }
        }
        // Pending transactions are flushed so the default back sees fragments committed with
        // commitAllowingStateLoss. Any failure here is ignored and back still proceeds.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.executePendingTransactions();
        } catch (Exception ex) {

        }
        super.onBackPressed();
    }

    private static void refreshLoggingConfig() {
        LoggingUtil.applyLogLevel(Session.getInstance().getLoggingLevel());
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause.
        if (AppHelper.isPresenceSupported()) {
            PresenceRegistry.getInstance().register(presenceNotification);
            refreshHome();
        }
        // active is only set for the voice-call action. Nothing here clears it.
        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            active = true;
            Logger.debug(LOG_TAG, "From - onResume()");
        }
        if (needsRefresh) {
            // Cleared first so the next onPause can set it again. Later resumes then take this
            // path instead of the first-resume initialisation.
            needsRefresh = false;
            if (isContentFrameEmpty()) {

                updateNavigationIcon(true, null, -1);
            }
            Preferences.getInstance().refreshSettings();
            if (Preferences.isConfigured()) {
                Preferences.getInstance().getCallEvents(this).start();
                Preferences.getInstance().saveSettings();
            }
            SyncManager.getInstance().refreshCache();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(CallProgressFragment.TAG);
            // A visible call screen with no ready session is closed.
            if (fragment != null && fragment.isVisible() && !Preferences.getInstance().isSessionReady()) {
                handleBackPress(false);
            }
            if (getNetworkHelper().isOffline()) {
                refreshHeader();
            }
            if (AppHelper.isRefreshNeeded()) {
                resetServerCallback();

            }

            if (missedCallIntent != null) {
                Logger.debug(TAG, "Process mMissedCallIntent");
                Preferences.getInstance().getCallEvents(this).handleMissedCall(missedCallIntent);
                // Cleared after handling so the same missed call is processed only once.
                missedCallIntent = null;
            }
            scheduleTask();
            if (null != appModel) {
                appModel.bindActivity(this);
            }
        } else {
            // First resume: initialisation is posted so it runs after onResume returns.
            handler.post(this::initializeOnFirstResume);
        }
        if (offlineBanner != null) {
            if (VoicemailManager.getInstance().shouldHideBanner(this)) {
                offlineBanner.setVisibility(View.GONE);
            } else {
                offlineBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initializeOnFirstResume() {
        // The posted runnable can run after finish() was called, so it returns early then.
        if (isFinishing()) {
            return;
        }

        if (Preferences.isConfigured()) {
            boolean outgoingOption = Preferences.getInstance().hasOutgoingOption();
            if (outgoingOption) {
                CallSettings.getInstance().getOutgoingCallOption();
            }
            Preferences.getInstance().getCallEvents(this).start();
            Preferences.getInstance().saveSettings();
        }
        Preferences.getInstance().registerListeners(this);
        postAfterUiLoaded();
    }

    private void postAfterUiLoaded() {
        // Queued on the content view so it runs after the UI work already waiting on the main
        // thread.
        contentView.post(this::onUiLoaded);
    }

    private void onUiLoaded() {
        Logger.debug(TAG, "After UI get loaded");

        if (AppHelper.isRefreshNeeded()) {

            resetServerCallback();
        }
        startPullCall(true);
        updateXsiWidget(this);

    }



    @Override
    protected void onPause() {
        // Stops presence and call events and cancels background tasks. needsRefresh makes the next
        // onResume take the refresh path. It also makes popBackStackToTag and
        // showPrimaryWebFragment leave the back stack alone until then.
        if (AppHelper.isPresenceSupported()) {
            PresenceRegistry.getInstance().unregister(presenceNotification);
        }
        if (Preferences.isConfigured()) {
            Preferences.getInstance().getCallEvents(this).stop();
        }
        super.onPause();
        BackgroundTasks.getInstance().cancelAll();
        needsRefresh = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted so the checks run after the resume has fully finished.
        handler.post(this::handlePostResume);

    }

    private void handlePostResume() {
        if (isFinishing()) {
            return;
        }

        if (Preferences.isConfigured()) {
            Preferences.getInstance().getCallEvents(this).resume();
        }

        Call911Manager.checkEmergencyCalling(HomeScreenActivity.this);
        checkTokenExpiry();
        // Only routed when no pause happened in between. A clone is routed, so routing cannot
        // change the stored intent.
        if (null != deferredIntent && !needsRefresh) {
            routeIntent((Intent) deferredIntent.clone());
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver may not be registered at this point. The failure is logged and the rest of
        // onStop still runs.
        try {
            unregisterReceiver2(connectivityReceiver2);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }
        AppHelper.clearSessionCache();
        PreferenceUtil.flush();
        // Records when the app went to the background.
        PreferenceUtil.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "HomeScreenActivity onDestroy Started");
        if (Preferences.isConfigured()) {
            // Stored before super.onDestroy.
            Preferences.getInstance().setKeepSession(keepSession);
        }
        super.onDestroy();
        removeRefreshCallbacks(refreshRunnable);
        Logger.debug(TAG, "HomeScreenActivity onDestroy Completed");
        try {
            // The content resolver observer is removed only when contacts are supported. A failure
            // is logged so the receivers below are still unregistered.
            if (null != contactsObserver) {
                if (ContactsSupport.isSupported()) {
                    getContentResolver().unregisterContentObserver(contactsObserver);
                }
                ContactsStore.getInstance().unregisterObserver(contactsObserver);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error while unregister observer", e);
        }

        unregisterLocalReceiver(callStateReceiver);
        unregisterLocalReceiver(dndReceiver);
        unregisterLocalReceiver(errorReceiver);
        unregisterLocalReceiver(connectivityReceiver);
        unregisterReceiver2(broadcastReceiver);
        unregisterReceiver2(connectivityReceiver2);
        if (clipChangeListener != null) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .removePrimaryClipChangedListener(clipChangeListener);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        UCConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        // The invite menu appears only for the shortcut "more" view when meeting invites are
        // enabled. The copy guest link item is shown only when a link is configured.
        boolean isP2PSharingEnabled = ucConfiguration.isMeetingInviteEnabled();
        if (isP2PSharingEnabled && v.getId() == R.id.shortcut_more_layout) {
            inflater.inflate(R.menu.send_meeting_invite_menu, menu);
            if (!TextUtils.isEmpty(ucConfiguration.getGuestJoinLink())) {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(true);
            } else {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(false);
            }
        }
        if (v.getId() == R.id.callRoomId || v instanceof WebView || v.getId() == R.id.slider) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }
        // Only the slider carries a number, in its R.id.data tag. It is attached as an extra to
        // every item, so the click handler can read it from the item's intent.
        String callingNumber = null;
        if (v.getId() == R.id.slider) {
            callingNumber = (String) v.getTag(R.id.data);
        }
        int menuItemCount = menu.size();
        for (int i = 0; i < menuItemCount; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
            if (!TextUtils.isEmpty(callingNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", callingNumber);
                menu.getItem(i).setIntent(intent);
            }
        }
    }

    /**
     * Uses the split-view manager when there is one, otherwise the activity's own.
     */
    public void setMenuFragmentEnabled(boolean isEnabled) {
        FragmentManager fragmentManager = getSplitViewFragmentManager();
        if (null == fragmentManager) {
            fragmentManager = getSupportFragmentManager();

        }
        Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
        if (fragment instanceof MessagingFragment) {
            MessagingFragment messagingFragment = (MessagingFragment) fragment;
            messagingFragment.setSearchActive(isEnabled);
        }
    }

    public void showHome() {
        showMessagesFragment(null, null);
    }

    /**
     * Null args become an empty bundle. On tablets whose landing page is not messaging and whose
     * args have no fragmentId, the list opens in the split view with fragmentId 2008 instead.
     */
    public void showMessagesFragment(Bundle args, FragmentManager fm) {
        if (null == args) {
            args = new Bundle();
        }

        if (getLandingPage() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackToTag(MessagingFragment.TAG);
        }

        if (getLandingPage() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)
                && args.getInt("fragmentId", -1) == -1) {
            args.putInt("fragmentId", 2008);
            showSplitView(args);
            return;

        }
        if (null == fm) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        int containerViewId;
        // With messaging as the landing page, or with a fragmentId, the list replaces menu_frame
        // without animation. Otherwise it slides into content_frame.
        if (getLandingPage() == DeploymentModel.TargetType.MESSAGING || args.getInt("fragmentId", -1) != -1) {
            containerViewId = R.id.menu_frame;
            resetState();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else {
            containerViewId = R.id.content_frame;
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);

        }

        currentFragmentTag = "Conversation Summary";
        Fragment messagingFragment = fm.findFragmentByTag(MessagingFragment.TAG);
        // A new fragment is put on the back stack. An existing one is reused and its arguments are
        // replaced in place. If it has no arguments bundle, the new args are not applied.
        if (messagingFragment == null) {
            Logger.debug(TAG, "MessagesFragment not found");
            messagingFragment = new MessagingFragment();
            messagingFragment.setArguments(args);
            fragmentTransaction.addToBackStack(MessagingFragment.TAG);
        } else {
            Logger.debug(TAG, "MessagesFragment found");
            // Replace the existing fragment's arguments with the new ones.
            if (null != messagingFragment.getArguments()) {
                messagingFragment.getArguments().clear();
                messagingFragment.getArguments().putAll(args);
            }
        }

        fragmentTransaction.replace(containerViewId, messagingFragment, MessagingFragment.TAG);
        AnalyticsTracker.getInstance().trackScreen(currentFragmentTag);
        // Allowed after state is saved, but the change can be lost if the activity is then
        // recreated.
        fragmentTransaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * Shows the landing web page in menu_frame. On tablets the content frame and its toolbar are
     * hidden. Unless needsRefresh is set, the whole back stack is cleared first.
     */
    private void showPrimaryWebFragment(boolean isAutoReload) {
        popBackStackToTag(WebViewFragment.TAG);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int containerViewId = R.id.menu_frame;
        if (isTablet) {
            findViewById(R.id.content_frame).setVisibility(View.GONE);
            findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        if(!needsRefresh) {
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        }

        Fragment primaryWebFragment = fm.findFragmentByTag(WebViewFragment.TAG);
        if (primaryWebFragment == null) {
            Logger.debug(TAG, "PrimaryWebFragment not found");
            primaryWebFragment = new WebViewFragment();
            LinkBean.Link landingPageLink = null;
            // Without a loaded config, the stored landing_page_url is used, or about:blank if none
            // is stored.
            if (null != getConfigDetails() && null != getConfigDetails().getDeploymentModel()) {
                landingPageLink = getConfigDetails().getDeploymentModel().getLandingPageLink();
            }else{
                Logger.debug(TAG,"Config not loadded sending blank");
                landingPageLink= new LinkBean.Link();
                landingPageLink.setUrl(PreferenceUtil.getString("landing_page_url", "about:blank"));
            }
            WebViewFragment webViewFragment = (WebViewFragment) primaryWebFragment;
            webViewFragment.setLandingPage(landingPageLink);
            webViewFragment.setAutoReload(isAutoReload);
            fragmentTransaction.addToBackStack(WebViewFragment.TAG);
        } else {
            Logger.debug(TAG, "PrimaryWebFragment found");
        }

        fragmentTransaction.replace(containerViewId, primaryWebFragment, WebViewFragment.TAG);

        fragmentTransaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * Clears the whole back stack, but only when menu_frame already shows a fragment with this
     * tag, compared case-insensitively. It does nothing while needsRefresh is set. For example,
     * with messaging in menu_frame, popBackStackToTag(MessagingFragment.TAG) pops every entry.
     */
    private void popBackStackToTag(String tag) {
        boolean refreshCurrent = needsRefresh;
        if (refreshCurrent) {
            return;
        }
        Fragment frame = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if (frame == null) {
            return;
        }
        String frameTag = frame.getTag();
        if (TextUtils.isEmpty(frameTag) || !frameTag.equalsIgnoreCase(tag)) {
            return;
        }
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Reuses a split view whose dialog is showing. Otherwise a new one is added without a
     * container under the "SplitViewFragment" tag, which onBackPressed looks up.
     */
    public void showSplitView(Bundle args) {

        SplitViewFragment splitviewFragment =
                (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (splitviewFragment != null && splitviewFragment.getDialog() != null && splitviewFragment.getDialog().isShowing()) {
            splitviewFragment.showContent(args);
        } else {
            Logger.info("HomeScreenActivity", "Launching SplitViewFragment");
            splitviewFragment = new SplitViewFragment();
            splitviewFragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(splitviewFragment, "SplitViewFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
