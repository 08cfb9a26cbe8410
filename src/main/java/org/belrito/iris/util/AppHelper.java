package org.belrito.iris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.access4.connect.android.R;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.app.AppModel;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.RoomEntry;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.Session;
import org.belrito.iris.settings.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * App-wide static helpers: feature switches, names and numbers, dialogs, tinting, files.
 * Feature switches are preferences (key = the name of their R.bool default) so they can be
 * changed at run time.
 */
public class AppHelper {

    private static final String TAG = "AppHelper";

    public static final int CALL_CONTROL_NOTIFICATION_ID = 2001;
    public static final int REQUEST_OVERLAY_PERMISSION = 10112;

    /** Contact names are shown "First Last" (true) or "Last, First" (false). */
    public static boolean displayFirstNameFirst = true;
    /** Contacts are sorted by first name (true) or last name (false). */
    public static boolean sortByFirstName = true;
    /** One-shot: the next message update plays the receive sound. */
    public static boolean playReceiveSound;

    private static ConfigDetailsBean configDetails;
    private static XsiContact currentContact;
    private static ProgressDialog progressDialog;
    private static boolean refreshNeeded;

    private AppHelper() {
    }

    /**
     * Wraps a value that may be null, so it can travel through Rx streams.
     */
    public static class Holder {
        private final Object value;

        public Holder(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    // ---- application

    /** The application (the IrisApp instance). */
    public static Context getAppContext() {
        return IrisApp.getInstance();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The downloaded configuration, or null while none is loaded. */
    public static ConfigDetailsBean getConfigDetails() {
        return configDetails;
    }

    public static void setConfigDetails(ConfigDetailsBean details) {
        configDetails = details;
    }

    /** The signed-in user's profile, or null before login. */
    public static UserProfileData getCurrentUser() {
        return Session.getInstance().getUserProfile();
    }

    public static void setCurrentContact(XsiContact contact) {
        currentContact = contact;
    }

    /** Clears transient state (the current contact). */
    public static void clearState() {
        currentContact = null;
    }

    /** Drops the session caches when the app leaves the foreground; the next resume refreshes. */
    public static void clearSessionCache() {
        currentContact = null;
        refreshNeeded = true;
    }

    /** True once after {@link #clearSessionCache()}: the server state must be refreshed. */
    public static boolean isRefreshNeeded() {
        boolean needed = refreshNeeded;
        refreshNeeded = false;
        return needed;
    }

    /** True when a user name and its login token are stored (AppModel's session store). */
    public static boolean hasStoredCredentials() {
        SharedPreferences session = getAppContext().getSharedPreferences(AppModel.SESSION_PREFS, Context.MODE_PRIVATE);
        return !TextUtils.isEmpty(session.getString(AppModel.KEY_USER_NAME, null))
                && !TextUtils.isEmpty(session.getString(AppModel.KEY_LOGIN_TOKEN, null));
    }

    public static void setDeviceNumber(Context context, String number) {
        PreferenceUtil.putString("device_number", number);
    }

    /** Stores the outgoing call option (3 = VoIP). */
    public static void setOutgoingCallOption(int option) {
        CallSettings.getInstance().setOutgoingCallOption(option);
    }

    public static void resetContactSortSettings() {
        displayFirstNameFirst = true;
        sortByFirstName = true;
    }

    /** True when the developer option "Don't keep activities" is on. */
    public static boolean isAlwaysFinishActivitiesEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    // ---- feature switches

    private static boolean feature(String key, int defaultRes) {
        return PreferenceUtil.getBoolean(key, getAppContext().getResources().getBoolean(defaultRes));
    }

    public static boolean isSliderMenuEnabled() {
        return feature("feature_slider_menu", R.bool.feature_slider_menu);
    }

    public static boolean isMessagingEnabled() {
        return feature("feature_messaging", R.bool.feature_messaging);
    }

    public static boolean isMessagingAllowed() {
        return feature("feature_messaging_allowed", R.bool.feature_messaging_allowed);
    }

    public static boolean isPasswordExpiryCheckEnabled() {
        return feature("feature_password_expiry_check", R.bool.feature_password_expiry_check);
    }

    public static boolean isMessageSyncRequired() {
        return feature("feature_message_sync_required", R.bool.feature_message_sync_required);
    }

    public static boolean isPresenceSupported() {
        return feature("feature_presence", R.bool.feature_presence);
    }

    public static boolean isLongClickDisabled() {
        return feature("feature_long_click_disabled", R.bool.feature_long_click_disabled);
    }

    public static boolean isSyncDisabled() {
        return feature("feature_sync_disabled", R.bool.feature_sync_disabled);
    }

    public static boolean isVoicemailEnabled() {
        return Preferences.getInstance().isVoicemailEnabled();
    }

    public static boolean isVoipEnabled() {
        return feature("feature_voip", R.bool.feature_voip);
    }

    public static boolean isCallLogEnabled() {
        return feature("feature_call_log", R.bool.feature_call_log);
    }

    public static boolean isConversationEnabled() {
        return feature("feature_conversation", R.bool.feature_conversation);
    }

    public static boolean isImEnabled() {
        return feature("feature_im", R.bool.feature_im);
    }

    public static boolean isTabBarEnabled() {
        return feature("feature_tab_bar", R.bool.feature_tab_bar);
    }

    public static boolean isPhoneNumberPromptSkipped() {
        return PreferenceUtil.getBoolean("phone_number_prompt_skipped", false);
    }

    public static boolean isCallPullBlocked() {
        return feature("feature_call_pull_blocked", R.bool.feature_call_pull_blocked);
    }

    /** Calls can be pulled only while the device is online. */
    public static boolean canPullCalls(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isCallFromEnabled() {
        return feature("feature_call_from", R.bool.feature_call_from);
    }

    /** A "call from" number is in use. */
    public static boolean isCallFromActive() {
        return !TextUtils.isEmpty(PreferenceUtil.getString("call_from_number", null));
    }

    public static boolean isCallControlEnabled() {
        return feature("feature_call_control", R.bool.feature_call_control);
    }

    public static boolean isXsiWidgetEnabled() {
        return feature("feature_xsi_widget", R.bool.feature_xsi_widget);
    }

    public static boolean isJoinRoomMode() {
        return feature("feature_join_room_mode", R.bool.feature_join_room_mode);
    }

    public static boolean isRestricted() {
        return feature("feature_restricted", R.bool.feature_restricted);
    }

    public static boolean isRecentRoomEnabled() {
        return feature("feature_recent_room", R.bool.feature_recent_room);
    }

    public static boolean isBackStackSaveEnabled() {
        return feature("feature_back_stack_save", R.bool.feature_back_stack_save);
    }

    public static boolean isEnterToSendEnabled() {
        return feature("feature_enter_to_send", R.bool.feature_enter_to_send);
    }

    public static boolean isRoomsEnabled() {
        return feature("feature_rooms", R.bool.feature_rooms);
    }

    public static boolean isHubSupported() {
        return feature("feature_hub", R.bool.feature_hub);
    }

    public static boolean isNavigationIconHidden() {
        return feature("feature_navigation_icon_hidden", R.bool.feature_navigation_icon_hidden);
    }

    /** A room that is active can be joined; otherwise it is called. */
    public static boolean canJoinRoom(String contactId) {
        return RoomManager.getInstance().isRoomActive(contactId);
    }

    // ---- screen

    public static boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLandscape() {
        return getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeScreen() {
        int size = getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeTablet() {
        int size = getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---- appearance

    /** The chosen appearance: an AppCompatDelegate night mode (default: follow the system). */
    public static int getAppearanceMode(Context context) {
        return PreferenceUtil.getInt("appearance_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Applies the night mode app-wide and records whether the app is now dark. */
    public static void applyAppearanceMode(Context context, int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
        boolean dark = mode == AppCompatDelegate.MODE_NIGHT_YES
                || (mode != AppCompatDelegate.MODE_NIGHT_NO && isSystemDark(context));
        PreferenceUtil.putBoolean("key_dark_mode", dark);
    }

    /** True when the system's light/dark state differs from the one last applied. */
    public static boolean isAppearanceChanged() {
        int mode = getAppearanceMode(getAppContext());
        boolean dark = mode == AppCompatDelegate.MODE_NIGHT_YES
                || (mode != AppCompatDelegate.MODE_NIGHT_NO && isSystemDark(getAppContext()));
        return dark != PreferenceUtil.getBoolean("key_dark_mode", false);
    }

    private static boolean isSystemDark(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    // ---- tinting

    /** Tints the drawable (in place) with a colour resource. */
    public static void tintDrawable(Drawable drawable, int colorResId) {
        DrawableCompat.setTint(drawable, ColorUtils.resolveColor(getAppContext(), colorResId));
    }

    /**
     * Tints the resource's shared drawable state, so every later use of that resource is tinted.
     */
    public static Drawable tintDrawableResource(int drawableResId, int colorResId) {
        Drawable drawable = ContextCompat.getDrawable(getAppContext(), drawableResId);
        tintDrawable(drawable, colorResId);
        return drawable;
    }

    /** A tinted copy of the resource's drawable. */
    public static Drawable getTintedDrawable(int drawableResId, int colorResId) {
        Drawable drawable = ContextCompat.getDrawable(getAppContext(), drawableResId).mutate();
        tintDrawable(drawable, colorResId);
        return drawable;
    }

    public static void tintImage(ImageView imageView, int colorResId) {
        ColorUtils.tintImage(imageView, colorResId);
    }

    // ---- names and numbers

    /** "First Last" or "Last, First" (see displayFirstNameFirst); one part alone when the other is empty. */
    public static String formatName(String first, String last) {
        if (TextUtils.isEmpty(first)) {
            return last == null ? "" : last;
        }
        if (TextUtils.isEmpty(last)) {
            return first;
        }
        return displayFirstNameFirst ? first + " " + last : last + ", " + first;
    }

    public static String getDisplayName(GroupMember member) {
        return formatName(member.getFirstName(), member.getLastName());
    }

    /** The first name (when asked for and known), else the display name, else the JID's user part. */
    public static String getShortName(GroupMember member, boolean firstNameOnly) {
        String name = firstNameOnly && !TextUtils.isEmpty(member.getFirstName())
                ? member.getFirstName() : getDisplayName(member);
        if (TextUtils.isEmpty(name) && member.getJid() != null) {
            String jid = member.getJid();
            name = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
        }
        return name;
    }

    /** True for names written family name first with no separator (Chinese, Japanese, Korean). */
    public static boolean useEasternNameOrder(String first, String last) {
        return isEastAsian(first) && isEastAsian(last);
    }

    private static boolean isEastAsian(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(text.codePointAt(0));
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }

    /** Strips separators and maps letters to digits ("+1 (555) 0100" gives "+15550100"). */
    public static String normalizeNumber(String number) {
        return PhoneNumberUtils.normalizeNumber(number);
    }

    /**
     * The member's number of one kind (2 work, 8 mobile, 4 extension) from its room entries, or
     * null; normalized when asked.
     */
    public static String getContactNumber(GroupMember member, int type, boolean normalize) {
        List<RoomEntry> entries = member.getRoomEntries();
        if (entries != null) {
            for (RoomEntry entry : entries) {
                if (entry.getType() == type && !TextUtils.isEmpty(entry.getAddress())) {
                    return normalize ? normalizeNumber(entry.getAddress()) : entry.getAddress();
                }
            }
        }
        return null;
    }

    /** The member's normalized number: work, else mobile, else extension; null when it has none. */
    public static String getContactNumber(GroupMember member) {
        for (int type : new int[]{2, 8, 4}) {
            String number = getContactNumber(member, type, true);
            if (number != null) {
                return number;
            }
        }
        return null;
    }

    /** The number to dial for a room member. */
    public static String getRoomNumber(GroupMember member) {
        return getContactNumber(member);
    }

    /** Parses the "password expires in days" value; an unreadable value counts as no expiry. */
    public static long parseDays(String days) {
        try {
            return Long.parseLong(days.trim());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    // ---- messages

    public static boolean isOutgoing(MessageBean message) {
        return message.isSender();
    }

    /** A company-wide broadcast is addressed to the whole domain (no user part). */
    public static boolean isCompanyBroadcast(String to) {
        return !TextUtils.isEmpty(to) && !to.contains("@");
    }

    /**
     * Passes the keyboard's send/done action on as an Enter key, which the field's key listener
     * turns into a send.
     */
    public static TextView.OnEditorActionListener createEditorActionListener(final EditText editText) {
        return (v, actionId, event) -> {
            if (event == null && (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE)) {
                return editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
            return false;
        };
    }

    public static void playSound(int rawResId) {
        MediaPlayer player = MediaPlayer.create(getAppContext(), rawResId);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    // ---- progress and dialogs

    /** Shows the one app-wide progress dialog. */
    public static void showProgress(Activity activity, String message) {
        hideProgress();
        progressDialog = ProgressDialog.show(activity, "", message, true, false);
    }

    public static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * An alert whose positive button calls the listener (with BUTTON_POSITIVE); the negative
     * button, present when its text is not null, only dismisses.
     */
    public static void showAlertDialog(Activity activity, String title, String message, String positiveText,
                                       String negativeText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, listener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, null);
        }
        builder.show();
    }

    /** Warns that the password expires in daysLeft days and records when the user was told. */
    public static void showPasswordExpiryDialog(final Activity activity, long daysLeft) {
        PreferenceUtil.getInstance().setPasswordExpiryPromptTime(ApiClient.getInstance().getUserName(),
                System.currentTimeMillis());
        showAlertDialog(activity, activity.getString(R.string.password_expiry_title),
                activity.getString(R.string.password_expiry_message, daysLeft),
                activity.getString(R.string.update_password_now), activity.getString(R.string.remind_later),
                (dialog, which) -> UpdatePasswordHelper.launch(activity));
    }

    /** Tells the user the sign-in expires in daysLeft days (0 = today) and to sign in again. */
    public static void showTokenExpiryDialog(Activity activity, int daysLeft) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.token_expiry_title)
                .setMessage(activity.getString(R.string.token_expiry_message, daysLeft))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showMediaMenu(Fragment fragment, View anchor) {
        openContextMenu(fragment, anchor);
    }

    /** Opens the dialing context menu on anchor, with data stored as its R.id.data tag. */
    public static void showDialingMenu(Fragment fragment, View anchor, Bundle data) {
        anchor.setTag(R.id.data, data);
        openContextMenu(fragment, anchor);
    }

    private static void openContextMenu(Fragment fragment, View anchor) {
        fragment.registerForContextMenu(anchor);
        fragment.requireActivity().openContextMenu(anchor);
        fragment.unregisterForContextMenu(anchor);
    }

    /**
     * Back from the overlay-permission screen: records whether the app may draw over other apps;
     * when not and askAgain is true, opens that screen again.
     */
    public static void handlePermissionResult(Activity activity, boolean askAgain) {
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
        PreferenceUtil.putBoolean("overlay_permission", granted);
        if (!granted && askAgain) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY_PERMISSION);
        }
    }

    // ---- outside apps

    /** Starts an intent in another app; a missing handler is logged. */
    public static void startExternalActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app for " + intent, e);
        }
    }

    public static void openUrl(String url) {
        startExternalActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openHelpPage() {
        // A relative help URL is resolved against the base-URL setting.
        openUrl(java.net.URI.create(ApiClient.getBaseUrl()).resolve(getAppContext().getString(R.string.helpURL)).toString());
    }

    /** Opens an email composer; recipients and attachment may be null. */
    public static void sendEmail(Context context, String subject, String body, String[] recipients, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        Intent chooser = Intent.createChooser(intent, subject);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    // ---- widget and notification

    /** Tells the provider's home-screen widgets the new state (1 signed in, 2 signed out). */
    public static void updateWidget(int state, Class<?> providerClass) {
        Context context = getAppContext();
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setClass(context, providerClass);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("widget_state", state);
        context.sendBroadcast(intent);
    }

    /**
     * Shows the call-control notification variant named by key ("notification_signin",
     * "notification_signin_call_from"); "notification_signout" removes it.
     */
    public static void updateNotification(Context context, String key) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if ("notification_signout".equals(key)) {
            manager.cancel(CALL_CONTROL_NOTIFICATION_ID);
            return;
        }
        String channelId = "call_control";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.call_control_channel), NotificationManager.IMPORTANCE_LOW));
        }
        int text = "notification_signin_call_from".equals(key)
                ? R.string.notification_signin_call_from : R.string.notification_signin;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(context.getString(R.string.call_control_channel))
                .setContentText(context.getString(text))
                .setOngoing(true);
        manager.notify(CALL_CONTROL_NOTIFICATION_ID, builder.build());
    }

    // ---- files

    public static String getCacheDirPath() {
        return getAppContext().getCacheDir().getAbsolutePath();
    }

    public static void ensureDirectory(String root, String subDir) {
        File dir = new File(root, subDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Read failed", e);
        }
        return out.toByteArray();
    }
}
