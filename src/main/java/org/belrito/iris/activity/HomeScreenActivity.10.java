package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiUser;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.DrawerItem;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.fragments.MenuAwareFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.belrito.iris.fragments.RecentListFragment;
import org.belrito.iris.fragments.SearchableFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.storage.Preferences;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.DataStore;
import org.belrito.iris.managers.PresenceManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.Session;
import org.belrito.iris.ui.RefreshableFragment;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Home screen that hosts the landing page in the menu frame and detail screens in the content
 * frame. On tablets some screens open through the common dialog or the split view instead of the
 * support fragment manager.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallbacks, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.ItemClickListener, ActivityListener {

    MenuItem menuItem;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private Dialog dialog;
    private View contentView;
    private AccessibilityManager accessibilityManager;
    private TextView titleView;
    private TextView subtitleView;
    private TextView badgeView;
    private RelativeLayout bannerLayout;
    private DrawerAdapter menuAdapter;
    private DrawerLayout drawerLayout;
    private Intent pendingIntent;
    /**
     * Created without a looper argument, so posted work runs on the thread that built the
     * activity.
     */
    private Handler handler = new Handler();
    private long lastActionTime = 0;
    private boolean active = false;

    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    private BroadcastReceiver dndReceiver;
    private BroadcastReceiver callStateReceiver;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver broadcastReceiver;

    public ConfigDetailsBean getConfigDetails() {
        return AppHelper.getConfigDetails();
    }

    /**
     * Returns true when the given fragment does not match the configured landing page. As a side
     * effect it either rebuilds the landing page or just enables the navigator. A null fragment
     * counts as no mismatch and leaves the navigator untouched.
     */
    private boolean isWrongLandingFragment(Fragment fragment) {
        if (fragment == null) {
            return false;
        }

        TargetType type = getLandingPage();
        // && binds tighter than ||, so each line pairs one landing type with its expected fragment
        // class. A landing type outside these four never counts as a mismatch.
        boolean isMismatch = type == TargetType.MESSAGING && !(fragment instanceof MessagingFragment)
                || type == TargetType.RECENT_CALLS && !(fragment instanceof CallsFragment)
                || type == TargetType.WEB_VIEW && !(fragment instanceof WebViewFragment)
                || type == TargetType.DIAL_PAD && !(fragment instanceof DialPadFragment);
        if (isMismatch) {
            // Rebuilds the landing page only when there is something to pop. Otherwise the
            // navigator is just enabled.
            if (getNavigator().canPop()) {
                returnToLandingPage();
            } else {
                getNavigator().setEnabled(true);
            }
        }

        return isMismatch;
    }

    private void updateEmptyMessage() {
        if (badgeView != null) {
            TargetType type = getLandingPage();
            if (type == TargetType.MESSAGING) {
                badgeView.setText(R.string.no_message_selected);
            } else if (type == TargetType.RECENT_CALLS) {
                badgeView.setText(R.string.no_call_selected);
            } else {
                badgeView.setText("");
            }
        }
    }

    public void returnToLandingPage() {
        // Pops synchronously so the back stack is empty before the landing fragment is shown
        // below.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        TargetType type = getLandingPage();
        if (type == TargetType.WEB_VIEW) {
            // Passes true when no config details are available.
            showPrimaryWebFragment(getConfigDetails() == null);
        } else if (type == TargetType.RECENT_CALLS) {
            showCallsFragment(null, null);
        } else if (type == TargetType.DIAL_PAD) {
            showDialPad(null, null);
        } else {
            // Any landing type not listed above, including MESSAGING, falls back to the messages
            // list.
            showMessagesFragment(null, null);
        }
        updateEmptyMessage();
        // The navigator stays disabled while the landing page is the root. isWrongLandingFragment
        // re-enables it.
        getNavigator().setEnabled(false);
    }

    public Dialog getDialog() {
        return this.dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Refreshes the fragment in the menu frame when at the root screen.
     */
    public void refreshMenuFrame() {
        if (isAtRootScreen()) {
            Fragment menu = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (menu instanceof MessagingFragment) {
                ((MessagingFragment) menu).refresh();
            } else if (menu instanceof CallsFragment) {
                ((CallsFragment) menu).refresh();
            } else if (menu instanceof DialPadFragment) {
                ((DialPadFragment) menu).reset();
            }
        }
    }

    /**
     * @return true, if content frame is empty
     */
    public boolean isContentFrameEmpty() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment == null || !fragment.isAdded();
    }

    /**
     * @return true, when a messaging screen is shown
     */
    public boolean isListShowing() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment layout =
                    (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (layout != null) {
                // True when either tag is missing from the split view. False only when both are
                // present. A missing split view falls through to false.
                return !layout.hasFragmentTag(MessagingFragment.TAG) || !layout.hasFragmentTag(MainFragment.TAG);
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

            // On phones the menu frame is checked first, then the content frame.
            if (fragment instanceof MessagingFragment) {
                return true;
            } else {
                fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                return fragment instanceof MessagingFragment || fragment instanceof MainFragment;
            }
        }

        return false;
    }

    public void refreshLandingPage(boolean onlyLanding) {
        if (getLandingPage() == TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // The web landing page reloads only at a back stack depth of exactly 1, unless
            // onlyLanding forces it. The content frame refresh below runs for every landing type.
            if (fragment instanceof WebViewFragment && (getSupportFragmentManager().getBackStackEntryCount() == 1
                    || onlyLanding)) {
                ((WebViewFragment) fragment).reload();
            }
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof RefreshableFragment) {
            ((RefreshableFragment) fragment).refreshView();
        }
    }

    public TargetType getLandingPage() {
        // Stored as the TargetType ordinal, so reordering the enum changes what saved values mean.
        // -1 (unset) gives MESSAGING.
        int landingPage = PreferenceUtil.getInt("landing_page", -1);
        if (landingPage != -1) {
            try {
                // An out-of-range or negative stored index throws here; it is logged and falls
                // back to MESSAGING.
                return TargetType.values()[landingPage];
            } catch (Exception ex) {
                Logger.error("HomeScreenActivity", "Error while get landing page", ex);
            }
        } else {
            return TargetType.MESSAGING;
        }

        return TargetType.MESSAGING;
    }

    private void handleSettingIntent(Intent intent) {
        Logger.debug("HomeScreenActivity", "handleSettingIntent");
        // Comparing from the constant side tolerates a null action. Past this check the action is
        // known to be non-null, so the direct call below is allowed.
        if (intent != null && ("notification_settings".equalsIgnoreCase(intent.getAction())
                || "widget_settings".equalsIgnoreCase(intent.getAction()))) {
            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                Analytics.getInstance().logEvent("Settings - Notification", "call control settings - notification");
            } else {
                Analytics.getInstance().logEvent("Settings - Widget", "call control settings - widget");
            }

            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", 2006);
                args.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppHelper.isCallFromEnabled());
                showCommonDialog(args);
            } else {
                final FragmentManager supportFragmentManager = getSupportFragmentManager();
                Fragment contactsFragment = supportFragmentManager.findFragmentByTag(ContactsFragment.TAG);
                // A contacts screen already in the stack is left as is rather than stacked a
                // second time.
                if (contactsFragment != null) {
                    return;
                }
                final FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

                // Unless the directory is showing, the stack is trimmed to one entry so contacts
                // open one level above the root.
                if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment)) {
                    while (supportFragmentManager.getBackStackEntryCount() > 1) {
                        supportFragmentManager.popBackStackImmediate();
                    }
                }

                contactsFragment = new ContactsFragment();
                Bundle args = new Bundle();
                args.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", AppHelper.isCallFromEnabled());
                contactsFragment.setArguments(args);
                fragmentTransaction.replace(R.id.content_frame, contactsFragment, ContactsFragment.TAG);
                fragmentTransaction.addToBackStack(null);
                // Collapses an expanded search action view before the screen changes.
                if (menuItem != null && menuItem.isActionViewExpanded()) {
                    menuItem.collapseActionView();
                }
                // Allowed after state is saved, at the cost of losing this transaction if the
                // activity is recreated.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Walks the fragment tree recursively, descending only into added fragments. Only the first
     * matching interface in the instanceof order is toggled. Any exception stops the walk
     * silently.
     */
    private void applyToFragments(FragmentManager fragmentManager, boolean enabled) {
        if (fragmentManager != null) {
            try {
                List<Fragment> fragments = fragmentManager.getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        if (fragment.getActivity() != null && fragment.isAdded()) {
                            if (fragment instanceof SearchableFragment) {
                                ((SearchableFragment) fragment).setEnabled(enabled);
                            } else if (fragment instanceof RecentListFragment) {
                                ((RecentListFragment) fragment).setEnabled(enabled);
                            } else if (fragment instanceof MenuAwareFragment) {
                                ((MenuAwareFragment) fragment).setMenuEnabled(enabled);
                            }
                        }

                        if (fragment.isAdded()) {
                            applyToFragments(fragment.getChildFragmentManager(), enabled);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    private void updateXsiWidget(Context context) {
        // Both the runtime setting and the resource flag must be on. Otherwise the call control
        // notification flag is cleared and the sign-out notification is shown.
        if (AppHelper.isXsiWidgetEnabled() && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
            Logger.debug("HomeScreenActivity", "update XSI Widget");
            AppHelper.updateWidget(1, org.belrito.iris.widget.CallFeatureWidgetProvider.class);
            AppHelper.updateNotification(this, AppHelper.isCallControlEnabled() || AppHelper.isCallFromActive()
                    ? "notification_signin_call_from"
                    : "notification_signin");
        } else {
            PreferenceUtil.putBoolean("call_control_notification", false);
            AppHelper.updateNotification(context, "notification_signout");
            AppHelper.updateWidget(2, org.belrito.iris.widget.CallFeatureWidgetProvider.class);
        }
    }

    public void refreshHomeFragment() {
        FragmentManager fm;
        // On tablets the common dialog's manager may be null, in which case nothing is refreshed.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fm = getCommonDialogFragmentManager();
        } else {
            fm = getSupportFragmentManager();
        }
        if (fm != null) {
            RefreshableFragment refreshableFragment = (RefreshableFragment) fm.findFragmentByTag(RefreshableFragment.TAG);
            if (refreshableFragment != null) {
                refreshableFragment.refreshData();
            }
        }
    }

    /**
     * Has effect only while an accessibility service is enabled and the messaging view exists. It
     * undoes makeContentNotAccessible.
     */
    public void makeContentAccessible() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessagingFragment fragment =
                    (MessagingFragment) getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG);
            if (fragment != null && fragment.getView() != null) {
                fragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                secondaryToolbar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public void makeContentNotAccessible() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            MessagingFragment fragment =
                    (MessagingFragment) getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG);
            if (fragment != null && fragment.getView() != null) {
                // NO_HIDE_DESCENDANTS hides the whole subtree from accessibility services, not
                // just the root view.
                fragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                secondaryToolbar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Update Room status button
     */
    private void updateRoomButtons() {
        XsiUser loginuser = DataStore.getInstance().getActiveAccount();
        int loginuserstatus = PresenceManager.getInstance().getPresenceState(loginuser);
        UserProfileData userProfile = Session.getInstance().getUserProfile();
        if (loginuserstatus == 2) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(R.string.join_room);

            titleView.setVisibility(View.GONE);

            if(bannerLayout.getVisibility() == View.GONE){
                bannerLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (loginuserstatus == 1) {
                subtitleView.setVisibility(
                        PresenceManager.getInstance().isCallAllowed() ? View.VISIBLE : View.GONE);
                titleView.setVisibility(PresenceManager.getInstance().isRoomVisible(loginuser) ? View.VISIBLE : View.GONE);
                titleView.setText(
                        AppHelper.isJoinRoomMode() ? R.string.join_room : R.string.call_room);

                // Without a user profile the subtitle keeps whatever text it had before.
                if (userProfile != null) {
                    String myroom = PresenceManager.getInstance().getRoomId(userProfile.getUserId(), userProfile.getImpId());
                    if (RoomManager.getInstance().isJoined(myroom)) {
                        subtitleView.setText(R.string.menu_leave_room);
                    } else {
                        subtitleView.setText(R.string.join_room);
                    }
                }

                if (!PresenceManager.getInstance().isCallAllowed() && !PresenceManager.getInstance().isRoomVisible(loginuser)) {
                    bannerLayout.setVisibility(View.GONE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }

        XsiUser mainuser = DataStore.getInstance().getActiveAccount();

        // For every state except 2, title visibility is recomputed here, replacing the value set
        // above.
        if (loginuserstatus != 2) {
            titleView.setVisibility(PresenceManager.getInstance().isRoomVisible(loginuser) ? View.VISIBLE : View.GONE);
            if (mainuser != null && !AppHelper.isRestricted()) {
                if (!PresenceManager.getInstance().isRoomSelectable(mainuser)) {
                    titleView.setVisibility(View.GONE);
                }
            }
        }

        if (!AppHelper.isRestricted()) {
            // The listener is only added, never removed, so a later switch to restricted mode
            // keeps it.
            titleView.setOnLongClickListener(this);
        }

        // The banner is hidden only when both lines are gone.
        if (titleView.getVisibility() == View.GONE && subtitleView.getVisibility() == View.GONE) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    public String getCurrentWindowId() {
        // Prefers the split view's manager and falls back to the support manager. Returns null
        // without a main fragment or a current message.
        FragmentManager fm = getSplitViewFragmentManager();
        if (fm == null) {
            fm = getSupportFragmentManager();
        }

        MainFragment fragment = (MainFragment) fm.findFragmentByTag(MainFragment.TAG);
        if (fragment != null) {
            MessageBean currentMessage = fragment.getCurrentMessage();
            if (currentMessage != null) {
                return currentMessage.getWindowId();
            }
        }
        return null;
    }

    public boolean isCurrentWindow(String windowId) {
        if (!TextUtils.isEmpty(windowId)) {
            // Case-insensitive. An empty or null id never matches, even when no window is current.
            return windowId.equalsIgnoreCase(getCurrentWindowId());
        }

        return false;
    }

    public void onCallEnded() {
        Logger.debug("HomeScreenActivity", "ended");
        Logger.debug("AutomaticUpdateCheck", "From - onCallended");
        if (active) {
            active = false;
        }

        // Presence and recent calls refresh one second after the call ends, on the main handler.
        handler.postDelayed(this::refreshPresenceAndMenu, 1000);
    }

    private void refreshPresenceAndMenu() {
        fetchPresence(0, true);
        updateRecentCallsState(true);
    }

    private void fetchPresence(long interval, final boolean isPresenceReq) {
        if (AppHelper.isPresenceEnabled()) {
            // Throttle: 0 means no fetch has been made yet. With interval 0 a second call in the
            // same millisecond is still skipped, since 0 > 0 is false. Example: interval 30000 and
            // last fetch 10000 ms ago means skipped.
            if (lastActionTime == 0 || System.currentTimeMillis() - lastActionTime > interval) {
                // Stays null when no follow-up refresh is wanted.
                retrofit2.Callback<PresenceInfoResponse> callback = null;
                if (isPresenceReq) {
                    callback = new retrofit2.Callback<PresenceInfoResponse>() {
                        @Override
                        public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                            // Retrofit calls onResponse for any HTTP reply, including error
                            // statuses, so this refresh runs on those too.
                            refreshOnUiThread();
                            if (getLandingPage() == TargetType.WEB_VIEW) {
                                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                                if (fragment instanceof WebViewFragment) {
                                    ((WebViewFragment) fragment).refreshPresence();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

                        }
                    };
                }

                ApiClient.getInstance().getPresence(callback);
                // Stamped when the request is sent, not when it succeeds, so a failed fetch still
                // blocks retries for the interval.
                lastActionTime = System.currentTimeMillis();
            }
        }
    }

    public void scheduleMenuUpdate(final boolean isLoggedIn) {
        // Deferred to the view's message queue so the menu check runs after the current layout
        // pass.
        contentView.post(() -> updateMenuIfNeeded(isLoggedIn));
    }

    private void updateMenuIfNeeded(boolean isLoggedIn) {
        if (contentView == null || getIntent().getBooleanExtra("launch_login", false)) {
            return;
        }
        if (menuAdapter != null) {
            DrawerItem item = menuAdapter.getItem(getResources().getInteger(R.integer.menu_use_voip));
            boolean voipEnabled = AppHelper.isVoipEnabled();
            // Rebuilds when the VoIP entry's presence disagrees with the setting, or always right
            // after login.
            if (voipEnabled && item == null || !voipEnabled && item != null || isLoggedIn) {
                Logger.debug("HomeScreenActivity", "VOIP option not listed, update slider menu list");
                updateSliderMenu();
            }
        }
    }

    public void setOverflowButtonColor() {
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        // The overflow button is located by its content description matching R.string.more.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    ArrayList<View> outViews = new ArrayList<>();
                    decorView.findViewsWithText(outViews, getResources().getString(R.string.more),
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    if (outViews.isEmpty() || outViews.get(0) == null) {
                        // Returns early without removing the listener, so the search repeats on
                        // the next layout until the button exists.
                        return;
                    }
                    if (outViews.get(0) instanceof AppCompatImageView) {
                        final AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin),
                                0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(ColorUtils.resolveColor(HomeScreenActivity.this,
                                R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                    } else if (outViews.get(0) instanceof AppCompatImageButton) {
                        final AppCompatImageButton overflow = (AppCompatImageButton) outViews.get(0);
                        overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin),
                                0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                        overflow.setColorFilter(ColorUtils.resolveColor(HomeScreenActivity.this,
                                R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                    }
                    // Removed once the first match is handled, even if it was neither view type.
                    // An exception keeps the listener registered.
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception ex) {
                    Logger.error("HomeScreenActivity", "Error while setting OverflowButtonColor", ex);
                }
            }
        });
    }

    public void launchRecentRoom() {
        // Applies only when messaging is not the landing page.
        if (getLandingPage() != TargetType.MESSAGING && AppHelper.isRecentRoomEnabled()) {
            // A pending room that is already the open window is cleared so it is not opened again.
            if (isCurrentWindow(RoomManager.getInstance().getPendingRoom())) {
                RoomManager.getInstance().setPendingRoom((String) null);
            }
            FragmentManager fm = null;
            if (getResources().getBoolean(R.bool.isTablet)) {
                fm = getSplitViewFragmentManager();
            } else {
                fm = getSupportFragmentManager();
            }
            if (fm != null) {
                Fragment fragment = fm.findFragmentByTag(MessagingFragment.TAG);
                Fragment mainFragment = fm.findFragmentByTag(MainFragment.TAG);
                // A messaging or main screen already present means nothing needs launching. A null
                // tablet manager skips this check and shows home.
                if (fragment != null || mainFragment != null) {
                    return;
                }
            }
            Logger.debug("HomeScreenActivity", "launch recent joined room");
            showHome();
        }
    }

    /**
     * Returns the room title: "my room", or the other party's room by display name
     *
     * @param messageBean: message bean
     * @return String
     */
    private String getRoomTitle(MessageBean messageBean) {
        String participantId = null;

        // The participant is the other side: the recipient when we sent the message, the sender
        // otherwise.
        if (messageBean.isSender()) {
            participantId = messageBean.getTo();
        } else {
            participantId = messageBean.getFrom();
        }

        if (!TextUtils.isEmpty(participantId) && participantId.equalsIgnoreCase(ApiClient.getInstance().getUserId())) {
            return getResources().getString(R.string.my_room);
        }

        GroupMember groupMember = null;
        if (!TextUtils.isEmpty(participantId)) {
            groupMember = DataStore.getInstance().getGroupMember(participantId);
        }

        String displayName = null;
        if (groupMember != null) {
            displayName = AppHelper.getDisplayName(groupMember);
        }
        if (TextUtils.isEmpty(displayName)) {
            // Falls back to the raw participant id. If that is null, String.format prints "null".
            displayName = participantId;
        }
        return String.format(getString(R.string.others_room), displayName);
    }

    private String getRoomIdFromMessage(MessageBean messageBean) {
        // The host is picked by message direction. The window id is used when no room id is known
        // for the host.
        String host =
                AppHelper.isOutgoing(messageBean) ? messageBean.getTo() : messageBean.getFrom();
        String roomId = PresenceManager.getInstance().getRoomId(null, host);
        return roomId == null ? messageBean.getWindowId() : roomId;
    }

    private void showParticipants(String roomId, String toolbartitle) {
        Logger.debug("HomeScreenActivity", "Launching Participants Fragment");
        ParticipantsFragment fragment = new ParticipantsFragment();
        Bundle args = new Bundle();
        args.putString("roomId", roomId);
        args.putString("toolbartitle", toolbartitle);
        args.putBoolean("ShowSticky", true);
        fragment.setArguments(args);

        // Dismissing the participant list clears AppHelper state.
        fragment.setOnDismissListener(HomeScreenActivity::onDialogDismissed);
        getNavigator().showFragment(fragment, ParticipantsFragment.TAG);
    }

    private static void onDialogDismissed(DialogInterface dialog) {
        AppHelper.clearState();
    }

    public void showParticipantList(Vector<XsiUser> participantlist) {
        Bundle args = new Bundle();
        args.putSerializable("participantlist", participantlist);
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Tablets show the list in the common dialog. Phones commit preferences first and then
            // show the fragment.
            args.putInt("fragmentId", 2012);
            showCommonDialog(args);
        } else {
            Preferences.getInstance().commit();
            showFragmentWithArgs(args, null);
        }
    }
}
