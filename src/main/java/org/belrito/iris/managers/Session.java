package org.belrito.iris.managers;

import android.text.TextUtils;
import android.util.Log;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.LoginToken;
import com.belrito.android.xsilibrary.contacts.Contact;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiUser;

import org.belrito.iris.settings.Preferences;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.PreferenceUtil;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The signed-in session: login token, state, user profile and XSI account. It stores and returns
 * what the login code gives it; the XSP address is kept in the preferences so that
 * {@link #loadLoginDetails()} can restore the XSI account.
 */
public class Session {

    private static final String TAG = "Session";

    /** State after a successful login. */
    public static final int STATE_LOGGED_IN = 5;
    /** State while signing out. */
    public static final int STATE_LOGGING_OUT = 6;

    static final String PREF_XSP_URL = "session_xsp_url";
    static final String PREF_LOGGING_LEVEL = "logging_level";

    private static Session instance;

    private LoginToken loginToken;
    private int state;
    private UserProfileData userProfile;
    private XsiUser xsiUser;
    private PullCallResponse pullableCall;

    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public synchronized void setLoginToken(LoginToken loginToken) {
        this.loginToken = loginToken;
    }

    public synchronized void setState(int state) {
        Logger.d(TAG, "State " + this.state + " -> " + state);
        this.state = state;
    }

    public synchronized boolean isLoggingOut() {
        return state == STATE_LOGGING_OUT;
    }

    /**
     * The dial-in part of a room entry's address ("tel:" / "sip:" scheme and "@host" removed),
     * or null when the address has none.
     */
    public static String getBridge(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        String bridge = address.trim();
        if (bridge.regionMatches(true, 0, "tel:", 0, 4) || bridge.regionMatches(true, 0, "sip:", 0, 4)) {
            bridge = bridge.substring(4);
        }
        int at = bridge.indexOf('@');
        if (at >= 0) {
            bridge = bridge.substring(0, at);
        }
        return bridge.isEmpty() ? null : bridge;
    }

    /** A device contact whose id, number, mobile or e-mail is the recipient, or null. */
    public Contact findContact(String recipient) {
        return ContactsManager.getInstance().findContact(recipient);
    }

    public synchronized UserProfileData getUserProfile() {
        return userProfile;
    }

    public synchronized void setUserProfile(UserProfileData userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * The user profile wrapped in a holder (value null when there is none).
     *
     * @param force true to fetch it anew from the server even when one is kept
     */
    public Single<AppHelper.Holder> fetchUserProfile(boolean force) {
        return Single.fromCallable(() -> {
            if (force || getUserProfile() == null) {
                setUserProfile(ApiClient.getInstance().fetchProfile());
            }
            return new AppHelper.Holder(getUserProfile());
        });
    }

    /** The voicemail number, or null when the account has none. */
    public String getVoicemailInfo() {
        String number = Preferences.getInstance().getVoicemailNumber();
        return TextUtils.isEmpty(number) ? null : number;
    }

    /** The call controller, or null when calling is not enabled. */
    public CallController getCallService() {
        return Preferences.isCallingEnabled() ? CallController.getInstance() : null;
    }

    /** Emits the call that can be pulled from another device; completes empty when there is none. */
    public Observable<PullCallResponse> getPullableCall() {
        return Observable.defer(() -> {
            PullCallResponse call;
            synchronized (Session.this) {
                call = pullableCall;
            }
            return call == null ? Observable.<PullCallResponse>empty() : Observable.just(call);
        });
    }

    /**
     * Set when the call account loads; the response's peer is null when no call on another device
     * can be pulled (null: not loaded yet).
     */
    public synchronized void setPullableCall(PullCallResponse pullableCall) {
        this.pullableCall = pullableCall;
    }

    /** Restores the XSI account from the stored XSP address when none is set. */
    public synchronized void loadLoginDetails() {
        if (xsiUser == null) {
            String xspUrl = PreferenceUtil.getString(PREF_XSP_URL, null);
            if (!TextUtils.isEmpty(xspUrl)) {
                xsiUser = new XsiUser();
                xsiUser.setXspUrl(xspUrl);
            }
        }
    }

    public synchronized XsiUser getXsiUser() {
        return xsiUser;
    }

    /** Keeps the XSI account and stores its XSP address for {@link #loadLoginDetails()}. */
    public synchronized void setXsiUser(XsiUser xsiUser) {
        this.xsiUser = xsiUser;
        PreferenceUtil.putString(PREF_XSP_URL, xsiUser == null ? null : xsiUser.getXspUrl());
    }

    /** The BroadWorks user id of the profile, or null. */
    public synchronized String getUserId() {
        return userProfile == null ? null : userProfile.getUserId();
    }

    /** Emits a fresh login token from the server for the stored one; fails when none is stored. */
    public Single<String> fetchLoginToken() {
        return Single.fromCallable(() -> {
            LoginToken token;
            synchronized (Session.this) {
                token = loginToken;
            }
            if (token == null || TextUtils.isEmpty(token.getToken())) {
                throw new IllegalStateException("No login token");
            }
            return ApiClient.getInstance().renewLoginToken(token.getToken());
        }).subscribeOn(Schedulers.io());
    }

    /** The android.util.Log level to log at (stored setting, INFO by default). */
    public int getLoggingLevel() {
        return PreferenceUtil.getInt(PREF_LOGGING_LEVEL, Log.INFO);
    }
}
