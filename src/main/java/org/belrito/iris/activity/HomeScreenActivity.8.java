package org.belrito.iris.activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.PullCallPeer;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;

import d.a.n;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.ScreenTracker;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.DrawerItem;
import org.belrito.iris.datamodel.db.ChatDatabase;
import org.belrito.iris.datamodel.db.GroupMemberDetails;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MainFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ChatRoomManager;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.RoomHelper;
import org.belrito.iris.managers.Session;
import org.belrito.iris.managers.VoicemailManager;
import org.belrito.iris.util.AppHelper;

public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityCallbacks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DrawerAdapter.ItemClickListener, ActivityListener {

    private static final String TAG = "HomeScreenActivity";

    private String currentFragmentTag = null;

    private static final int FRAGMENT_DIALPAD = 2002;

    /**
     * Broadcast receiver for (un)registering;
     */
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    /**
     * Re-usable toolbar.
     */
    private Toolbar toolbar;

    // Layout view containers
    private View contentView;
    private TextView titleView;

    private RelativeLayout bannerLayout;

    /**
     * Saved states of fragments, keyed by fragment.
     */
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    //Menu Items

    private ArrayList<DrawerItem> menuItems;


    private ImageView avatarView;

    private DrawerLayout drawerLayout;
    private DrawerAdapter menuAdapter;

    private Dialog dialog;

    MenuItem menuItem;

    /**
     * Builds the observer for a room-info fetch. With refreshtoken true, an onNext value equal to
     * "refresh token" (case ignored) starts one more fetch. That retry gets an observer built with
     * refreshtoken false, so a second "refresh token" is ignored and there is at most one retry
     * per chain.
     */
    public d.a.g.b_2 createTokenRetryObserver(boolean refreshtoken, final ContactInfo contactInfo) {
        return new d.a.g.b_2() {
            @Override
            public void onComplete() {
                AppHelper.hideProgressDialog();
            }

            @Override
            public void onError(Throwable ex) {
                AppLogger.error(TAG, ex.getMessage(), ex);
                // Toast and the progress dialog are touched through runOnUiThread because onError
                // may arrive off the main thread.
                runOnUiThread(() -> {
                    Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available),
                            Toast.LENGTH_LONG).show();

                    AppHelper.hideProgressDialog();
                });
            }

            @Override
            public void onNext(Object arg0) {
                if(refreshtoken) {
                    if(arg0 instanceof String && ((String) arg0).equalsIgnoreCase("refresh token")) {
                        ApiClient.getInstance().fetchRoomInfo(contactInfo,
                                HomeScreenActivity.this.createTokenRetryObserver(false, contactInfo));
                    }
                }
            }
        };
    }


    /**
     * Joins or leaves a room using roomId for the current user from
     * side menu
     */
    private void joinRoomFromSideMenu() {
        AppLogger.d(TAG, "Joing room from side menu");
        // join mode 2: the room is opened through a Webex URL
        if (RoomHelper.getInstance().getJoinMode(ApiClient.getInstance().getCurrentUser()) == 2) {
            String webexUrl = RoomHelper.getInstance().getWebexUrl(null, ApiClient.getInstance().getCurrentUser());
            if (!TextUtils.isEmpty(webexUrl)) {
                AppHelper.openUrl(webexUrl);
            } else {
                AppLogger.d(TAG, "Webex url is empty");
                Toast.makeText(HomeScreenActivity.this, getString(R.string.room_info_not_available),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Outside join mode 2, the call toggles membership: an active room is left, an
            // inactive one is joined. Without own contact info it returns before the menu refresh.
            ContactInfo ownContactInfo = ContactManager.getInstance().getOwnContactInfo();
            if (ownContactInfo == null) {
                AppLogger.d(TAG, "ownContactInfo is null");
                return;
            }
            String roomId = RoomHelper.getInstance().getRoomId(ownContactInfo.getImpId(), ownContactInfo.getUserId());
            if (roomId != null) {
                if (ChatRoomManager.getInstance().isRoomActive(roomId)) {
                    AppLogger.d(TAG, "Room is active called leaveRoom");
                    ChatRoomManager.getInstance().leaveRoom(roomId, false);
                } else {
                    AppLogger.d(TAG, "Room is not active called joinRoom");
                    joinRoomById(roomId, ownContactInfo.getUserId());
                }
            } else {
                AppLogger.d(TAG, "joinRoom --- roomId is null");
            }
        }
        // Reached from every branch except a missing own contact info, so the drawer reflects the
        // new join or leave state.
        refreshMenuOnUi();
    }


    /**
     * Opens or joins the room's chat. An empty roomId is ignored.
     */
    public void joinRoomById(String roomId, String senderId) {
        if (TextUtils.isEmpty(roomId)) {
            AppLogger.d(TAG, "joinRoom() - roomId is null");
            return;
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFragment instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) currentFragment;
            MessageBean message = mainFragment.getMessageBean();

            // if the window id is from the same room then join the group rather than open new window
            if (!TextUtils.isEmpty(message.getWindowId()) &&
                    (message.getWindowId().startsWith(roomId) || message.getWindowId().equalsIgnoreCase((roomId)))) {
                mainFragment.joinGroup();
                return;
            }
        }

        IrisApp irisApp = (IrisApp) getApplicationContext();
        // Only the first returned message opens a chat window; when none is found nothing is
        // shown.
        ArrayList<MessageBean> messages = irisApp.getDatabase().getMessages(roomId,
                senderId, 1);

        // Move to chat window
        if (messages != null && messages.size() > 0) {
            showMessage(messages.get(0), true, 0);
        }
    }


    /**
     * Pull Call
     */

    private void startPullCall(boolean retry) {
        // Without a call service no pull is attempted, and no error dialog appears even when retry
        // is false.
        if (Session.getInstance().getCallService() == null) {
            return;
        }

        // retry true only refreshes the pull-call menu entry; retry false dials the pulled call.
        // handlePullCallPeer and dialPulledCall both come after observeOn(mainThread) because they
        // change the menu and show dialogs. Errors reach showPullCallError, which stays silent for
        // a refresh.
        Session.getInstance().getPullableCall()
                .subscribeOn(d.a.i.a_2.a())
                .flatMap(response -> filterValidPeer(response))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(peer -> handlePullCallPeer(retry, peer))
                .flatMap(peer -> dialPulledCall(retry, peer))
                .subscribeOn(d.a.i.a_2.a())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> acknowledge(resp),
                        ex -> showPullCallError(retry, ex));
    }

    /**
     * A null response, or a peer with no phone number, yields n.empty() instead of the peer.
     */
    private static d.a.s<PullCallPeer> filterValidPeer(PullCallResponse response) throws Exception {

        if (response == null) {
            return n.empty();
        }

        PullCallPeer peer = response.getPeer();
        if (peer == null || TextUtils.isEmpty(peer.getPhoneNumber())) {
            return n.empty();
        } else {
            return n.just(peer);
        }
    }


    /**
     * With retry, the peer only drives the menu: a null peer disables pull call and drops its
     * item, and nothing goes on to the dialing step. Without retry, the peer is handed on for
     * dialing.
     */
    private d.a.s<PullCallPeer> handlePullCallPeer(boolean retry, PullCallPeer peer) throws Exception {
        if (retry) {
            if (menuAdapter != null) {
                menuAdapter.setPullCallDisabled(peer == null);
                refreshMenuOnUi();
            }
            if (peer == null) {
                DrawerItem menuItem = loadSliderItem(getApplicationContext(), R.array.menu_pullcall);
                if (menuItems != null) {
                    // List.remove matches by DrawerItem.equals, so the loaded item only has to
                    // compare equal to the one in the list.
                    menuItems.remove(menuItem);
                }
            }
            return n.empty();
        } else {
            return n.just(peer);
        }
    }

    /**
     * Only a user-started pull (refresh false) dials or shows an error. The number is stored as
     * the pulled number before the call, with separators stripped, e.g. "555-0100" becomes
     * "5550100". The result is always n.empty().
     */
    private d.a.s<Object> dialPulledCall(boolean refresh, PullCallPeer peer) throws Exception {
        if (refresh == false) {
            if (peer == null || TextUtils.isEmpty(peer.getPhoneNumber())) {
                showAlertDialog(getString(R.string.error),
                        getString(R.string.pull_call_error));
            } else {
                ScreenTracker.getInstance().setCallContext(null);
                CallManager.getInstance().setPulledNumber(PhoneNumberUtils.stripSeparators(peer.getPhoneNumber()));
                CallManager.getInstance().makeCall(HomeScreenActivity.this,
                        PhoneNumberUtils.stripSeparators(peer.getPhoneNumber()),
                        1);
            }
        }
        return n.empty();
    }

    /**
     * A failed background refresh stays silent; only a user-started pull gets the alert.
     */
    private void showPullCallError(boolean refresh, Throwable e) throws Exception {
        if (refresh == false) {
            showAlertDialog(getString(R.string.error),
                    getString(R.string.pull_call_error));
        }
    }

    /**
     * Calls a number received through a deep link, or puts it in the dial pad
     * when the configuration asks for that.
     */
    private void callDeepLinkNumber(String number) {
        AppLogger.d("DeepLink", "Calling Number " + number);

        ConfigDetailsBean configDetailsBean = AppHelper.getConfigDetails();
        // Missing config falls through to the calling path. The dial pad gets the number with
        // AUTO_DIAL false, so it is only filled in.
        if (configDetailsBean != null && configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad()) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialPad(bundle, null);
        } else {
            if (CallManager.getInstance().shouldShowCallOptions()) {
                // Posted so that the context menu opens on a later pass of the UI thread's queue,
                // not inside the current call.
                contentView.post(
                        () -> showNumberContextMenu(number));
            } else {
                CallManager.getInstance().makeCall(HomeScreenActivity.this, number,
                        1);
            }
        }
    }

    /**
     * The number travels in the view's R.id.data tag. contentView is registered only for the
     * length of this one openContextMenu call, so other interactions with it do not open the menu.
     */
    private void showNumberContextMenu(String number) {
        contentView.setTag(R.id.data, number);
        registerForContextMenu(contentView);
        openContextMenu(contentView);
        unregisterForContextMenu(contentView);
    }

    /* Opens the dial pad fragment if it's not already in the foreground. If a
     * fragment is running, they we can pass in a bundle to send information to the
     * opening fragment.
     */
    public void showDialPad(Bundle argumentBundle, FragmentManager fm) {
        // Unwinds the back stack to the dial pad entry and resets state before choosing where to
        // show it.
        popBackStackToTag(DialPadFragment.TAG);
        resetState();
        if (argumentBundle == null) {
            argumentBundle = new Bundle();
        }

        // On tablets the dial pad opens in the common dialog unless it is the landing page
        if (getLandingPage() != DeploymentModel.TargetType.DIAL_PAD
                && getResources().getBoolean(R.bool.isTablet)
                && argumentBundle.getInt("fragmentId", -1) == -1) {
            argumentBundle.putInt("fragmentId", FRAGMENT_DIALPAD);
            showCommonDialog(argumentBundle);
            return;
        }

        // A null manager means the activity's own fragment manager.
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        currentFragmentTag = "DialPad";

        ScreenTracker.getInstance().trackScreen(currentFragmentTag);

        if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
            resetState();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }

        Fragment dialPadFragment;
        dialPadFragment = fm.findFragmentByTag(DialPadFragment.TAG);
        // An existing dial pad is reused without new arguments, so values such as NUMBER_TO_DIAL
        // only reach a newly created one. Only a new instance is added to the back stack.
        if (dialPadFragment == null) {
            AppLogger.d(TAG, "DialpadFragment not found");
            dialPadFragment = new DialPadFragment();
            dialPadFragment.setArguments(argumentBundle);
            fragmentTransaction.addToBackStack(DialPadFragment.TAG);
        } else {
            AppLogger.d(TAG, "DialpadFragment found");
        }

        // As the landing page, the dial pad lives in menu_frame; otherwise it lives in
        // content_frame.
        if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
            fragmentTransaction.replace(R.id.menu_frame, dialPadFragment,
                    DialPadFragment.TAG);
        } else {
            fragmentTransaction.replace(R.id.content_frame, dialPadFragment,
                    DialPadFragment.TAG);
        }
        // Allowing state loss lets this run after the activity state is saved, at the price of the
        // transaction not being restored.
        fragmentTransaction.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Nothing is rebuilt until the app state reports it is mounted.
        if (!getAppState().isMounted()) {
            return;
        }

        AppLogger.d(TAG, "{=} on configuration changed");
        final boolean isAppearanceChanged = AppHelper.isAppearanceChanged();

        if (isAppearanceChanged) {
            // Update the UI
            applyAppearanceMode();
            // Fragments are detached before setContentView replaces their containers and
            // reattached after the new layout exists. executePendingTransactions forces each step
            // to finish before the next one relies on it.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            ft.detach(menuFragment);
            if (contentFragment != null) {
                ft.detach(contentFragment);
            }

            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();

            setContentView(R.layout.activity_home);
            getUiControls(null);
            setupLayout(getWindow().getDecorView()
                    .getRootView());
            applyContactSortSettings();

            ft = getSupportFragmentManager().beginTransaction();
            ft.attach(menuFragment);
            if (contentFragment != null) {
                ft.attach(contentFragment);
            }
            ft.commitAllowingStateLoss();

            getSupportFragmentManager().executePendingTransactions();

            // After an appearance change, a stored active call state is cleared before the call
            // progress view is updated.
            if (org.belrito.iris.prefs.Preferences.getInstance().isCallActive()) {
                org.belrito.iris.prefs.Preferences.getInstance().clearCallState();
                updateCallProgressVisibility();
            }

            // update the phone number fragment
            updatePhoneNumberFragment(getSupportFragmentManager());
        }

        // Phones defer refreshLayout until the activity is resumed. Tablets and large screens
        // rebuild the layout here.
        if (!getResources().getBoolean(R.bool.isTablet) && !AppHelper.isLargeScreen()) {
            runWhenResumed(this::refreshLayout);
        } else {

            if (getAppState().isLandingPageChanged()) {

                AppLogger.d(TAG, "configuration changed & updating landing page");

                // A changed landing page empties the whole back stack and rebuilds the layout
                // without reattaching the old fragments. The flag is then cleared so this runs
                // once per change.
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }

                getAppState().setLandingPageChanged(false);
                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupLayout(getWindow().getDecorView()
                        .getRootView());
                applyContactSortSettings();

            } else {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                Fragment contentFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame);
                ft.detach(menuFragment);
                if (contentFragment != null) {
                    ft.detach(contentFragment);
                }
                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                setContentView(R.layout.activity_home);
                getUiControls(null);
                setupLayout(getWindow().getDecorView()
                        .getRootView());
                applyContactSortSettings();

                ft = getSupportFragmentManager().beginTransaction();
                ft.attach(menuFragment);

                // The content fragment is reattached only in landscape or while the common dialog
                // shows; otherwise it stays detached.
                if (contentFragment != null) {
                    if (AppHelper.isLandscape() || isCommonDialogShowing()) {
                        ft.attach(contentFragment);
                    }
                }
                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                if (org.belrito.iris.prefs.Preferences.getInstance().isCallActive()) {
                    updateCallProgressVisibility();
                }

                // A web-view landing page in landscape hides the content frame and its toolbar.
                if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW
                        && AppHelper.isLandscape()) {

                    findViewById(R.id.content_frame)
                            .setVisibility(View.GONE);
                    findViewById(R.id.content_tool_bar)
                            .setVisibility(View.GONE);
                }

                if (getResources().getBoolean(R.bool.isTablet)) {
                    Fragment dialPadFragment = null;
                    FragmentManager fm = getCommonDialogFragmentManager();
                    if (fm != null) {
                        dialPadFragment = fm.findFragmentByTag(DialPadFragment.TAG);
                    }

                    if (dialPadFragment != null && dialPadFragment.getView() != null
                            && dialPadFragment.isVisible()) {
                        AppHelper.hideKeyboard(HomeScreenActivity.this, dialPadFragment.getView());
                    }
                }

                handleBackStackOnBack();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The hardware menu key opens the toolbar overflow and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolbar.showOverflowMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void hideKeyboard() {
        // Failures are logged, not thrown. With no focused view the keyboard is left as is.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            AppLogger.error(TAG, ex.getMessage(), ex);
        }
    }


    private void updateVoicemailMenu() {
        boolean enabled = AppHelper.isVoicemailEnabled();

        // This only removes the voicemail item; it never adds it back.
        if (!enabled) {
            this.removeMenuItem(R.array.menu_voicemail, false);
        }
    }


    private void updatePullCallMenu() {

        boolean callPullDisabled = getResources()
                .getBoolean(R.bool.callpulldisabled);

        ConfigDetailsBean configDetailsBean =
                AppHelper.getConfigDetails();

        // All four conditions must hold, and a missing config counts as allowing pull. The item
        // goes just before the second divider.
        boolean enabled = !callPullDisabled &&
                (configDetailsBean == null ||
                        configDetailsBean.isCallPullEnabled()
                ) && !AppHelper.isCallPullBlocked()
                && AppHelper.canPullCalls(this);


        if (enabled) {
            insertMenuItemBefore(R.array.menu_pullcall, R.array.menu_divider_2);
        } else {
            removeMenuItem(R.array.menu_pullcall, false);
        }
    }


    private void addWebLinkMenuItems() {

        AppLogger.d(TAG, "create Web link");
        boolean menuDividerAdded = false;

        // Drops support-link items and every divider_3 after the first, so calling this again does
        // not stack duplicate links or dividers.
        for (Iterator<DrawerItem> iter = menuItems.iterator(); iter.hasNext(); ) {
            DrawerItem menuItem = iter.next();
            if (menuItem.getId() ==
                    getResources().getInteger(R.integer.menu_support_link_id)) {
                iter.remove();
            }
            if (menuItem.getId() ==
                    getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (menuDividerAdded) {
                    iter.remove();
                }
                menuDividerAdded = true;
            }
        }


        ConfigDetailsBean configData = getConfigDetailsBean();
        if (configData != null) {
            LinkBean linkData = getConfigDetailsBean().getLinkBean();
            if (linkData != null && linkData.isEnabled()) {
                // Returning here happens after the cleanup above, so old links stay removed.
                if (linkData.getLinkSize() <= 0) {
                    return;
                }

                List<LinkBean.Link> links = linkData.getLinks();
                ArrayList<DrawerItem> menuItemsLink = null;
                AppLogger.d(TAG, "Link type: " + linkData.getType());
                if (linkData.getType().equals("direct")) {
                    if (links != null && links.size() > 0) {
                        menuItemsLink = new ArrayList<DrawerItem>();
                        // Icons cycle by position among all links, and disabled links still
                        // advance i. For example, links 0 to 4 map to weblink_1, 2, 3, 1, 2
                        // whether or not link 1 is shown.
                        int[] directLinkIconId = new int[]{R.drawable.weblink_1,
                                R.drawable.weblink_2,
                                R.drawable.weblink_3};
                        int i = 0;
                        for (LinkBean.Link link : links) {
                            if (link.isEnabled()) {
                                int resId = directLinkIconId[i % 3];
                                DrawerItem item = new DrawerItem(getResources()
                                        .getInteger(R.integer.menu_support_link_id), 0, resId);
                                item.setLink(link);

                                // A direct link item's enabled state follows VoicemailManager
                                // availability.
                                if (VoicemailManager.getInstance().isAvailable(this)) {
                                    item.setEnabled(true);
                                } else {
                                    item.setEnabled(false);
                                }
                                menuItemsLink.add(item);

                            }
                            i++;
                        }
                    }
                } else {
                    // Any type other than "direct" gets a single "support links" entry.
                    if (links != null && links.size() > 0) {
                        menuItemsLink = new ArrayList<DrawerItem>();
                        menuItemsLink.add(new DrawerItem(getResources()
                                .getInteger(R.integer.menu_support_link_id), R.string.support_links, R.drawable.link));
                    }
                }

                if (menuItemsLink != null && menuItemsLink.size() > 0) {
                    AppLogger.d(TAG, "web button links size: " + menuItemsLink.size());
                    /*Divider that separates voice messaging and web links*/
                    DrawerItem item = new DrawerItem(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
                    int insert = menuItems.indexOf(item);
                    menuItemsLink.add(0, item);
                    if (insert != -1) {
                        menuItems.addAll(insert, menuItemsLink);
                    }
                }
            }
        }
    }


    /**
     * Finds the user's own member details, with a progress dialog for Teams links. openLink is
     * called even when every lookup returns null.
     */
    public void fetchContactDetails(LinkBean.Link linkItem, boolean isTeams, boolean isRefresh) {
        AppLogger.d(TAG, "Fetch contact details ");

        if (isTeams) {
            AppHelper.showProgressDialog(HomeScreenActivity.this, "");
        }

        GroupMemberDetails member = null;
        ContactInfo ownContactInfo = ContactManager.getInstance().getOwnContactInfo();
        member = ContactManager.getInstance().getContactDetails(ownContactInfo);
        if (member == null) {
            // Fallback: look the details up by the IMP id, then by the user id
            ChatDatabase chatDatabase = ((IrisApp) getApplicationContext()).getDatabase();
            if (chatDatabase != null) {
                UserProfileData data = Session.getInstance().getUserProfile();
                if (data != null) {
                    String lid = data.getImpId();
                    if (!TextUtils.isEmpty(lid)) {
                        member = chatDatabase.findMember(
                                lid);
                    }
                    String contact = data.getUserId();
                    if (member == null && !TextUtils.isEmpty(contact)) {
                        member = chatDatabase.findMember(contact);
                    }
                }
            }
        }

        openLink(member, linkItem, isRefresh);
    }

}
