package org.belrito.iris.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Group chat (MUC) invitations: pending invites are offered in a dialog; accepting joins the room
 * through {@link RoomManager}. Invite intents carry the room JID in the extra
 * {@code mucAcceptGcJoinInviteNotification} or {@code mucRejectGcJoinInviteNotification}.
 */
public class MucManager {

    private static final String TAG = "MucManager";
    public static final String EXTRA_ACCEPT = "mucAcceptGcJoinInviteNotification";
    public static final String EXTRA_REJECT = "mucRejectGcJoinInviteNotification";
    /** Key of the room in the access-request bundle. */
    public static final String KEY_ROOM = "roomJid";

    private static MucManager instance;

    private final List<String> pendingInvites = new ArrayList<>();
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

    /** Queues an invitation to a room. */
    public synchronized void addInvite(String roomJid) {
        if (!pendingInvites.contains(roomJid)) {
            pendingInvites.add(roomJid);
        }
    }

    /** Offers the oldest pending invitation. */
    public void showInviteDialog(Activity activity) {
        String roomJid;
        synchronized (this) {
            if (pendingInvites.isEmpty()) {
                return;
            }
            roomJid = pendingInvites.get(0);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.managers_muc_invite_title)
                .setMessage(activity.getString(R.string.managers_muc_invite_message, roomJid))
                .setPositiveButton(R.string.managers_muc_accept, (d, w) -> accept(activity, roomJid))
                .setNegativeButton(R.string.managers_muc_reject, (d, w) -> removeInvite(roomJid))
                .show();
    }

    public void showAccessRequestDialog(Bundle data) {
        Activity activity = registeredActivity();
        if (activity == null) {
            return;
        }
        String room = data == null ? null : data.getString(KEY_ROOM);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.managers_muc_access_request_title)
                .setMessage(activity.getString(R.string.managers_muc_access_request_message, room))
                .setPositiveButton(R.string.ok, null)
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
            removeInvite(intent.getStringExtra(EXTRA_REJECT));
        }
    }

    /** Name used by the home screen for {@link #handleIntent}. */
    public void handleInviteIntent(Activity activity, Intent intent) {
        handleIntent(activity, intent);
    }

    /** Offers the pending invitations on the registered activity. */
    public void processPendingInvites() {
        Activity activity = registeredActivity();
        if (activity != null && !activity.isFinishing()) {
            showInviteDialog(activity);
        }
    }

    private void accept(Activity activity, String roomJid) {
        removeInvite(roomJid);
        RoomManager.getInstance().joinRoom(activity, null, roomJid, null)
                .subscribe(ok -> Logger.d(TAG, "Joined " + roomJid),
                        e -> Logger.error(TAG, "Join failed " + roomJid, e));
    }

    private synchronized void removeInvite(String roomJid) {
        pendingInvites.remove(roomJid);
    }

    private synchronized Activity registeredActivity() {
        return activityRef.get();
    }
}
