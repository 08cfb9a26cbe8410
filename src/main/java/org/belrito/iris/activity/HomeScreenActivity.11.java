package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.XsiSession;
import com.google.android.gms.common.api.GoogleApiClient;

import d.a.n;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.AppModel;
import org.belrito.iris.datamodel.DrawerItem;
import org.belrito.iris.fragments.AppearanceFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.managers.CallSettingsManager;
import org.belrito.iris.managers.ContactsManager;
import org.belrito.iris.managers.GroupChatManager;
import org.belrito.iris.managers.NotificationCenter;
import org.belrito.iris.managers.RecentCallsManager;
import org.belrito.iris.managers.VoicemailManager;
import org.belrito.iris.modules.ModuleFragment;
import org.belrito.iris.prefs.Preferences;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;

/**
 * It consists of a navigation drawer; tapping on individual drawer items replaces the content
 * of the main fragment with the appropriate content fragment.
 */

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DrawerAdapter.ItemClickListener, ActivityListener {

    private Toolbar toolbar;
    private ImageView avatarView;
    MenuItem menuItem;
    private HomeScreenActivity.ContactsObserver contactsObserver;
    private boolean launchPending;
    private Intent pendingIntent;
    private Toolbar secondaryToolbar;
    private Handler handler = new Handler();
    private long lastActionTime = 0;
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private Dialog dialog;
    private RelativeLayout offlineBanner;
    private AppModel appModel;
    private RecyclerView menuList;
    private DrawerAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private ArrayList<DrawerItem> menuItems;
    private GoogleApiClient googleApiClient;
    private CheckedChangeListener checkedChangeListener;
    private int retryCount = 0;
    private Intent groupChatIntent;
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;


    // the broadcast receiver for network changes
    public class ConnectivityReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("HomeScreenActivity", "Received message during network state change");

            NetworkInfo networkInfo = VoicemailManager.getInstance().getNetworkInfo(context);
            boolean isConnected = false;
            String networkType = "";

            // A null NetworkInfo counts as offline: the banner is shown and fragments get false.
            if (networkInfo != null && networkInfo.isConnected()) {
                networkType = VoicemailManager.getInstance().isWifiConnected(context) ?
                        "Wifi" : "Mobile";
                String message = "Connected to the network, Connected to " + networkType
                        + " Network";
                Logger.debug("HomeScreenActivity", message);
                isConnected = true;

                int loginStatus = PreferenceUtil.getInt(
                        "LOGIN_STATUS", -1);

                // fast login when the stored login status is 101
                if (loginStatus == 101) {
                    // Errors from doFastLogin reach onFastLoginError, which signs out.
                    appModel
                            .getXsiSession()
                            .flatMap(session -> startFastLogin(session))
                            .subscribeOn(appModel.networkScheduler())
                            .subscribe(b -> onFastLoginResult(b),
                                    e -> onFastLoginError(e));
                }

                offlineBanner.setVisibility(View.GONE);

                NotificationCenter.getInstance().onNetworkConnected();
                HttpManager.resume();

            } else {
                offlineBanner.setVisibility(View.VISIBLE);
            }

            // update all active fragments
            boolean finalIsConnected = isConnected;
            // Fragment and menu updates are posted to the handler, which was created with the
            // activity and so runs on its looper. The flag is copied to a final local because the
            // lambda can only capture effectively final values.
            handler.post(() -> handleNetworkState(finalIsConnected));

        }

        private d.a.s<Boolean> startFastLogin(XsiSession session) throws Exception {
            doFastLogin(session);
            // Always emits true. The result handler only logs, so the value itself is unused.
            return n.just(Boolean.valueOf(true));
        }

        private static void onFastLoginResult(Boolean result) throws Exception {
            Logger.debug("HomeScreenActivity", "Trying to do fastlogin.");
        }

        private void onFastLoginError(Throwable e) throws Exception {
            Logger.info("HomeScreenActivity",
                    "Either username or password is empty,so launching the LoginActivity");
            signOut(false);
        }

        private void handleNetworkState(boolean isConnected) {

            applyToFragments(getSupportFragmentManager(), isConnected);
            updateVoicemailAndSupportIcons();
            refreshMenuOnUi();
        }

    }

    /**
     * This method register the receiver to the Intent Filter
     */
    private void registerReceiver2(BroadcastReceiver receiver, IntentFilter filter) {
        Logger.debug("HomeScreenActivity", "Added " + receiver.getClass().getName());
        // Unregistering first means registering the same receiver twice leaves one registration
        // and one list entry.
        unregisterReceiver2(receiver);
        registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /**
     * This method unregister the receiver from the Intent Filter
     */
    private void unregisterReceiver2(BroadcastReceiver receiver) {
        if (receivers.contains(receiver)) {
            try {
                Logger.debug("HomeScreenActivity", "Removed " + receiver.getClass().getName());
                unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger.error("HomeScreenActivity", "Error while unregister receiver", e);
            }
            // The entry is dropped from the list even when unregistering threw.
            receivers.remove(receiver);
        }
    }

    /**
     * This method register the receiver to the Intent Filter
     */

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Logger.debug("HomeScreenActivity", "Added " + receiver.getClass().getName());
        // Same rule as registerReceiver2: a repeat registration replaces the earlier one.
        unregisterLocalReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /**
     * This method unregister the receiver from the Intent Filter
     */

    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (receivers.contains(receiver)) {
            try {
                Logger.debug("HomeScreenActivity", "Removed " + receiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger.error("HomeScreenActivity", "Error while unregister local receiver", e);
            }
            receivers.remove(receiver);
        }
    }

    /**
     * For conferencing
     * Creates a new fragment for ConferenceParticipantsFragment
     */
    public void launchConferenceParticipants(Bundle b, FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Conference Participant Fragment");

        ConferenceParticipantsFragment adepselectFrag = new ConferenceParticipantsFragment();
        adepselectFrag.setArguments(b);
        FragmentTransaction fragmentTransaction = null;
        // With no manager given, the fragment goes into the activity's own content frame.
        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        // Enter, exit, pop-enter and pop-exit animations, so going back slides the opposite way.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, adepselectFrag,
                ConferenceParticipantsFragment.TAG);
        fragmentTransaction.addToBackStack(ConferenceParticipantsFragment.TAG);
        // Allows committing after onSaveInstanceState without throwing, at the cost of losing the
        // transaction if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Update the recent calls
     */
    public void updateRecentCallsState(boolean isFromDrawer) {
        Fragment fragment = null;
        // The container holding the calls list depends on the landing page and device: menu_frame
        // for a recent-calls landing page, the common dialog by tag on tablets, and content_frame
        // otherwise. Refresh happens only if a CallsFragment is found.
        if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager dialogFragmentManager = getCommonDialogFragmentManager();
                fragment = dialogFragmentManager != null
                        ? dialogFragmentManager.findFragmentByTag(CallsFragment.TAG) : null;
            } else {
                fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }

        }

        if (fragment instanceof CallsFragment) {
            RecentCallsManager.getInstance().refresh(isFromDrawer);
        }
    }

    /**
     * Checks whether the common dialog is showing or not.
     *
     * @return true if the common dialog is not showing, false otherwise
     */
    public boolean isCommonDialogShowing() {
        CommonDialogFragment frag =
                (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // True when no fragment has this tag, it has no dialog, or its dialog is hidden.
        boolean bCompleted = frag == null || frag.getDialog() == null
                || !frag.getDialog().isShowing();

        return bCompleted;
    }

    /**
     * Menu item selected action
     */
    @Override
    public void onDrawerItemClick(int position) {

        View view = menuList.getChildAt(position);

        // Position 0 never navigates.
        if (position == 0) {
            return;
        }

        if (position != RecyclerView.NO_POSITION) {
            DrawerItem item = menuItems.get(position);
            DrawerItem drawerItem = menuItems.get(position);

            if (!(drawerItem.isEnabled()))
                return;

            // The VoIP row toggles the outgoing call option and never navigates. With a listener,
            // the requested state is the inverse of the current check.
            if (drawerItem.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
                if (checkedChangeListener != null) {
                    checkedChangeListener.applyOutgoingOption(item, !item.isChecked());
                    return;
                }
                View swtich = view.findViewById(R.id.slideswitch);
                if (swtich != null) {
                    Rect rect = new Rect();
                    swtich.getHitRect(rect);
                    return;
                }
            }

            // The apps divider is not navigable.
            if (drawerItem.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
                return;
            }

            // navigate to the selected fragment
            drawerLayout.closeDrawers();

            if (position < 0) {
                return;
            }

            int fragmentId = menuItems.get(position).getId();
            // On tablets, ids accepted by isHiddenNotificationCode open in the common dialog, with
            // fragmentId and position passed as arguments.
            if (getResources().getBoolean(R.bool.isTablet) && isHiddenNotificationCode(fragmentId)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", fragmentId);
                args.putInt("position", position);
                showCommonDialog(args);
            } else {
                navigateTo(position, fragmentId, null, null);
            }
        }
    }

    /**
     * The selected menu position is stored in retryCount; this getter and setter are its only
     * users shown.
     */
    public void setSelectedMenuPosition(int pos) {
        retryCount = pos;
    }

    public int getSelectedMenuPosition() {
        return retryCount;
    }

    /**
     * Refreshes the recent calls on the UI thread.
     */
    public void refreshRecentCallsOnUi() {
        runOnUiThread(() -> {
            refreshRecentCalls();
        });
    }

    /**
     * Refreshes the recent calls fragment when it is the landing page.
     */
    private void refreshRecentCalls() {
        if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
            // clearData runs before loadData so the list is rebuilt from empty. Nothing happens
            // when the calls list is not the landing page.
            CallsFragment callsfm = (CallsFragment) getSupportFragmentManager()
                    .findFragmentByTag(CallsFragment.TAG);
            if (callsfm != null) {
                callsfm.clearData();
                callsfm.loadData();
            }
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Refreshes the drawer menu on the UI thread.
     */
    private void refreshMenuOnUi() {
        runOnUiThread(() -> {
            refreshMenu();
        });
    }

    /**
     * Refreshes the drawer menu.
     */
    private void refreshMenu() {
        if (menuAdapter != null) {
            Logger.info("HomeScreenActivity", "Updating the presence");
            // Pooled row views are discarded, so rows bound after this refresh come from newly
            // created holders.
            menuList.getRecycledViewPool().clear();
            menuAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Handles a pending group chat invite intent
     */
    private void handlePendingIntent() {
        if (groupChatIntent != null) {
            // An invite accept or reject intent is handled once and cleared, and the return skips
            // processPendingInvites. Any other intent shows the home fragment, stays set, and
            // pending invites are still processed.
            if (groupChatIntent.hasExtra("mucAcceptGcJoinInviteNotification") ||
                    groupChatIntent.hasExtra("mucRejectGcJoinInviteNotification")) {
                GroupChatManager.getInstance().handleInviteIntent(this, groupChatIntent);
                groupChatIntent = null;
                return;
            } else {
                showHomeFragment();
            }
        }
        GroupChatManager.getInstance().processPendingInvites();
    }

    /**
     * Updates the view of the phone number fragment
     */
    private void updatePhoneNumberFragment(FragmentManager fragmentManager) {
        PhoneNumberFragment phoneNumberFragment =
                (PhoneNumberFragment) fragmentManager.findFragmentByTag("PhoneNumberFragment");
        // updateView needs the fragment's view, which exists only after it is created.
        if (phoneNumberFragment != null && phoneNumberFragment.getView() != null) {

            phoneNumberFragment.updateView(phoneNumberFragment.getView());
        }
    }

    /**
     * This method used for guest intent
     */
    public void setGuestIntent(Intent guestIntent) {
        Logger.debug("HomeScreenActivity", "setGuestIntent " + guestIntent);
        this.groupChatIntent = guestIntent;
    }

    /**
     * On tablets moves the back stack into the common dialog, on phones moves the back stack
     * of the common dialog back to the main fragment manager.
     */
    private void handleBackStackOnBack() {

        // The whole back-stack move is skipped unless saving is enabled.
        if (AppHelper.isBackStackSaveEnabled()) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager mainFragmentManager = getSupportFragmentManager();

                // On tablets the entry at index 1 must be a top-level fragment. All entries from
                // index 1 upward are saved, then popped until one entry remains. For example, with
                // [A, B, C, D] and B top-level, the states of B, C and D are saved, the stack is
                // cut to [A], and the common dialog is shown.
                if (canPopBackStackTo(1, mainFragmentManager)) {
                    saveBackStackFragments(1, mainFragmentManager);

                    // popBackStackImmediate pops synchronously, so the entry count drops on each
                    // pass. A deferred pop would leave the count unchanged and the loop would
                    // never end.
                    while (mainFragmentManager.getBackStackEntryCount() > 1) {
                        mainFragmentManager.popBackStackImmediate();
                    }

                    showCommonDialog(null);
                }
            } else {
                CommonDialogFragment dialog =
                        (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                    FragmentManager dialogFragmentManaager = dialog.getChildFragmentManager();
                    // On phones the dialog's child back stack is moved back from index 0. All of
                    // it is saved and popped, the dialog is dismissed, and the saved fragments are
                    // re-added to the main manager.
                    if (canPopBackStackTo(0, dialogFragmentManaager)) {
                        saveBackStackFragments(0, dialogFragmentManaager);

                        while (dialogFragmentManaager.getBackStackEntryCount() > 0) {
                            dialogFragmentManaager.popBackStackImmediate();
                        }

                        dialog.getDialog().dismiss();
                        restoreBackStackFragments(getSupportFragmentManager());
                    }
                }
            }
        }
    }

    /**
     * Checks whether the back stack entry at the specified index is a top level fragment.
     *
     * @param index             Index to check
     * @param fragmentManager   FragmentManager whose backstack is checked
     * @return true if navigation can proceed, false otherwise
     */
    private boolean canPopBackStackTo(int index, FragmentManager fragmentManager) {
        boolean result;

        if (fragmentManager.getBackStackEntryCount() > index) {
            // The back-stack entry name is used as a fragment tag. This works because fragments
            // here are added with the same string as tag and back-stack name. An index at or past
            // the entry count gives false.
            String name = fragmentManager.getBackStackEntryAt(index).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(name);
            result = isFragmentOnTopLevel(fragment);
        } else {
            result = false;
        }

        return result;
    }


    /**
     * Saves the backstack states for the Fragment.
     *
     * @param index             Start index in the backstack
     * @param fragmentManager   Fragment manager to save state
     */
    private void saveBackStackFragments(int index, FragmentManager fragmentManager) {
        // Only the latest save is kept. The LinkedHashMap keeps back-stack order, so restoring
        // re-adds fragments bottom-up. Entries whose fragment is not found are skipped.
        savedFragmentStates.clear();

        while (index < fragmentManager.getBackStackEntryCount()) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(index).getName());
            if (fragment != null) {
                savedFragmentStates.put(fragment, fragmentManager.saveFragmentInstanceState(fragment));
            }

            index++;
        }
    }

    /**
     * Pushes the saved backstack items to the fragment manager
     */
    public void restoreBackStackFragments(FragmentManager mainFragmentManager) {
        if (savedFragmentStates.size() > 0) {
            for (Map.Entry<Fragment, Fragment.SavedState> entry : savedFragmentStates.entrySet()) {
                try {
                    FragmentTransaction transaction = mainFragmentManager.beginTransaction();
                    // A fresh instance is built from the saved fragment's class and arguments,
                    // then given its saved state. Only the class, arguments and state of the map
                    // key are used.
                    Fragment fragment = Fragment.instantiate(this, entry.getKey().getClass().getName(),
                            entry.getKey().getArguments());
                    fragment.setInitialSavedState(entry.getValue());

                    // Tag and back-stack name are both the simple class name, so canPopBackStackTo
                    // can find the fragment again. One transaction per fragment gives one
                    // back-stack entry each.
                    transaction.replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName());
                    transaction.addToBackStack(fragment.getClass().getSimpleName());
                    transaction.commitAllowingStateLoss();
                } catch (Fragment.InstantiationException ex) {
                    Logger.debug("HomeScreenActivity", "InstantiationException");
                }
            }
        }
    }

    /**
     * Checks whether the provided fragment is a top level fragment or not.
     * @param fragment  Fragment to check
     * @return true if the fragment is a top level component, false otherwise
     */
    private boolean isFragmentOnTopLevel(Fragment fragment) {
        boolean result;

        // These fragments are always top-level. A ModuleFragment counts only while modules are
        // enabled. A SupportLinksFragment counts only when the config has a link bean whose type
        // is not "direct". Null or any other fragment gives false.
        if (fragment instanceof FavoritesFragment ||
                fragment instanceof GroupsFragment ||
                fragment instanceof DirectoryFragment ||
                fragment instanceof DialPadFragment ||
                fragment instanceof CallForwardFragment ||
                fragment instanceof PersonalAssistantFragment ||
                fragment instanceof ContactsFragment ||
                fragment instanceof CallSettingsFragment ||
                fragment instanceof CallsFragment) {
            result = true;
        } else if (fragment instanceof ModuleFragment &&
                Preferences.getInstance().isModuleEnabled()) {
            result = true;
        } else {
            ConfigDetailsBean config = getConfigDetails();
            if (config != null) {
                LinkBean bean = config.getLinkBean();
                result = fragment instanceof SupportLinksFragment &&
                        bean != null &&
                        !bean.getType().equals("direct");
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Update the voice mail and support icons if there is a change in network state.
     */
    private void updateVoicemailAndSupportIcons() {
        ArrayList<DrawerItem> items = this.menuItems;
        if (items != null) {
            for (DrawerItem item : items) {
                // Only voicemail and support-link rows follow network availability. The menu is
                // redrawn afterward by handleNetworkState.
                if (item.getId() == getResources()
                        .getInteger(R.integer.menu_voicemail)
                        || item.getId() == getResources()
                        .getInteger(R.integer.menu_support_link_id)
                        || item.getId() == getResources()
                        .getInteger(R.integer.menu_support_link_id)) {
                    item.setAvailable(VoicemailManager.getInstance()
                            .isNetworkAvailable(this));
                }

            }
        }
    }

    /**
     * Launches the appearance fragment.
     */
    public void launchAppearanceFragment(FragmentManager fragmentManager) {
        Logger.info("HomeScreenActivity", "Launching Appearance Fragment");

        AppearanceFragment appearanceFragment = new AppearanceFragment();
        getFragmentLauncher().launch(appearanceFragment, AppearanceFragment.TAG);
    }

    /**
     * Applies the user selected appearance mode to the entire application.
     */
    private void applyAppearanceMode() {
        // A setting of 0 applies the mode through this activity; any other value uses the
        // application context.
        Context context = PreferenceUtil.getSetting("key_appearance_mode", 0) == 0
                ? this
                : AppHelper.getAppContext();

        int mode = AppHelper.getAppearanceMode(context);
        AppHelper.applyAppearanceMode(context, mode);
    }

    /**
     * Class to monitor adding/editing changes in the device contacts
     */
    class ContactsObserver extends ContentObserver {

        /**
         * Constructor
         */
        ContactsObserver(Handler handler) {
            super(handler);
        }

        /**
         * Handles call settings completion, device contact changes and vcard / room list updates.
         *
         * @param selfChange Is there any change in the value of current object
         * @param uri        Gives the new value
         * @see ContentObserver#onChange(boolean, Uri)
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);

                // Call settings completion runs once per registration, since the observer
                // unregisters itself here. It routes the pending intent, or the activity's own
                // intent when none is pending.
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    launchPending = true;
                    AppHelper.hideProgress();

                    routeIntent(pendingIntent != null ? pendingIntent : getIntent());

                    CallSettingsManager.getInstance()
                            .unregisterObserver(contactsObserver);

                    DrawerItem item = new DrawerItem(getResources().getInteger(R.integer.menu_use_voip), 0, 0);
                    // The probe item carries only the id; -1 means the menu has no VoIP row.
                    int index = menuItems.indexOf(item);
                    if (index != -1) {
                        item = menuItems.get(index);
                        // Same checked rule as updateOutgoingCallOption: VoIP enabled and outgoing
                        // option 3. The menu is redrawn only when the state changes.
                        boolean newValue = Preferences.getInstance().isVoipEnabled() &&
                                CallSettings.getInstance().getOutgoingCallOption() == 3;
                        if (item.isChecked() != newValue) {
                            item.setChecked(newValue);
                            refreshMenuOnUi();
                        }
                    }
                } else if (uri.toString().equalsIgnoreCase("content://com.android.contacts")) {
                    ContactsManager.getInstance()
                            .loadContacts();
                } else if (uri.toString().equals(getString(R.string.vcardupdate)) || uri
                        .toString()
                        .equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {

                    if (menuAdapter != null) {
                        updateRoomButtons();
                        refreshMenuOnUi();
                    }
                }
            } catch (Exception e) {
                Logger.error("HomeScreenActivity", e.getMessage(), e);
            } finally {
                // Runs after every notification of any kind, so a pending intent lasts only until
                // the next change.
                pendingIntent = null;
            }
        }
    }

    @Override
    public void onReady() {}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    /**
     * This class defines the implementation of {@link CompoundButton.OnCheckedChangeListener}
     * class. This will be called every time when there is a change in state of "Use Voip" feature
     * in the menu
     *
     */

    public class CheckedChangeListener
            implements CompoundButton.OnCheckedChangeListener {

        public void enableVoip(View v) {
            // get the item's position
            int position = (Integer) v.getTag(R.id.preference_slideswitch);
            DrawerItem item = menuItems.get(position);
            applyOutgoingOption(item, true);
        }

        public void disableVoip(View v) {
            // get the item's position
            int position = (Integer) v.getTag(R.id.preference_slideswitch);
            DrawerItem item = menuItems.get(position);
            applyOutgoingOption(item, false);
        }

        private void applyOutgoingOption(DrawerItem item, boolean enableVoip) {

            // The progress shown here is hidden in onOptionSaved once the background work emits.
            AppHelper.showProgress(HomeScreenActivity.this, "");
            d.a.w.a(emitter -> updateOutgoingCallOption(enableVoip, item, emitter))
                    .b(appModel.backgroundScheduler())
                    .a(d.a.a.b.a_2.a())
                    .a(result -> onOptionSaved(result));
        }

        private static void updateOutgoingCallOption(boolean enableVoip, DrawerItem item, d.a.x emitter) throws Exception {
            int previousOutgoingCallOption;
            // Enabling stores the current option under lastOutgoingCallOption and switches to 3.
            // Disabling restores the stored option, or the manager's default if none was stored.
            // For example, option 1 becomes 3 on enable and 1 again on disable.
            if (enableVoip) {
                previousOutgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();
                PreferenceUtil.putInt("lastOutgoingCallOption", previousOutgoingCallOption);
                previousOutgoingCallOption = 3;
            } else {
                previousOutgoingCallOption = PreferenceUtil
                        .getInt("lastOutgoingCallOption", CallSettingsManager
                                .getInstance()
                                .getDefaultOutgoingCallOption());
            }

            AppHelper.setOutgoingCallOption(previousOutgoingCallOption);

            // Refreshed before request 207 is sent and before isVoipEnabled is read below.
            Preferences.getInstance().refresh();
            CallSettingsManager.Request request =
                    CallSettingsManager.getInstance()
                            .createRequest(207);
            CallSettingsManager.getInstance()
                    .send(request);

            if (enableVoip == false) {
                CallSettingsManager.getInstance()
                        .resetOutgoingCallOption(3);
            }

            // The checked state is recomputed from the settings rather than taken from enableVoip,
            // so the row shows the outcome.
            boolean newValue = Preferences.getInstance().isVoipEnabled() &&
                    CallSettings.getInstance().getOutgoingCallOption() == 3;

            Logger.debug("HomeScreenActivity", "Outgoing Call Option :" + newValue);

            // The item changes on the background thread; the row is redrawn in onOptionSaved.
            item.setChecked(newValue);

            emitter.a(true);
        }

        private void onOptionSaved(Object result) throws Exception {

            // Only the VoIP row is redrawn, found by its id.
            int index = menuAdapter.getPosition(getResources().getInteger(R.integer.menu_use_voip));

            menuAdapter.notifyItemChanged(index);

            AppHelper.hideProgress();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                enableVoip((View) buttonView);
            } else {
                disableVoip((View) buttonView);
            }
        }
    }

    private static void acknowledge(Object value)
            throws Exception {
    }
}
