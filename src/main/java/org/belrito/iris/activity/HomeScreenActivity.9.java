package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.CallScreenListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;

import d.a.n;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.AppModel;
import org.belrito.iris.call.Preferences;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.datamodel.DrawerItem;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.WebLinkFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.listeners.LocationRequest;
import org.belrito.iris.listeners.WebLinkListener;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.Session;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.voicemail.VoicemailFragment;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, CallScreenListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DrawerAdapter.ItemListener, ActivityListener {

    private Dialog dialog;

    private boolean needsRefresh;
    /**
     * When true, openLinkUrl returns without opening anything.
     */
    private boolean keepSession;

    private DrawerLayout drawerLayout;

    private Toolbar toolbar;
    private Toolbar secondaryToolbar;

    private TextView subtitleView;

    private RelativeLayout bannerLayout;
    private CheckedChangeListener checkedChangeListener;

    private DrawerAdapter menuAdapter;
    MenuItem menuItem;

    private LocationRequest sessionState;

    private Handler handler = new Handler();
    private boolean active = false;

    private Intent pendingIntent;
    private boolean launchPending;
    private Intent groupChatIntent;
    private Intent missedCallIntent;

    private AppModel appModel;
    private Intent deferredIntent;

    // Receivers registered by this activity
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<BroadcastReceiver>();

    // --------------------------------------------------
    // Clipboard management
    // --------------------------------------------------
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;

    private int retryCount = 0;

    private PresenceManager.PresenceNotification presenceNotification;

    /**
     * This timer is non-null only while a login token is awaited. It is the single-fetch guard
     * used by tryStartAwaitLoginToken.
     */
    private Timer loginTokenTimer;

    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    /**
     * This method expands the "%(Tag)" placeholders in a link URL with user and contact values,
     * then opens the link. It first fetches a login token when a "%(BWToken)" tag remains after
     * expansion.
     */
    private void applyLinkTokens(GroupMember groupMember, LinkBean.Link link, boolean forceNew) {

        Logger.debug("HomeScreenActivity", "web link replace tag with value");
        // While logging out or without a user profile nothing is opened. The web view spinner is
        // stopped so it does not keep showing.
        if (Session.getInstance().isLoggingOut() || Session.getInstance().getUserProfile() == null) {
            WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if (fragment != null) {
                fragment.setLoading(false);
                fragment.setProgressVisibility(View.GONE);
            }
            return;
        }

        // Login details are loaded before the XSI user is checked. Without a user or a link,
        // nothing is opened and no spinner is cleared.
        Session.getInstance().loadLoginDetails();
        if (Session.getInstance().getXsiUser() != null && link != null) {
            if (!TextUtils.isEmpty(link.getUrl())) {
                Logger.debug("HomeScreenActivity", "login Details available");
                String url = link.getUrl();
                // For target "ext" this plain replace also turns a "%(OptionalBWToken)" tag into
                // "%(BWToken)". The tag then escapes the "0" substitution below and triggers a
                // token fetch. For any other target the tag becomes "0". Keep this step before the
                // substitution chain.
                if (url.contains("OptionalBWToken")) {
                    if ("ext".equalsIgnoreCase(link.getTarget())) {
                        url = url.replaceAll("OptionalBWToken", "BWToken");
                    }
                }

                ConfigDetailsBean configDetails = getConfigDetails();
                String sipUsername = null;
                if (configDetails != null) {
                    sipUsername = getConfigDetails().getSipUsername();
                }
                String workNumber = null;
                String mobileNumber = null;
                String extension = null;
                if (groupMember != null) {

                    workNumber = AppHelper.getContactNumber((GroupMember) groupMember,
                            2,
                            false);
                    mobileNumber = AppHelper.getContactNumber((GroupMember) groupMember,
                            8,
                            false);
                    extension = AppHelper.getContactNumber((GroupMember) groupMember,
                            4,
                            false);


                }
                // Flag for enabling encoding of URL parameters
                boolean urlParamEncode = link.isEncode();

                // Replace %(XXX) tags with appropriate values. Make sure to
                // test for encoding before making the replacement

                Logger.debug("HomeScreenActivity", "Before replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));

                // Each tag matches case-insensitively, so "%(language)" and "%(Language)" are both
                // replaced. A null value becomes "", which drops the tag. For example,
                // "?u=%(BWUserID)&l=%(Language)" with user "a b", encoding on and an English
                // locale gives "?u=a%20b&l=en".
                url = url
                        .replaceAll("%(\\((?i)BWUserID\\))", encodeParam(Session.getInstance().getUserId(), urlParamEncode))
                        .replaceAll("%(\\((?i)FirstName\\))", encodeParam(Session.getInstance().getUserProfile().getFirstName(), urlParamEncode))
                        .replaceAll("%(\\((?i)LastName\\))", encodeParam(Session.getInstance().getUserProfile().getLastName(), urlParamEncode))
                        .replaceAll("%(\\((?i)Username\\))", encodeParam(sipUsername, urlParamEncode))
                        .replaceAll("%(\\((?i)JID\\))", encodeParam(Session.getInstance().getUserProfile().getImpId(), urlParamEncode))
                        .replaceAll("%(\\((?i)EMailAddress\\))", encodeParam(Session.getInstance().getUserProfile().getEmailAddress(), urlParamEncode))
                        .replaceAll("%(\\((?i)WorkPhone\\))", encodeParam(workNumber, urlParamEncode))
                        .replaceAll("%(\\((?i)MobilePhone\\))", encodeParam(mobileNumber, urlParamEncode))
                        .replaceAll("%(\\((?i)Extension\\))", encodeParam(extension, urlParamEncode))
                        .replaceAll("%(\\((?i)Language\\))", encodeParam(Locale.getDefault().getLanguage(), urlParamEncode))
                        .replaceAll("%(\\((?i)XSP\\))", encodeParam(Session.getInstance().getXsiUser().getXspUrl(), urlParamEncode))
                        .replaceAll("%(\\((?i)OptionalBWToken\\))", "0");


                Logger.debug("HomeScreenActivity", "After replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
                final String finalUrl = url;

                // Only one login token fetch runs at a time. A request that arrives while a fetch
                // is pending is only logged and never opens its link. The guard clears on success,
                // on error, or when the timer expires.
                if (finalUrl.contains("%(BWToken)")) {
                    if (tryStartAwaitLoginToken()) {
                        Logger.debug("HomeScreenActivity", "Fetch LoginToken");
                        Session.getInstance().fetchLoginToken()
                                .subscribe((String loginToken) -> resolveLoginToken(finalUrl, "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", link, forceNew, loginToken), error -> handleLoginTokenError(error));
                    } else {
                        Logger.debug("HomeScreenActivity", "Fetching LoginToken in progress");
                    }
                } else {
                    openLinkUrl(link, finalUrl, forceNew);
                }
            }
        }
    }

    /**
     * The second argument is the mask pattern, used only for logging.
     */
    private void resolveLoginToken(String landingPageUrl, String s, LinkBean.Link link, boolean forceNew, String loginToken) throws Exception {
        Logger.debug("HomeScreenActivity", "After replace LoginToken " + landingPageUrl.replaceAll(s, "******&"));
        openLinkUrl(link, landingPageUrl.replaceAll("%(\\((?i)BWToken\\))", loginToken), forceNew);
        // Cancel only after the link is opened, so no second fetch can start in between.
        cancelAwaitLoginToken();
    }

    private void handleLoginTokenError(Throwable error) throws Exception {
        AppHelper.dismissProgressDialog();
        Logger.error("HomeScreenActivity", error.getMessage(), error);
        // Clear the guard on failure too; otherwise no fetch could start until the 20 s timeout.
        cancelAwaitLoginToken();
    }

    private boolean tryStartAwaitLoginToken() {
        if (loginTokenTimer == null) {
            awaitLoginToken();
            return true;
        }
        return false;
    }

    public void awaitLoginToken() {
        Logger.debug("HomeScreenActivity", "awaitLoginToken...");
        // Cancel any previous timer first, so at most one timer is ever scheduled.
        cancelAwaitLoginToken();
        loginTokenTimer = new Timer();
        loginTokenTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Logger.debug("HomeScreenActivity", "LoginToken wait time out");
                loginTokenTimer = null;
            }

        }, 20000L);
    }

    /**
     * cancel awaiting of login token.
     */
    public void cancelAwaitLoginToken() {
        if (loginTokenTimer != null) {
            Logger.debug("HomeScreenActivity", "cancelAwaitLoginToken...");
            loginTokenTimer.cancel();
            loginTokenTimer = null;
        }
    }
    /**
     * Encodes the input parameter.
     *
     * @param value       Parameter to be encoded.
     * @param urlEncodeOn Flag to control the encoding.
     * @return The encoded parameter. Returns an empty string if the input parameter is null.
     */
    private String encodeParam(String value, boolean urlEncodeOn) {
        String encodedParam = "";

        try {
            if (value == null) {
                return encodedParam;
            }

            // Uri.encode escapes every character except letters, digits, "_-!.~'()*" and the
            // characters of its second argument. Escapes are written as UTF-8 bytes.
            encodedParam = (urlEncodeOn == true) ? Uri.encode(value, "UTF-8") : value;
        } catch (Exception e) {
            Logger.error("HomeScreenActivity", e.getMessage(), e);

            // Simply return the same input if there's an exception; avoid crash
            encodedParam = value;
        }

        return encodedParam;
    }

    /**
     * Open the URL in an external app or in the app in a web link fragment, depending on the
     * link's target.
     *
     * @param link Link object containing target/URL information.
     * @param url  Processed URL with tags replaced with actual values.
     */
    private void openLinkUrl(LinkBean.Link link, final String url,boolean forceNew) {
        try {
            // While keepSession is set, no link is opened and the progress dialog stays up.
            if (keepSession) {
                return;
            }

            AppHelper.dismissProgressDialog();
            // This mask keeps the parameter name and separator and also handles a value at the end
            // of the URL. For example, "BWToken=abc&x=1" logs as "BWToken=******&x=1".
            Logger.debug("HomeScreenActivity", "encoded url: " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(&|$)", "$1$2******$4"));
            WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);

            // A new view is opened only when forced or when no WebViewFragment exists. Otherwise
            // the existing fragment reloads with the new URL.
            if (forceNew ||  webViewFragment == null) {
                if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                    // The work is posted to the UI thread because this method also runs from the
                    // login token subscription.
                    runOnUiThread(() -> showMainWebLink(url));
                } else if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("csw")) {
                    runOnUiThread(() -> showCswWebLink(url));
                } else {
                    // Any other target opens the URL in an external app
                    Analytics.getInstance().trackEvent("Web Link");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    AppHelper.startExternalActivity(browserIntent);
                }
            } else {
                // If the fragment shows this link, store the URL with its parameters.
                if (link.getUrl().equalsIgnoreCase(webViewFragment.getUrl())) {
                    PreferenceUtil.putString("landing_page_url_params", url);
                }
                runOnUiThread(() -> loadLandingPage(webViewFragment, url));
            }
        } catch (Exception e) {
            Logger.error("HomeScreenActivity", e.getMessage(), e);
        }
    }

    /* Utility to load the landing page in the WebViewFragment. */
    private static void loadLandingPage(WebViewFragment fragment, String url) {
        fragment.loadUrl(url);
    }

    // Displays the main web link frame
    private void showMainWebLink(String url) {
        WebLinkFragment fragment = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        // If no WebLinkFragment is shown, the URL is dropped.
        if (fragment != null) {
            fragment.loadMainUrl(url);
        }
    }

    // Displays the csw web link frame
    private void showCswWebLink(String url) {
        WebLinkFragment fragment = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        if (fragment != null) {
            fragment.loadCswUrl(url);
        }
    }

    public void showWebLinkFragment(final LinkBean.Link link) {
        // Create the fragment
        Logger.info("HomeScreenActivity", "Launching Web Link View Fragment");
        final WebLinkFragment webLinkFragment = new WebLinkFragment();
        webLinkFragment.setLink(link);
        webLinkFragment.setListener((WebLinkListener) null);
        // Show the fragment
        getDialogHelper().showDialog(webLinkFragment, WebLinkFragment.TAG);
    }

    public void dismissWebLink() {
        WebLinkFragment fragment = (WebLinkFragment) getSupportFragmentManager().findFragmentByTag(WebLinkFragment.TAG);
        if (fragment != null) {
            fragment.dismiss();
            onWebLinkDismissed(false);
        } else {
            // With no web link fragment shown, this falls back to normal Back handling.
            handleBackPress(false);
        }

    }

    public void showNewCall(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Tablets show the call screen in the common dialog. Phones minimise the current call
            // screen and replace the main content.
            args.putInt("fragmentId", 2003);
            showCommonDialog(args);
        } else {
            Preferences.getInstance().minimizeCallScreen();
            showNewCallFragment(args, (FragmentManager) null);
        }
    }

    /**
     * A null fragmentManager means the activity's own manager.
     */
    public void showNewCallFragment(final Bundle args, FragmentManager fragmentManager) {
        // Dismiss the contact detail dialog if it is shown
        ContactDetailDialogFragment contactDetailDialogFragment = (ContactDetailDialogFragment) getSupportFragmentManager().
                findFragmentByTag("ContactDetailDialogFragment");
        if (contactDetailDialogFragment != null) {
            contactDetailDialogFragment.dismiss();
        }
        if (toolbar != null) {
            toolbar.collapseActionView();
        }
        // Create the fragment
        Logger.info("HomeScreenActivity", "Launching New Call Fragment");
        CallFragment newCallFragment = new CallFragment();
        newCallFragment.setArguments(args);
        // Show the fragment
        FragmentTransaction fragmentTransaction;
        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, newCallFragment, CallFragment.TAG);
        // Added to the back stack so Back returns to the previous content. commitAllowingStateLoss
        // lets this run after the state is saved, but the transaction may then be lost.
        fragmentTransaction.addToBackStack(CallFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showDialpadFragment(int sipType, int callType, FragmentManager fragmentManager) {
        // Create the fragment
        Logger.info("HomeScreenActivity", "Launching Dialpad Fragment");
        DialPadFragment dialPadFragment = new DialPadFragment();
        Bundle args = new Bundle();
        args.putInt("sip_type", sipType);
        args.putInt("type", callType);
        dialPadFragment.setArguments(args);
        FragmentTransaction fragmentTransaction;
        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        // Show the fragment
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, dialPadFragment, DialPadFragment.TAG);
        fragmentTransaction.addToBackStack(DialPadFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
        // Runs after the commit is requested, even though the transaction is not yet executed.
        makeContentNotAccessible();
    }

    public void showVoicemail() {
        Logger.debug("HomeScreenActivity", "Voice mail action");

        drawerLayout.closeDrawers();

        int currentPosition = 0;

        FragmentManager fragmentManager = null;
        // Tablets show voicemail inside the common dialog, so that dialog's fragment manager is
        // checked for an existing voicemail fragment.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = getCommonDialogFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }

        if (fragmentManager != null) {

            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (fragment instanceof VoicemailFragment) {
                Logger.debug("HomeScreenActivity", "Voice mail fragment is already in foreground");
                return;
            }
        }

        // Contact detail and call dialogs are dismissed so they do not cover voicemail. State loss
        // is allowed, so this can run after the state is saved.
        Fragment contactDetailsFrag = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (contactDetailsFrag instanceof ContactDetailDialogFragment) {
            ContactDetailDialogFragment frag = (ContactDetailDialogFragment) contactDetailsFrag;
            frag.dismissAllowingStateLoss();
        }

        Fragment callDialogFragment = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        if (callDialogFragment instanceof CallDialogFragment) {
            CallDialogFragment frag = (CallDialogFragment) callDialogFragment;
            frag.dismissAllowingStateLoss();
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle voicemail = new Bundle();
            voicemail.putInt("fragmentId", 1025);
            voicemail.putInt("position", currentPosition);
            showCommonDialog(voicemail);
        } else {
            navigateTo(0, 1025, null, null);
        }
    }

    public void requestNewSipCall() {
        Logger.info("HomeScreenActivity", "Request New Sip Call");
        // Call types passed to showNewCall: 1 for a new call, 2 for a transfer, 3 for a
        // conference.
        showNewCall(1);
    }

    public void requestSipTransfer() {
        Logger.info("HomeScreenActivity", "Request Sip Transfer ");
        showNewCall(2);
    }

    public void requestSipConference() {
        Logger.info("HomeScreenActivity", "Request Sip Conference ");
        showNewCall(3);
    }

    @Override
    public void onCallEnded(Call call, boolean isNoNetWork) {
        if (Preferences.getInstance().isCallScreenShown()) {
            Preferences.getInstance().hideCallScreen();
        }
    }

    @Override
    public void onShowXsiCall() {
        Logger.info("HomeScreenActivity", "Show Xsi Call");
        // The call screen is posted to the calling thread's looper, so it runs after the current
        // callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showXsiCall();
            }
        });
    }

    private static void showXsiCall() {
        Preferences.getInstance().showCallScreen();
    }

    @Override
    public void onShowDialpadTab() {
        Logger.info("HomeScreenActivity", "Show Dialpad Tab");
        DialPadDialogFragment dialogFragment = (DialPadDialogFragment) getSupportFragmentManager().
                findFragmentByTag("DialPadDialogFragment");
        // An existing dialog found by tag is reused, not recreated.
        if (dialogFragment == null) {
            dialogFragment = new DialPadDialogFragment();
        }
        if (!dialogFragment.isAdded()) {
            getDialogHelper().showDialog(dialogFragment, "DialPadDialogFragment");
            // Running the transaction now makes isAdded() true at once, so a rapid second call
            // does not add the dialog twice.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void handleCallContacts(final Call call) {
        final String roomId = Preferences.getInstance().getRoomId(call);
        // With a room id, participants are shown once for each group chat message whose room title
        // matches. Errors are only logged. Without a room id, the call's remote contacts are
        // shown.
        if (!TextUtils.isEmpty(roomId)) {
            n.fromIterable(MessageStore.getInstance().getMessages())
                    .filter(messageBean -> isGroupChatForRoom(roomId, messageBean))
                    .subscribeOn(d.a.i.a_2.b())
                    .observeOn(d.a.a.b.a_2.a())
                    .subscribe(new d.a.g.c_2<MessageBean>() {
                        @Override
                        public void onNext(MessageBean messageBean) {
                            showParticipants(getRoomIdFromMessage(messageBean), roomId);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.debug("HomeScreenActivity", e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } else {
            showRemoteContacts(call.getRemoteContactInfosList());
        }
    }

    private boolean isGroupChatForRoom(final String roomId, MessageBean MessageBean) throws Exception {
        // Both the type and the room title are compared ignoring case.
        return "groupchat".equalsIgnoreCase(MessageBean.getType()) && roomId.equalsIgnoreCase(getRoomTitle(MessageBean));
    }

    @Override
    public void onVoicemailRequested() {
        runWhenReady(() -> showVoicemailOrLogin());
    }

    private void showVoicemailOrLogin() {
        // If voicemail is available but there is no XSI user, nothing happens. If voicemail is
        // unavailable, the dial pad opens instead.
        if (Preferences.getInstance().isVoicemailAvailable()) {
            if (Session.getInstance().getXsiUser() != null) {
                showVoicemail();
            }
        } else {
            Bundle args = new Bundle();
            args.putInt("type", 0);
            showDialPad(args, (FragmentManager) null);
        }
    }

    @Override
    public void onCallLogRequested() {
        if (AppHelper.isCallLogEnabled()) {
            Logger.info("HomeScreenActivity", "Show call log Tab");
            Preferences.getInstance().minimizeCallScreen();
            showCallsFragment((Bundle) null, (FragmentManager) null);
        }
    }

    public void dismissAllDialogs(FragmentManager fm) {
        Logger.info("HomeScreenActivity", "dismiss all dialogs");
        // Only CommonDialogFragment instances are dismissed. Every fragment's children are still
        // visited, including those of dismissed fragments.
        for (Fragment frag : fm.getFragments()) {
            if (frag != null) {
                if (frag instanceof CommonDialogFragment) {
                    ((DialogFragment) frag).dismissAllowingStateLoss();
                }
                //Now do the frags children.
                dismissAllDialogs(frag.getChildFragmentManager());
            }
        }
    }

    public void refreshVoicemailCount() {
        Logger.debug("HomeScreenActivity", "update vm count");
        refreshMenuOnUi();
        updateBadges();// Refresh count in tabs
    }

    public void onVoicemailCountChanged() {
        Logger.debug("HomeScreenActivity", "update vm count");
        refreshMenuOnUi();
        updateBadges();
    }

    public void refreshOutgoingCallOption() {
        if (menuAdapter != null) {
            DrawerItem item = menuAdapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));
            if (item != null) {
                // The item is checked only when VoIP is enabled and the outgoing call option is 3.
                boolean isCallOverWi = Preferences.getInstance().isVoipEnabled()
                        && CallSettings.getInstance().getOutgoingCallOption() == 3;
                Logger.debug("HomeScreenActivity", "Outgoing Call Option :" + isCallOverWi);
                item.setChecked(isCallOverWi);
                refreshMenuOnUi();
            }
        }
    }

    /**
     * Apply text size for the two input views.
     */
    public void applyTextSize(TextView tv1, TextView tv2) {

        // If only tv1 is non-null, nothing changes.
        if (tv1 != null && tv2 != null) {

            // Use the medium size for the second TextView if the first is
            // visible, or else the navigation size
            if (tv1.getVisibility() == View.VISIBLE) {
                tv2.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.FixedMediumStyle));
            } else {
                tv2.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.FixedNavigationStyle));
            }
        } else if (tv2 != null) {

            // If the first TextView is null, just use the navigation size
            tv2.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.FixedNavigationStyle));
        }
    }

    public boolean isTabletLayout() {
        return needsRefresh;
    }

    /**
     * This method maps the URI host to a local code, then the code to a destination id, and
     * reports the outcome to the deep link tracker.
     */
    public boolean handleDeepLink(Uri uri, View view) {
        String deepLinkUrl = uri.getHost();
        String ref = uri.getQueryParameter("ref");
        String status = "unrecognized scheme";

        int tabDestination = -1;
        int notificationCode = 0;

        final int MAIN_TAB_MESSAGES = 1;
        final int MAIN_TAB_CALL = 2;
        final int MAIN_TAB_FAVORITE = 3;
        final int MAIN_TAB_GROUPS = 4;
        final int MAIN_TAB_DIRECTORY = 5;
        final int MAIN_TAB_PRESENCE = 6;
        final int MAIN_TAB_DIALPAD = 7;
        final int MAIN_TAB_VOICEMAIL = 8;
        final int MAIN_TAB_ABOUT = 9;
        final int OVERFLOW_MEU_ITEM_SETTINGS = 10;
        final int OVERFLOW_MEU_ITEM_PROFILE = 11;
        final int OVERFLOW_MEU_ITEM_LOCATION = 12;
        final int CALL_ROOM = 13;
        final int CALL_SETTINGS = 14;
        final int SUPPORT_LINKS = 15;
        final int CLOSE = 0;

        // The URI must have a host, because switching on a null string throws
        // NullPointerException. An unknown host returns false and is not tracked.
        switch (deepLinkUrl) {
            case "close":
                notificationCode = CLOSE;
                break;
            case "messages":
                notificationCode = MAIN_TAB_MESSAGES;
                break;
            case "favorites":
                notificationCode = MAIN_TAB_FAVORITE;
                break;
            case "callhistory":
                notificationCode = MAIN_TAB_CALL;
                break;
            case "groups":
                notificationCode = MAIN_TAB_GROUPS;
                break;
            case "directory":
                notificationCode = MAIN_TAB_DIRECTORY;
                break;
            case "availability":
                notificationCode = MAIN_TAB_PRESENCE;
                break;
            case "dialpad":
                notificationCode = MAIN_TAB_DIALPAD;
                break;
            case "voicemail":
                notificationCode = MAIN_TAB_VOICEMAIL;
                break;
            case "about":
                notificationCode = MAIN_TAB_ABOUT;
                break;
            case "settings":
                notificationCode = OVERFLOW_MEU_ITEM_SETTINGS;
                break;
            case "profile":
                notificationCode = OVERFLOW_MEU_ITEM_PROFILE;
                break;
            case "weblink":
                notificationCode = SUPPORT_LINKS;
                break;
            case "callroom":
                notificationCode = CALL_ROOM;
                break;
            case "callsettings":
                notificationCode = CALL_SETTINGS;
                break;
            case "location":
                notificationCode = OVERFLOW_MEU_ITEM_LOCATION;
                break;
            default:
                Logger.debug("DeepLink", "URL not supported");
                return false;
        }

        // Recognised hosts always return true, even when nothing ends up being shown.
        switch (notificationCode) {
            case CLOSE:
                // "close" returns before analytics, so it is never tracked.
                dismissWebLink();
                return true;
            case MAIN_TAB_MESSAGES:
                tabDestination = 1001;
                break;
            case MAIN_TAB_CALL:
                // With call log disabled nothing is shown, and the status stays "unrecognized
                // scheme".
                if (AppHelper.isCallLogEnabled()) {
                    tabDestination = 1010;
                }
                break;
            case MAIN_TAB_FAVORITE:
                tabDestination = 1005;
                break;
            case MAIN_TAB_GROUPS:
                tabDestination = 1006;
                break;
            case MAIN_TAB_DIRECTORY:
                tabDestination = 1007;
                break;
            case MAIN_TAB_PRESENCE:
                tabDestination = 1031;
                break;
            case MAIN_TAB_DIALPAD:
                tabDestination = 1009;
                break;
            case MAIN_TAB_VOICEMAIL:
                tabDestination = 1025;
                break;
            case MAIN_TAB_ABOUT:
                tabDestination = 1019;
                break;
            case OVERFLOW_MEU_ITEM_SETTINGS:
                tabDestination = 1015;
                break;
            case OVERFLOW_MEU_ITEM_PROFILE:
                tabDestination = 1032;
                break;
            case OVERFLOW_MEU_ITEM_LOCATION:
                tabDestination = 1033;
                break;
            case CALL_SETTINGS:
                tabDestination = 1034;
                break;
            case CALL_ROOM:
                tabDestination = 1002;
                break;

            case SUPPORT_LINKS:
                Logger.info("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetails = getConfigDetails();
                if (configDetails == null) {
                    break;
                }
                LinkBean linkBean = configDetails.getLinkBean();
                // For a "direct" bean, the first link whose ref matches the "ref" query parameter
                // (ignoring case) is opened. With no match the status stays "unrecognized scheme".
                // Any other bean type shows destination 1018.
                if (linkBean != null && linkBean.getType().equals("direct")) {
                    for (int index = 0; index < (linkBean.getLinks() != null ? linkBean.getLinks().size() : 0); index++) {
                        String linkTagValue = linkBean.getLinks().get(index).getRef();
                        if (!TextUtils.isEmpty(linkTagValue)) {
                            if (!TextUtils.isEmpty(ref)) {
                                if (linkTagValue.equalsIgnoreCase(ref)) {
                                    LinkBean.Link weblink = linkBean.getLinks().get(index);
                                    if (weblink != null && weblink.getUrl() != null) {
                                        if (weblink.getTarget() != null && weblink.getTarget().equalsIgnoreCase("main")) {
                                            showWebLinkFragment(weblink);
                                        } else {
                                            fetchContactDetails(weblink, true, true);
                                        }
                                        status = "OK";
                                        // This break leaves only the loop; the outer break ends
                                        // the case.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    tabDestination = 1018;
                }
                break;
        }

        if (tabDestination != -1) {
            status = "OK";
            // On tablets, destinations reported by isHiddenNotificationCode open in the common
            // dialog. All others are navigated to directly.
            if (getResources().getBoolean(R.bool.isTablet) &&
                    isHiddenNotificationCode(tabDestination)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", tabDestination);
                showCommonDialog(args);
            } else {
                navigateTo(-1, tabDestination, null, view);
            }
        }
        // Track the deep link result
        Analytics.getInstance().getDeepLinkTracker().trackDeepLink(uri.toString(), status);

        return true;
    }

}
