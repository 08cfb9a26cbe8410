package org.belrito.iris.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.model.Conversation;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.contacts.Contact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.AppModel;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallContext;
import org.belrito.iris.calling.Preferences;
import org.belrito.iris.calling.ui.CallFragment;
import org.belrito.iris.chat.ChatManager;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.RoomEntry;
import org.belrito.iris.fragments.CallDetailsFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DetailsEditFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FormEditFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.SettingsEditFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.listeners.LocationStatusListener;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.IntentDispatcher;
import org.belrito.iris.managers.LocationPermissionHelper;
import org.belrito.iris.managers.LocationUpdateManager;
import org.belrito.iris.managers.Session;
import org.belrito.iris.managers.VoicemailManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.UpdatePasswordHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home Screen which contains the side menu and the toolBar and
 * load the corresponding fragments
 */
public class HomeScreenActivity extends BaseActivity
        implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener,
        SearchView.OnQueryTextListener, ActivityCallback,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.ItemClickListener,
        ActivityListener {

    private static final String TAG = "HomeScreenActivity";
    /**
     * Request code that marks the location settings resolution result.
     */
    private static final int REQUEST_CHECK_SETTINGS = 10010;
    private DrawerAdapter menuAdapter;
    private Toolbar toolbar, secondaryToolbar;
    private DrawerLayout drawerLayout;
    private boolean needsRefresh;

    MenuItem menuItem;
    private BroadcastReceiver broadcastReceiver, callStateReceiver;
    private ViewGroup callProgressBar;

    private AppModel appModel;
    private Intent pendingLaunchIntent;
    /**
     * Holds a missed-call intent that arrived while needsRefresh was set.
     */
    private Intent missedCallIntent;
    private Status connectionStatus;
    private LocationStatusListener sessionState;

    // Storage for location updates.
    private LocationRequest locationRequest = null;

    private GoogleApiClient googleApiClient;
    private ConnectivityReceiver connectivityReceiver2 = new ConnectivityReceiver();

    private Handler handler = new Handler();
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the fragments in insertion order.
     */
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates;

    private void handleLaunchIntent(Intent intent) {
        String type = intent.getStringExtra("launch-type");
        ArrayList<String> recipients = intent.getStringArrayListExtra("recipients");
        String action = intent.getStringExtra("launch-action");
        // Only an empty action or "call" is accepted. Any other action is logged and dropped
        // before the type is looked at.
        if (!TextUtils.isEmpty(action) && !"call".equalsIgnoreCase(action)) {
            Logger.d(TAG, "Action not supported " + action);
            return;
        }

        if (!TextUtils.isEmpty(type)) {
            // Only the first recipient is used. With a type but no recipients, nothing happens.
            if (recipients != null && recipients.size() > 0) {
                String recipientValue = recipients.get(0);
                if ("number".equalsIgnoreCase(type)) {
                    Logger.d("DeepLink", "Calling Number thru deep link : number=" + recipientValue);
                    // Spaces are stripped before normalizing, so "555 0100" is passed on as
                    // "5550100".
                    callDeepLinkNumber(AppHelper.normalizeNumber(recipientValue.replace(" ", "")));
                } else {
                    // Rooms, Contacts
                    Logger.d("DeepLink", "Calling Room thru deep link : type=" + type + ", recipient=" + recipientValue);
                    GroupMember member = ((IrisApp)getApplicationContext()).getDatabase().findGroupMember(recipientValue);
                    String bridge = null;
                    if (member != null) {
                        // A contact found in the database is called by its number at once,
                        // skipping the bridge lookup.
                        if ("contact".equalsIgnoreCase(type)) {
                            // If invocation is for contacts, just trigger a call to the number
                            String number = AppHelper.getRoomNumber(member);
                            Logger.d("DeepLink", "Calling Number thru deep link : number=" + recipientValue);
                            callDeepLinkNumber(number);
                            return;
                        }
                        List<RoomEntry> humans = member.getRoomEntries();
                        if (humans != null) {
                            for (RoomEntry m : humans) {
                                // The first room entry of type 3 supplies the bridge; any later
                                // ones are ignored.
                                if (m.getType() == 3) {
                                    bridge = Session.getBridge(m.getAddress());
                                    Logger.d("DeepLink", "Deep link invocation. Found bridge details in DB for " + recipientValue + "\tBridge: " + bridge + ", roomId: " + m.getRoomId());
                                    break;
                                }
                            }
                        }
                    }

                    // With no bridge, because the member is unknown or has no matching entry, the
                    // details are fetched on a worker thread behind a progress dialog.
                    if (bridge == null) {
                        AppHelper.showProgressDialog(HomeScreenActivity.this, "");
                        new Thread(() -> requestContactDetails(recipientValue, type)).start();
                    } else {
                        CallContext.getInstance().setPendingCall(null);
                        CallManager.getInstance().callRoom(HomeScreenActivity.this, member, 1);
                    }
                }
            }
        } else {
            Preferences.getInstance().handleLaunchAction(action, recipients);
        }
    }

    /**
     * Runs on a worker thread, and UI calls are posted back with runOnUiThread. An unknown
     * recipient is only logged.
     */
    private void requestContactDetails(String recipient, String type) {
        Logger.d("DeepLink", "Deep link Requesting contact details for " + recipient);
        Contact contact = Session.getInstance().findContact(recipient);
        if (contact != null) {
            if ("contact".equalsIgnoreCase(type)) {
                String normalizedNumber = AppHelper.getContactNumber(ContactManager.getInstance().toRoomContact(contact));
                runOnUiThread(() -> openContactCall(normalizedNumber));
            } else {
                CallContext.getInstance().setPendingCall(null);
                runOnUiThread(() -> openContactRecord(contact));
            }
        } else {
            Logger.d("DeepLink", "Deep link invocation failed for type " + type + " for " + recipient);
        }
    }

    private void openContactCall(String normalizedNumber) {
        CallManager.getInstance().callNumber(HomeScreenActivity.this, normalizedNumber, 1);
    }

    private void openContactRecord(Contact contact) {
        CallManager.getInstance().callContact(HomeScreenActivity.this, contact, 1);
    }


    /**
     * Load <code>MessageBean</code> asynchronously
     * @param primaryKey Identifies message to be loaded
     */
    private void loadMessageAsync(String primaryKey) {
        new Thread(() -> loadMessage(primaryKey)).start();
    }

    /**
     * Load <code>MessageBean</code> and invokes UI thread to load
     * chat window with this message
     * @param primaryKey Identifies message to load
     */
    private void loadMessage(String primaryKey) {
        // Runs on a worker thread. An unknown key shows nothing.
        MessageBean message = ((IrisApp) getApplication()).getDatabase().findMessage(primaryKey);
        if (message == null) return;

        runOnUiThread(() -> showMessageOnUi(message));
    }

    private void showMessageOnUi(MessageBean message) {
        openMessage(message);
    }

    private void resolveRecipientsAsync(String recipientName, List<String> recipients, String type) {
        new Thread(() -> resolveRecipients(recipientName, type, recipients)).start();
    }

    /**
     * Lookup order: first an existing conversation by name when messaging is enabled, then the
     * first stored message for the name and type, and only then new-chat recipients built from the
     * raw list. Each hit returns before the next step is tried. An empty or null list with no
     * earlier hit shows nothing.
     */
    private void resolveRecipients(String recipientName, String type, List recipients) {
        IrisApp app = (IrisApp) getApplication();

        // Use the recipient name
        if (AppHelper.isMessagingEnabled()) {
            Conversation n = ChatManager.getInstance().findConversation(recipientName);
            if (n != null) {
                MessageBean message = ChatManager.getInstance().toMessage(n);
                runOnUiThread(() -> showMessage(message));
                return;
            }
        }

        ArrayList<MessageBean> msgs = app.getDatabase().findMessages(recipientName, 1, type);
        if (msgs != null && msgs.size() != 0) {
            runOnUiThread(() -> showFirstMessage(msgs));
            return;
        }

        if (recipients == null || recipients.size() == 0) return;

        List validRecipients = new ArrayList<>();
        // Each raw recipient becomes a contact whose id and phone number are the raw string and
        // whose other fields are empty strings.
        for (String r : (List<String>) recipients) {
            Contact contactInfo = new Contact();
            contactInfo.setId(r);
            contactInfo.setPhoneNumber(r);
            contactInfo.setFirstName("");
            contactInfo.setLastName("");
            contactInfo.setEmail("");
            contactInfo.setMobile("");
            contactInfo.setExtension("");
            contactInfo.setGroupId("");
            validRecipients.add(contactInfo);
        }

        runOnUiThread(() -> showRecipientList(validRecipients,type));
    }

    private void showMessage(MessageBean message) {
        openMessage(message);
    }

    private void showRecipientList(List recipients, String type) {
        // Type "chat" passes 2; any other type passes 4.
        openNewChatWindow(false,recipients, "chat".equalsIgnoreCase(type)? 2: 4);
        AppHelper.dismissProgressDialog();
    }

    private void showFirstMessage(ArrayList msgs) {
        openMessage((MessageBean)msgs.get(0));
    }

    /**
     * Number of days before the password expiry to display the warning
     */
    private int getPasswordExpiryWarnDays(){
        ConfigDetailsBean configBean = AppHelper.getConfigDetailsBean();
        if(configBean != null){
            // The resource value is passed in as the fallback, so the same default applies whether
            // or not a config bean exists.
            return configBean.getPasswordExpiryWarnBeforeDays(getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays));
        }
        return getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);
    }

    /**
     * Checks the Password expiry and shows the Update Password dialog if X days before expired.
     */
    private void checkPasswordExpiry() {
        if (!AppHelper.isPasswordExpiryCheckEnabled()) {
            return;
        }
        UserProfileData userProfileData = Session.getInstance().getUserProfileData();
        if(userProfileData != null){
            String daysLeft = userProfileData.getPasswordExpiresDays();
            if (!TextUtils.isEmpty(daysLeft)) {
                boolean callPromptPasswordExpiry = false;
                long passwordExpiresDays = AppHelper.parseDays(daysLeft);
                long warnExpiryDays = getPasswordExpiryWarnDays();
                Logger.d(TAG, "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + daysLeft + "]");
                // With a 7-day window, for example, 5 days left prompts, 10 days left does
                // nothing, and 0 or fewer skips the dialog and opens the update password page
                // directly.
                if(passwordExpiresDays > 0 && passwordExpiresDays <= warnExpiryDays) {
                    callPromptPasswordExpiry = true;
                    long lastLaunchTime = PreferenceUtil.getInstance().getPasswordExpiryPromptTime(ApiClient.getInstance().getUserName());
                    // The warning shows at most once per 24 hours per user, that is 1000 * 60 * 60
                    // * 24 = 86,400,000 ms after the stored prompt time. This method only reads
                    // that time and never writes it.
                    if (((System.currentTimeMillis()) < (lastLaunchTime + (1000 * 60 * 60 * 24)))) {
                        //currentTime is less than lastLaunchTime+24hours;
                        callPromptPasswordExpiry = false;
                    }
                } else if(passwordExpiresDays <= 0) {
                    Logger.d(TAG, "Launching the Update Password page since the password was already expired.[ExpiryDays:"+daysLeft+"]");
                    UpdatePasswordHelper.launch(this);
                }
                if(callPromptPasswordExpiry){
                    Logger.d(TAG, "Displaying Password Expiry dialog");
                    AppHelper.showPasswordExpiryDialog(this, passwordExpiresDays);
                }
            }
        } else {
            Logger.d(TAG, "User profile Data is null, skipping expiry check");
            // Without a profile the expiry check cannot run. A pending sign-out flag is consumed
            // here instead, and it is cleared before signOut so it fires only once.
            if(PreferenceUtil.getBoolean("connect.app.SIGN_OUT", false)) {
                PreferenceUtil.putBoolean("connect.app.SIGN_OUT", false);
                signOut(false);
            }
        }
    }

    private void checkTokenExpiry() {
        Long expiresInTimeStamp = PreferenceUtil.getTokenExpiryTime();
        if (expiresInTimeStamp != -1L) {
            // The stored expiry is in seconds. Multiplying by 1000 puts it on the same millisecond
            // scale as System.currentTimeMillis. A stored -1 means no expiry is known, and the
            // whole check is skipped.
            Long tokenExpiryValue = (expiresInTimeStamp * 1000);
            long diff = tokenExpiryValue - System.currentTimeMillis();
            long tokenExpiresInHours = TimeUnit.MILLISECONDS.toHours(diff);
            Logger.d(TAG, "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + tokenExpiryValue + "]");
            int daysLeft = Integer.MAX_VALUE;
            // toHours truncates, so each bucket is half-open. For example, 80 hours left gives 3
            // days, exactly 72 gives 2, and 24 hours 59 minutes reads as 24 and gives 0. More than
            // 96 hours leaves daysLeft at Integer.MAX_VALUE, so no dialog appears. An already
            // expired token has a negative diff and also falls into the 0 bucket.
            if (tokenExpiresInHours > 72 && tokenExpiresInHours <= 96) {
                daysLeft = 3;
            } else if (tokenExpiresInHours > 48 && tokenExpiresInHours <= 72) {
                daysLeft = 2;
            } else if (tokenExpiresInHours > 24 && tokenExpiresInHours <= 48) {
                daysLeft = 1;
            } else if (tokenExpiresInHours <= 24) {
                daysLeft = 0;
            }
            if (daysLeft <= 3) {
                AppHelper.showTokenExpiryDialog(this, daysLeft);
            }
        }
    }

    public void onConfigDownloaded() {
        // Posting to the handler runs the update on the thread that created the activity,
        // whichever thread calls this.
        handler.post(() -> onConfigDownloadComplete());
    }
    
    private void onConfigDownloadComplete() {
        Logger.d(TAG, "On config download complete");
        
        // This looks in menu_frame. Nothing happens unless that fragment is an attached
        // WebViewFragment and the config has a deployment model.
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if (!isFragmentDetached(contentFragment) && contentFragment instanceof WebViewFragment &&
                getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null ) {
        	
        	// If the link has changed, we need to load the new link
        	// Otherwise -- refresh in place
        	LinkBean.Link landingLink = getConfigDetails().getDeploymentModel().getLandingPageLink();
        	if (landingLink != null && !TextUtils.isEmpty(landingLink.getUrl())) {
        		String currentLink = ((WebViewFragment)contentFragment).getCurrentUrl();
            	// The same URL with a non-empty title counts as already loaded, so only the link
            	// is updated in place. In every other case the fragment is marked unloaded and
            	// reloaded with the new link.
            	if (landingLink.getUrl().equals(currentLink) && !TextUtils.isEmpty(((WebViewFragment)contentFragment).getTitle())) {
                    ((WebViewFragment)contentFragment).updateLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
            	} else {
                    Logger.d(TAG, "Refresh landing page");
                    ((WebViewFragment)contentFragment).setLoaded(false);
                    ((WebViewFragment)contentFragment).setLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                    ((WebViewFragment)contentFragment).reload();
            	}
        	}
        }
    }

    /**
     * Check on the content frame fragment whenever it changes to configure the
     * toolbar and other needed activities
     */
    public void checkContentFragment() {
        // Check Content Frame view type
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (contentFragment != null) {
            // Directory screens are skipped, leaving the toolbar as it is.
            if (!(contentFragment instanceof DirectoryFragment)) {
                updateToolbarForFragment(contentFragment);
            }
        }
    }

    public void updateToolbarForFragment( Fragment contentFragment) {
        runDeferred(this::invalidateOptionsMenu);

        if (contentFragment instanceof CallFragment) {
            toolbar.setVisibility(View.GONE);
        } else {
            updateToolbarVisibility();
        }

        if(contentFragment instanceof SettingsEditFragment ||
                contentFragment instanceof DetailsEditFragment ||
                contentFragment instanceof UserProfileFragment ||
                contentFragment instanceof CallForwardFragment ||
                contentFragment instanceof FormEditFragment
                ) {
            TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
            textView.setText(R.string.save);
            textView.setVisibility(View.VISIBLE);

            // Set the text and then get the width to set the width of the title
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            // This is the width left for the title, in pixels: screen width minus the Save label,
            // the navigation icon and a fixed 100 px margin. For example, 1080 - 180 - 168 - 100 =
            // 632.
            int viewWidth = screenWidth - textView.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 100;

            View toolbarRoot = toolbar.findViewById(R.id.customToolbarRoot);
            if (toolbarRoot != null) {
                ViewGroup.LayoutParams params = toolbarRoot.getLayoutParams();
                params.width = viewWidth;
                toolbarRoot.setLayoutParams(params);
            }
        } else {
            // Restores the Cancel text, hides it, and gives the title back its wrap-content width,
            // so nothing from an edit screen carries over to other screens.
            TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
            if (textView != null) {
                textView.setText(R.string.cancel);
                textView.setVisibility(View.GONE);
            }

            View toolbarRoot = toolbar.findViewById(R.id.customToolbarRoot);
            if (toolbarRoot != null) {
                ViewGroup.LayoutParams params = toolbarRoot.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                toolbarRoot.setLayoutParams(params);
            }
        }

        // The navigation icon is reset only when the shown fragment matches the landing page named
        // by the deployment model.
        if ((getLandingPage() == DeploymentModel.TargetType.MESSAGING && contentFragment instanceof MessagingFragment) ||
                (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && contentFragment instanceof WebViewFragment) ||
                (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS && contentFragment instanceof CallsFragment) ||
                (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD && contentFragment instanceof DialPadFragment)) {
            updateNavigationIcon(true, null, -1);
        }

        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && contentFragment instanceof WebViewFragment) {
                ((WebViewFragment) contentFragment).handleAction(101);
            }
        }

        updateCallProgressVisibility();
    }

    public void updateCallProgressVisibility() {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The red banner shows during a call on tablets, on an empty content frame, or on any
        // screen other than the call, call details and dial pad screens.
        if (Preferences.getInstance().isCallActive() &&
                (getResources().getBoolean(R.bool.isTablet) ||
                        isContentFrameEmpty() ||
                        !(contentFragment instanceof CallFragment) && !(contentFragment instanceof CallDetailsFragment) && !(contentFragment instanceof DialPadFragment))) {
            setToolbarColor(R.color.SymbolicRed);
            callProgressBar.setVisibility(View.VISIBLE);
        } else {
            ((TextView) callProgressBar.findViewById(R.id.callProgressText)).setText("");
            setToolbarColor(R.color.PrimaryBackground);
            callProgressBar.setVisibility(View.GONE);

            // Badges are refreshed 200 ms after the banner is hidden, and only on this branch.
            new Handler().postDelayed(() -> updateBadges(), 200);
        }
    }

    public void setCallProgressText(String text) {
        // Text updates are dropped while the banner is hidden.
        if (callProgressBar.getVisibility() == View.VISIBLE)
            ((TextView) callProgressBar.findViewById(R.id.callProgressText)).setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();

        applyAppearanceMode();

        // A pending refresh runs the start work at once. Otherwise it is posted, so it runs after
        // onStart has returned.
        if (needsRefresh) {
            handleStart(true);
        } else {
            handler.post(() -> startDelayedSetup());
        }
    }

    private void startDelayedSetup() {
        handleStart(false);
    }

    private void handleStart(boolean refreshDone) {
        // A connected client starts location updates now. Otherwise only a connect is requested
        // here.
        if (googleApiClient != null) {
            // start call back service to get location updates
            if (googleApiClient.isConnected()) {
                LocationUpdateManager.getInstance().startUpdates(googleApiClient);
            } else {
                googleApiClient.connect();
            }
        }

        // A registration failure is logged and does not stop the rest of the start work.
        try {
            registerReceiver2(connectivityReceiver2, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            Logger.logException(TAG, e.getMessage(), e);
        }

        if (VoicemailManager.getInstance().isAvailable(this)
                && (PreferenceUtil.getFlag("FORCE_MH", false)
                    || AppHelper.isMessageSyncRequired()
                    || AppHelper.isPresenceEnabled())) {
            // FORCE_MH is one-shot: it is cleared as soon as a fetch is requested.
            PreferenceUtil.putFlag("FORCE_MH", false);
            Logger.d(TAG, "Request for get messages");

            // Fetches messages since the last sync timestamp. Failures are ignored, and a response
            // is acted on only when presence is enabled.
            ApiClient.getInstance().getMessages(PreferenceUtil.getLastSyncTimestamp(), new Callback<MessageResponse>() {
                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    // Handle further functions for presence
                    if (AppHelper.isPresenceEnabled()) {
                        Logger.d(TAG, "Get Presence");
                        resetServerCallback();
                        runOnUiThread(() -> refreshLandingOnUi());
                    }
                }

                private void refreshLandingOnUi() {
                    refreshLandingPage(false);
                }

                @Override
                public void onFailure(Call<MessageResponse> call, Throwable t) {

                }
            });
        }

        PreferenceUtil.getInstance();
        // Coming to the foreground resets the background start time to 0 and stops IMHeadService.
        PreferenceUtil.putLong("BACKGROUND_START_TIME", 0L);
        stopService(new Intent(this, IMHeadService.class));

        if (refreshDone) {
            // The password check runs only after a refresh, and it is deferred.
            runDeferred(() -> checkPasswordExpiry());
            if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.WEB_VIEW_FRAGMENT_TAG);
                if (contentFragment != null) {
                    ((WebViewFragment) contentFragment).handleAction(100);
                }
            }
        }
    }
    
    public void requestLocation(LocationStatusListener sessionListener) {
        LocationPermissionHelper.runWithPermission(this,
                () -> startLocationUpdates(sessionListener));
    }

    private void startLocationUpdates(LocationStatusListener sessionListener) {
        // Kept so handleLocationSettings can report the outcome to this listener.
        sessionState = sessionListener;
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(60000L);
        locationRequest.setFastestInterval(3600000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow(true) asks Play Services to show the settings dialog whenever a change is
        // needed.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, builder.build());

        // The result arrives asynchronously. If the client is not yet connected, a connect is
        // requested after the check is queued.
        result.setResultCallback(locationSettingsResult -> handleLocationSettings(locationSettingsResult));

        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    private void handleLocationSettings(LocationSettingsResult locationSettingsResult) {
        connectionStatus = locationSettingsResult.getStatus();
        switch (connectionStatus.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                Logger.d(TAG, "Location::log Device Location service is already enabled.");
                if (sessionState != null) {
                    // This is always true here, since this case is SUCCESS. Resolution and other
                    // outcomes do not notify the listener from this method.
                    sessionState.onLocationStatus(connectionStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
                }
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    Logger.d(TAG, "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
                    // Opens the system settings dialog. Its outcome comes back to this activity
                    // with REQUEST_CHECK_SETTINGS as the request code.
                    connectionStatus.startResolutionForResult(HomeScreenActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Logger.logException(TAG, e.getMessage(), e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles an intent delivered while the activity is already running
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.d(TAG, "onNewIntent called " + intent.getAction());
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        // Both actions sign out; only logout also finishes the activity.
        if ("action_logout".equals(getIntent().getAction()) || "action_de_register".equals(getIntent().getAction())) {
            signOut(false);
            if ("action_logout".equals(getIntent().getAction())) {
                finish();
            }
        } else {
            // Alert the app model about this
            appModel.handleIntent(this, intent);
            IntentDispatcher.getInstance().dispatch(this, intent);
            handleCallingIntent(intent);
        }
    }

    /**
     * To handle voice mail and missed call intents
     *
     * @param intent the intent received when the home screen is the active activity
     */
    private void handleCallingIntent(Intent intent) {
        Logger.d(TAG, "Handel calling module intent");
        if (intent != null) {
            if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && Preferences.getInstance().isVoicemailEnabled()) {
                if (Session.getInstance().getVoicemailInfo() != null) {
                    runDeferred(this::showVoicemail);
                }
            } else if (Preferences.isCallingEnabled()) {
                // While a refresh is pending, a missed-call intent is stored in missedCallIntent
                // instead of being handled. The early return also skips routeCallingIntent.
                if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && needsRefresh){
                    missedCallIntent = intent;
                    return;
                }
                Preferences.getInstance().getIntentHandler(this).handleIntent(intent);
            }
        }
        // Reached for every intent except a held missed-call one, including a null intent and one
        // already handled above.
        routeCallingIntent(intent);
    }

    protected synchronized void initGoogleApiClient() {
        // Builds the client only once; synchronized so two callers cannot build two clients.
        if (googleApiClient == null) {
            Logger.e(TAG, "Building Google API Client for GCM");
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

}
