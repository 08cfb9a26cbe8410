package org.belrito.iris.managers;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.util.AppHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Known rooms, by owner id: room JID, room type (1 = joined in the app, 2 = external room opened by
 * its URL) and URL. Lookups accept the owner id or the room JID.
 */
public class RoomInfoManager {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_IN_APP = 1;
    public static final int TYPE_EXTERNAL = 2;

    private static RoomInfoManager instance;

    private final Map<String, RoomInfo> rooms = new LinkedHashMap<>();

    protected RoomInfoManager() {
    }

    public static synchronized RoomInfoManager getInstance() {
        if (instance == null) {
            instance = new RoomInfoManager();
        }
        return instance;
    }

    /** Records (or replaces) the room of an owner. */
    public synchronized void putRoom(String ownerId, String roomJid, int type, String url) {
        rooms.put(ownerId, new RoomInfo(roomJid, type, url));
    }

    /** The room JID of the first id (owner id or room JID) with a known room, or null. */
    public String getRoomId(String id1, String id2) {
        RoomInfo room = find(id1);
        if (room == null) {
            room = find(id2);
        }
        return room == null ? null : room.roomJid;
    }

    /** The room type of the owner or room, {@link #TYPE_NONE} when it has no room. */
    public int getRoomType(String id) {
        RoomInfo room = find(id);
        return room == null ? TYPE_NONE : room.type;
    }

    /** The URL of the first id with a known room, or null. */
    public String getRoomUrl(String id1, String id2) {
        RoomInfo room = find(id1);
        if (room == null) {
            room = find(id2);
        }
        return room == null ? null : room.url;
    }

    /** 2 when the user's room is opened through its URL, else 1. */
    public int getJoinMode(String userId) {
        return getRoomType(userId) == TYPE_EXTERNAL ? 2 : 1;
    }

    /** The contact has a number to call. */
    public boolean canCall(XsiContact contact) {
        return contact != null && !TextUtils.isEmpty(contact.getNumber());
    }

    /** The contact owns a known room. */
    public boolean canCallRoom(XsiContact contact) {
        return contact != null && find(contact.getId()) != null;
    }

    public boolean isRoomsSupported() {
        return AppHelper.isRoomsEnabled();
    }

    private RoomInfo find(String id) {
        if (id == null) {
            return null;
        }
        synchronized (this) {
            RoomInfo room = rooms.get(id);
            if (room != null) {
                return room;
            }
            for (RoomInfo r : rooms.values()) {
                if (id.equalsIgnoreCase(r.roomJid)) {
                    return r;
                }
            }
        }
        return null;
    }

    private static class RoomInfo {
        final String roomJid;
        final int type;
        final String url;

        RoomInfo(String roomJid, int type, String url) {
            this.roomJid = roomJid;
            this.type = type;
            this.url = url;
        }
    }
}
