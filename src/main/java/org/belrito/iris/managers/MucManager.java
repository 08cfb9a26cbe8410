package org.belrito.iris.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import org.belrito.iris.http.ApiClient;

import java.lang.ref.WeakReference;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Group chat (MUC) invitations: the server keeps the user's pending invitations; the oldest is
 * offered in a dialog; accepting joins the room through {@link RoomManager}, declining tells the
 * server. Invite intents carry the room JID in the extra {@code mucAcceptGcJoinInviteNotification}
 * or {@code mucRejectGcJoinInviteNotification}.
 */
public class MucManager {

    private static final String TAG = "MucManager";
    public static final String EXTRA_ACCEPT = "mucAcceptGcJoinInviteNotification";
    public static final String EXTRA_REJECT = "mucRejectGcJoinInviteNotification";
    /** Key of the room in the access-request bundle. */
    public static final String KEY_ROOM = "roomJid";

    private static MucManager instance;

    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    protected MucManager() {
    }

    public static synchronized MucManager getInstance() {
        if (instance == null) {
            instance = new MucManager();
        }
        return instance;
    }

    /** The activity that shows the MUC dialogs. */
    public synchronized void register(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /** Fetches the pending invitations and offers the oldest one. */
    public void showInviteDialog(Activity activity) {
        Single.fromCallable(() -> ApiClient.getInstance().getInvites())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(invites -> offer(activity, invites), e -> Logger.error(TAG, "Invites not fetched", e));
    }

    private void offer(Activity activity, List<String> invites) {
        if (invites.isEmpty() || activity.isFinishing()) {
            return;
        }
        String roomJid = invites.get(0);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.managers_muc_invite_title)
                .setMessage(activity.getString(R.string.managers_muc_invite_message, roomJid))
                .setPositiveButton(R.string.managers_muc_accept, (d, w) -> accept(activity, roomJid))
                .setNegativeButton(R.string.managers_muc_reject, (d, w) -> decline(roomJid))
                .show();
    }

    /** The user's request to join a room was granted: offers to join it. */
    public void showAccessRequestDialog(Bundle data) {
        Activity activity = registeredActivity();
        if (activity == null) {
            return;
        }
        String room = data == null ? null : data.getString(KEY_ROOM);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.managers_muc_access_request_title)
                .setMessage(activity.getString(R.string.managers_muc_access_request_message, room))
                .setPositiveButton(R.string.managers_muc_accept, (d, w) -> accept(activity, room))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void showAccessRejectedDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.managers_muc_access_rejected)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Accepts or rejects the invitation an intent carries. */
    public void handleIntent(Activity activity, Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra(EXTRA_ACCEPT)) {
            accept(activity, intent.getStringExtra(EXTRA_ACCEPT));
        } else if (intent.hasExtra(EXTRA_REJECT)) {
            decline(intent.getStringExtra(EXTRA_REJECT));
        }
    }

    /** Offers the pending invitations on the registered activity. */
    public void processPendingInvites() {
        Activity activity = registeredActivity();
        if (activity != null && !activity.isFinishing()) {
            showInviteDialog(activity);
        }
    }

    private void accept(Activity activity, String roomJid) {
        RoomManager.getInstance().joinRoom(activity, null, roomJid, null)
                .subscribe(ok -> Logger.d(TAG, "Joined " + roomJid),
                        e -> Logger.error(TAG, "Join failed " + roomJid, e));
    }

    private void decline(String roomJid) {
        Schedulers.io().scheduleDirect(() -> ApiClient.getInstance().declineInvite(roomJid));
    }

    private synchronized Activity registeredActivity() {
        return activityRef.get();
    }
}
