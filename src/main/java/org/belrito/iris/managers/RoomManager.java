package org.belrito.iris.managers;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import com.access4.connect.android.R;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;


import org.belrito.iris.app.IrisApp;
import org.belrito.iris.http.ApiClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Callback;

/**
 * The rooms the user is in. Observers are told of room list changes ({@code mucroomlistupdate})
 * and participant refreshes ({@code mucparticipantlistupdate}).
 */
public class RoomManager {

    private static final String TAG = "RoomManager";

    private static RoomManager instance;

    private final ObserverList observers = new ObserverList();
    private final Set<String> activeRooms = new HashSet<>();
    private final Map<String, List<String>> participants = new ConcurrentHashMap<>();
    private String pendingRoom;

    protected RoomManager() {
    }

    public static synchronized RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    /** Registering an observer twice keeps one registration. */
    public void registerObserver(ContentObserver observer) {
        observers.register(observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.unregister(observer);
    }

    public synchronized boolean isRoomActive(String roomJid) {
        return roomJid != null && activeRooms.contains(roomJid);
    }

    /** Refreshes the participants of an active room from the server. */
    public void refreshRoom(String roomJid, Callback callback) {
        if (isRoomActive(roomJid)) {
            Logger.d(TAG, "Refresh room " + roomJid);
            Schedulers.io().scheduleDirect(() -> {
                participants.put(roomJid, ApiClient.getInstance().getParticipants(roomJid));
                notifyObservers(R.string.mucparticipantlistupdate);
            });
        }
    }

    /** The members of the room as last fetched from the server. */
    public List<String> getParticipants(String roomJid) {
        List<String> list = participants.get(roomJid);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Joins the room. The observable emits true once the room is active.
     *
     * @param ownerId the room owner's (or contact's) id
     * @param roomJid the room
     * @param nickname unused, may be null
     */
    public Observable<Boolean> joinRoom(Activity activity, String ownerId, String roomJid, String nickname) {
        return Observable.fromCallable(() -> {
            if (TextUtils.isEmpty(roomJid) || !ApiClient.getInstance().setParticipant(roomJid, true)) {
                throw new IllegalStateException("Could not join the room of " + ownerId);
            }
            synchronized (RoomManager.this) {
                activeRooms.add(roomJid);
                pendingRoom = roomJid;
            }
            participants.put(roomJid, ApiClient.getInstance().getParticipants(roomJid));
            Logger.d(TAG, "Joined room " + roomJid);
            notifyObservers(R.string.mucroomlistupdate);
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** Leaves the room at once and tells the server. @param notify unused */
    public void leaveRoom(String roomJid, boolean notify) {
        boolean left;
        synchronized (this) {
            left = activeRooms.remove(roomJid);
        }
        Logger.d(TAG, "Left room " + roomJid + ": " + left);
        notifyObservers(R.string.mucroomlistupdate);
        Schedulers.io().scheduleDirect(() -> ApiClient.getInstance().setParticipant(roomJid, false));
    }

    /** The guest join link of the user's own room (the one the UC configuration holds). */
    public String getGuestJoinLink() {
        return CallController.getInstance().getUCConfiguration().getGuestJoinLink();
    }

    /** The invitation text for the user's own room; empty when there is no join link. */
    public String getRoomInvitation() {
        String link = getGuestJoinLink();
        if (TextUtils.isEmpty(link)) {
            return "";
        }
        return IrisApp.getInstance().getString(R.string.managers_room_invitation, link);
    }

    /** The room joined last, to be reopened. */
    public synchronized String getPendingRoom() {
        return pendingRoom;
    }

    public synchronized void setPendingRoom(String roomJid) {
        this.pendingRoom = roomJid;
    }

    private void notifyObservers(int uriRes) {
        observers.dispatch(Uri.parse(IrisApp.getInstance().getString(uriRes)));
    }

}
