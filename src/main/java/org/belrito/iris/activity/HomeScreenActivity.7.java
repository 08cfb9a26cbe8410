package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.CommonActivityCallback;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnywhereDetailsFragment;
import org.belrito.iris.fragments.AnywhereFragment;
import org.belrito.iris.fragments.AutoConfigBwksFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.HomeFragment;
import org.belrito.iris.fragments.MeetingFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.listeners.LocationSettingsListener;
import org.belrito.iris.managers.BackgroundTaskManager;
import org.belrito.iris.managers.LoginSetup;
import org.belrito.iris.managers.PlayServicesManager;
import org.belrito.iris.managers.Session;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Main screen of the application. It hosts the feature fragments and handles
 * the toolbar, the search and the navigation between the screens.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
    View.OnLongClickListener, SearchView.OnQueryTextListener, CommonActivityCallback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.ItemClickListener, ActivityListener {

    private AccessibilityManager accessibilityManager;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private TextView titleView;
    private TextView subtitleView;
    private TextView badgeView;
    private DrawerAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private RelativeLayout offlineBanner;
    private Dialog dialog;
    private GoogleApiClient googleApiClient;
    private View contentView;
    /**
     * Holds the last search query passed to dispatchSearchQuery.
     */
    private String deepLinkTarget;
    private SlidingLayer slidingLayer;
    private RelativeLayout bannerLayout;
    private LocationSettingsListener sessionState;
    /**
     * Set by setBackNavigation; true while the toolbar shows the back icon instead of the menu.
     */
    private boolean backButtonActive = false;
    private long lastActionTime = 0L;
    MenuItem menuItem;
    private Intent groupChatIntent;
    private BroadcastReceiver broadcastReceiver;

    public void showMeetingScreen(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Meeting Screen");
        MeetingFragment meetingFragment = new MeetingFragment();
        FragmentTransaction transaction;
        // A null manager falls back to the activity's own manager; callers can pass another
        // manager to replace the content_frame inside that host instead.
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        // The four animations are enter, exit, pop enter and pop exit. They must be set before
        // replace to apply to it.
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, meetingFragment, MeetingFragment.TAG);
        transaction.addToBackStack(MeetingFragment.TAG);
        // Unlike commit, this does not throw after the activity has saved its state, but the
        // transaction can then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    public void showCallFromScreen(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching CallFrom Screen");
        CallFromFragment fragment = new CallFromFragment();
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, "CallFromFragment");
        transaction.addToBackStack("CallFromFragment");
        transaction.commitAllowingStateLoss();
    }

    public void showAnywhereScreen(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
        AnywhereFragment fragment = new AnywhereFragment();
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, AnywhereFragment.TAG);
        transaction.addToBackStack(AnywhereFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showHomeFragment() {
        // Any pending group chat intent is dropped when returning home.
        groupChatIntent = null;
        Bundle bundle = new Bundle();
        // On tablets the home screen opens through openTabletScreen rather than being put into
        // content_frame here.
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2005);
            openTabletScreen(bundle);
        } else {
            launchHomeFragment(bundle, null);
        }
    }

    /**
     * Shows the home fragment, reusing it when it is already added.
     */
    public void launchHomeFragment(Bundle intent, FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
        HomeFragment fragment ;
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // An existing HomeFragment is reused with its old arguments, and no back stack entry is
        // added for it. Only a new instance gets the given bundle and an entry, so repeated calls
        // do not stack up home entries.
        fragment = (HomeFragment) fragmentManager.findFragmentByTag(HomeFragment.TAG);
        if (fragment == null) {
            fragment = new HomeFragment();
            fragment.setArguments(intent);
            transaction.addToBackStack(HomeFragment.TAG);
        }
        // Custom animations only apply to operations added after this call, so they must stay
        // before replace.
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, HomeFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showAnywhereDetailsScreen(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching AnyWhere Screen");
        AnywhereDetailsFragment fragment = new AnywhereDetailsFragment();
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, AnywhereDetailsFragment.TAG);
        transaction.addToBackStack(AnywhereDetailsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showDirectoryScreen(FragmentManager fragmentManager) {
        DirectoryFragment fragment = new DirectoryFragment();
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, DirectoryFragment.TAG);
        transaction.addToBackStack(DirectoryFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showContactsScreen(Bundle intent, FragmentManager fragmentManager) {
        ContactsFragment fragment = new ContactsFragment();
        // The arguments are passed through unchanged, so a null bundle leaves the fragment without
        // arguments.
        fragment.setArguments(intent);
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment, ContactsFragment.TAG);
        transaction.addToBackStack(ContactsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showCallForwardSettings(int callForwardId, FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Call Forward Settings Screen");
        CallForwardFragment callForward = new CallForwardFragment();
        Bundle intent = new Bundle();
        intent.putInt("call_fwd_id", callForwardId);
        callForward.setArguments(intent);
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callForward, CallForwardFragment.TAG);
        transaction.addToBackStack(CallForwardFragment.TAG);
        transaction.commitAllowingStateLoss();
        // commitAllowingStateLoss only schedules the transaction, so the CallForwardFragment is
        // not yet attached when this runs.
        onCallForwardScreenShown();
    }

    public void showCallForwardRing(int callForwardId, FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Call Forward Ring Screen");
        CallForwardRingFragment callForwardRingFragment = new CallForwardRingFragment();
        Bundle intent = new Bundle();
        intent.putInt("call_fwd_id", callForwardId);
        callForwardRingFragment.setArguments(intent);
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callForwardRingFragment, CallForwardRingFragment.TAG);
        transaction.addToBackStack(CallForwardRingFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showAddLocation(String phoneNumber, FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Add Location Screen");
        AddLocationFragment addLocation = new AddLocationFragment();
        Bundle intent = new Bundle();
        intent.putString("telephonenumber", phoneNumber);
        addLocation.setArguments(intent);
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, addLocation, AddLocationFragment.TAG);
        transaction.addToBackStack(AddLocationFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Launches Settings Screen.
     */
    public void showCallSettings(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching CallSettings Fragment");
        CallSettingsFragment callSettingsFragment = new CallSettingsFragment();
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, callSettingsFragment, CallSettingsFragment.TAG);
        transaction.addToBackStack(CallSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Auto configures the BroadWorks software
     *
     * @param onLogin whether the auto config was called at login or not
     */
    public void launchAutoConfigBwks(boolean onLogin) {
        Logger.info("HomeScreenActivity", "Launching Auto config bwks Screen");
        AutoConfigBwksFragment autoConfigBwkSFragment = new AutoConfigBwksFragment();
        Bundle intent = new Bundle();
        intent.putBoolean("onLogin", onLogin);
        autoConfigBwkSFragment.setArguments(intent);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added without a container, so the fragment is not placed in content_frame and no back
        // stack entry is created.
        transaction.add(autoConfigBwkSFragment, "AutoConfigBwkSFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Handles to enter phone number
     */
    public void showPhoneNumberScreen() {
        Logger.info("HomeScreenActivity", "Launching phone number screen");
        PhoneNumberFragment phoneNumberFragment = new PhoneNumberFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added without a container or back stack entry, like the auto config fragment.
        transaction.add(phoneNumberFragment, "PhoneNumberFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the phone number screen when no number is stored yet and the
     * configuration enables it.
     */
    public void requestPhoneNumberCheck() {
        // Callers may be on any thread; runOnUiThread runs the check at once when already on the
        // UI thread, otherwise it posts it.
        runOnUiThread(this::checkPhoneNumber);
    }

    private void checkPhoneNumber() {
        // if number is already updated, return
        if (TextUtils.isEmpty(PreferenceUtil.getPhoneNumber(null)) && !AppHelper.isPhoneNumberPromptSkipped()) {
            // A missing configuration is treated like a disabled prompt.
            ConfigDetailsBean configDetailsBean = AppHelper.getConfigDetails();
            if (configDetailsBean != null && configDetailsBean.isPhoneNumberEnabled()) {
                showPhoneNumberScreen();
            }
        }
    }

    /**
     * Handles the login extras of the launching intent and the further navigation.
     */
    private void handleLaunchIntent(Bundle savedInstanceState) {
        // Without the launch_login extra only the phone number check runs; routeIntent is not
        // called on this path.
        if (!getIntent().getBooleanExtra("launch_login", false)) {
            requestPhoneNumberCheck();
            return;
        }
        LoginSetup.begin(this, null);
        // Skipped when the activity is recreated, so the login steps below run once per launch.
        if (savedInstanceState == null
            && getIntent().hasExtra("launch_bwks")) {
            String launchBwks = getIntent().getStringExtra("launch_bwks");
            // Removing the extra from the activity's intent keeps a later read of the same intent
            // from repeating this step.
            getIntent().removeExtra("launch_bwks");
            if ("auto_config_bwks_number"
                .equals(launchBwks)) {
                launchAutoConfigBwks(true);
            } else if ("phone_number".equals(launchBwks)) {
                showPhoneNumberScreen();
            } else {
                String number = PreferenceUtil.getPhoneNumber(
                    null);
                CallSettings.getInstance()
                    .setOwnPhoneNumber(number);
                BackgroundTaskManager.getInstance().reloadSettings();
                LoginSetup.complete(this);
                Logger.debug("AutomaticUpdateCheck", "From - login - number already added to bwks");
                BackgroundTaskManager.getInstance().checkForUpdates();
            }
        }
        // Runs for every launch_login start, including recreation, where the steps above are
        // skipped.
        routeIntent(getIntent());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.info("HomeScreenActivity", "Google API Client On Connected");
        PlayServicesManager.getInstance().setGoogleApiClient(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.info("HomeScreenActivity", "Google API Client On Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.info("HomeScreenActivity", "Google API Client On Failed");
        // Skipped while finishing, since a dialog shown on a finishing activity cannot be kept on
        // screen.
        if (!isFinishing()) {
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0);
            // getErrorDialog returns null when the error cannot be resolved by the user, so
            // nothing is shown then.
            if (errorDialog != null) errorDialog.show();
        }
    }

    /**
     * Method is used to reload the avatar
     */
    public void reloadAvatar() {
        // A cached profile is used directly; only when none is cached is it fetched, and the
        // header is then updated from onUserProfileLoaded.
        UserProfileData userProfile = Session.getInstance().getUserProfile();
        if (userProfile != null) {
            updateHeaderName(userProfile);
        } else {
            Session.getInstance().fetchUserProfile(true).b(d.a.i.a_2.b())
                .a(d.a.a.b.a_2.a())
                .a(this::onUserProfileLoaded,
                    HomeScreenActivity::logAvatarLoadError);
        }
    }


    private void onUserProfileLoaded(AppHelper.Holder profileResult) throws Exception {
        // A null value leaves both the cached profile and the header unchanged.
        UserProfileData profileData = (UserProfileData) profileResult.getValue();
        if (profileData != null) {
            Session.getInstance().setUserProfile(profileData);
            updateHeaderName(profileData);
        }
    }

    private static void logAvatarLoadError(Throwable error) throws Exception {
        Logger.error("HomeScreenActivity", "Error while reload avatar", error);
    }

    /**
     * Method is used to update the header name
     *
     * @param userProfile-UserProfileData which contains all data to update the header name
     */
    private void updateHeaderName(UserProfileData userProfile) {
        if (userProfile != null) {
            try {
                // The name is only set when both parts are present; the avatar is still loaded
                // either way.
                if (!TextUtils.isEmpty(userProfile.getFirstName())
                    && !TextUtils.isEmpty(userProfile.getLastName())) {
                    String fullName;
                    if (AppHelper.useEasternNameOrder(
                        userProfile.getFirstName(), userProfile.getLastName())) {
                        // No separator in this order: last name "Li" and first name "Wei" give
                        // "LiWei".
                        fullName = userProfile.getLastName() + userProfile.getFirstName();
                        menuAdapter.getHeaderItem().setName(fullName);
                    } else if (AppHelper.showFirstNameFirst) {
                        fullName = userProfile.getFirstName()
                            + " "
                            + userProfile.getLastName();
                        menuAdapter.getHeaderItem().setName(fullName);
                    } else {
                        fullName = userProfile.getLastName()
                            + ", "
                            + userProfile.getFirstName();
                        menuAdapter.getHeaderItem().setName(fullName);
                    }
                }
                menuAdapter.getHeaderItem().loadAvatar(getApplicationContext());
            } catch (Exception e) {
                Logger.error("HomeScreenActivity", e.getMessage(), e);
            }
        }
    }

    private void dispatchSearchQuery(String query) {
        // Keeps the latest query, whether submitted or still being typed.
        deepLinkTarget = query;

        // Lookup order is the common dialog, then the split view, then the activity's own manager;
        // the first non-null one wins.
        FragmentManager fragmentManager = getCommonDialogFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getSplitViewFragmentManager();
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).setSearchQuery(query);
        } else if (fragment instanceof MessagingFragment) {
            ((MessagingFragment) fragment).setSearchQuery(query);
        } else {
            // When content_frame holds neither target, the query goes to a MessagingFragment shown
            // in menu_frame instead.
            Fragment splitFragment = fragmentManager.findFragmentById(R.id.menu_frame);
            if (splitFragment instanceof MessagingFragment) {
                ((MessagingFragment) splitFragment).setSearchQuery(query);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        dispatchSearchQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        dispatchSearchQuery(query);
        // This lookup skips the split view manager, so onSearchTextChanged only reaches a
        // DirectoryFragment in the common dialog or the activity's content_frame.
        FragmentManager fragmentManager = getCommonDialogFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).onSearchTextChanged(query);
        }
        // Returning true marks the change as handled by this activity.
        return true;
    }

    public void resetState() {
        AppHelper.clearState();
    }

    /**
     * Shows the given notification item, or updates the badges when there is none.
     *
     * @param notificationItem - NotificationItem
     */
    @Override
    public void onNotificationReceived(NotificationItem notificationItem) {
        runOnUiThread(() -> showNotificationSnackbar(notificationItem));
    }

    private void showNotificationSnackbar(NotificationItem itemNotification) {
        Logger.info("HomeScreenActivity", "Opening the Notification in the Snackbar");
        if (itemNotification != null) {
            // The toggle flips the layer, so it is only requested when the state has to change:
            // opened for an item, closed when there is none.
            if (!slidingLayer.isOpened()) {
                requestSlidingLayerToggle();
            }
            showNotification(itemNotification);
        } else {
            if (slidingLayer.isOpened()) {
                requestSlidingLayerToggle();
            }
            // A null item means nothing to show; only the badges are refreshed.
            updateBadges();
        }
    }

    public void refreshOnUiThread() {
        runOnUiThread(this::refreshHomeScreen);
    }

    private void refreshHomeScreen() {
        refreshMenuOnUi();
    }

    public void refreshHome() {
        refreshOnUiThread();
    }

    public void setBackNavigation(boolean backNavigation, View.OnClickListener listener, int iconRes) {
        backButtonActive = backNavigation;
        // With back navigation on, the given icon and listener replace the menu icon; with it off,
        // the badges are redrawn instead.
        updateNavigationIcon(!backNavigation, listener, iconRes);
    }

    public void updateNavigationIcon(boolean updateBadges,
                                     View.OnClickListener listener,
                                     int menuIcon) {
        if (updateBadges) {
            updateBadges();
        } else {
            // -1 means no icon at all.
            if (menuIcon != -1) {
                Drawable navIcon = AppHelper.getTintedDrawable(menuIcon, R.color.PrimaryText);
                toolbar.setNavigationIcon(navIcon);
            } else {
                toolbar.setNavigationIcon(null);
            }
            toolbar.setNavigationOnClickListener(listener);
        }
        // Visibility is recomputed after every icon change, since it also depends on whether
        // content_frame is empty.
        updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            // On tablets with a web view landing page the toolbar is always hidden, whatever the
            // content frame holds.
            if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                toolbar.setVisibility(View.GONE);
                return;
            }
        }
        if (isContentFrameEmpty()) {
            toolbar.setNavigationIcon(null);
            // On a tablet in landscape the toolbar stays visible with its title, subtitle, count
            // and cancel views hidden; elsewhere an empty frame hides the whole toolbar.
            if (getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hideToolbarView(R.id.unreadcount);
                hideToolbarView(R.id.toolbar_title);
                hideToolbarView(R.id.toolbar_subtitle);
                hideToolbarView(R.id.toolbar_cancel);
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideToolbarView(int id) {
        if (toolbar != null) {
            View view = toolbar.findViewById(id);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void handleBackPress(boolean fromDialog) {
        if (fromDialog) {
            FragmentManager fragmentManager = getCommonDialogFragmentManager();
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                // When only one entry is left, the whole common dialog is dismissed instead of
                // popped, so the dialog never stays open with an empty stack.
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    dismissCommonDialog();
                    return;
                } else {
                    fragmentManager.popBackStackImmediate();
                }
            }
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops only while more than one entry exists, so the bottom screen of the activity's
            // stack is never popped from here.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent is logged as an empty string.
        Logger.info("HomeScreenActivity", "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data != null ? data.toString() : ""));
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1020) {
            ContactsFragment fragment = (ContactsFragment) getSupportFragmentManager().findFragmentByTag(ContactsFragment.TAG);
            if (fragment != null) {
                fragment.refreshContacts();
            }
        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (sessionState != null) {
                    Logger.debug("HomeScreenActivity", "Location::log Device Location service is accepted");
                    sessionState.onLocationEnabled(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.debug("HomeScreenActivity", "Location::log Device Location service is rejected");
                if (sessionState != null) {
                    sessionState.onLocationDenied();
                }
            }
        } else if (requestCode == 10020) {
            // The intent has to carry the id extra with this value; -1 is the default when it is
            // missing.
            if (data != null && data.getIntExtra("id", -1) == 1012) {
                showHomeFragment();
            }
        } else if (requestCode == 10112) {
            // Returning here keeps this result from also being forwarded to the user profile
            // dialog below; the other request codes fall through to that check.
            AppHelper.handlePermissionResult(this, false);
            return;
        }

        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);
        // Because && binds tighter than ||, the result is forwarded when the fragment is visible,
        // or when its dialog exists and is showing; a profile dialog that is added but hidden gets
        // nothing.
        if (fragment != null && (fragment.isVisible() || fragment.getDialog() != null && fragment.getDialog().isShowing()))
            if (fragment instanceof UserProfileFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
    }

    public void cancelUpdateCheck() {
        BackgroundTaskManager.Task task = BackgroundTaskManager.getInstance().findTask(200);
        if (task != null) {
            // The requester is set before the cancel request is made.
            task.setRequester("HomeScreenActivity");
            BackgroundTaskManager.getInstance().cancel(task);
        }
    }

}
