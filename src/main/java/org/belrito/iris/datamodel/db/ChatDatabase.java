package org.belrito.iris.datamodel.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.belrito.iris.app.IrisApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's chat data: the stored messages, in SQLite (one row per message id, in arrival order,
 * with its read state), and the members known to the chats, kept in memory.
 */
public class ChatDatabase extends SQLiteOpenHelper {

    private static final String MESSAGES = "messages";
    /** Columns a query selects by; the whole message is kept as JSON in "data". */
    private static final String CONVERSATION = "(window_id = ? COLLATE NOCASE OR to_id = ? COLLATE NOCASE OR from_id = ? COLLATE NOCASE)";

    private final Gson gson = new Gson();
    private final Map<String, GroupMember> members = new LinkedHashMap<>();

    public ChatDatabase() {
        super(IrisApp.getInstance(), "chat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MESSAGES + " (seq INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT UNIQUE,"
                + " window_id TEXT, type TEXT, to_id TEXT, from_id TEXT, participant TEXT, contact_id TEXT,"
                + " unread INTEGER NOT NULL DEFAULT 0, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores or replaces a message by its id; a replaced message keeps its place and read state. */
    public synchronized void saveMessage(MessageBean message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getMsgId());
        values.put("window_id", message.getWindowId());
        values.put("type", message.getType());
        values.put("to_id", message.getTo());
        values.put("from_id", message.getFrom());
        values.put("participant", message.getParticipant());
        values.put("contact_id", message.getContactId());
        values.put("data", gson.toJson(message));
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(MESSAGES, values, "msg_id = ?", new String[]{message.getMsgId()}) == 0) {
            values.put("unread", message.isSender() ? 0 : 1);
            db.insert(MESSAGES, null, values);
        }
    }

    /** Stores or replaces a member by its JID (or contact id when it has no JID). */
    public synchronized void saveGroupMember(GroupMember member) {
        members.put(!TextUtils.isEmpty(member.getJid()) ? member.getJid() : member.getContactId(), member);
    }

    public synchronized void clear() {
        getWritableDatabase().delete(MESSAGES, null, null);
        members.clear();
    }

    /** The member whose JID or contact id is {@code id} (case ignored), or null. */
    public synchronized GroupMember findGroupMember(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (GroupMember member : members.values()) {
            if (id.equalsIgnoreCase(member.getJid()) || id.equalsIgnoreCase(member.getContactId())) {
                return member;
            }
        }
        return null;
    }

    /** The message stored under the message id, or null. */
    public synchronized MessageBean findMessage(String msgId) {
        if (msgId == null) {
            return null;
        }
        ArrayList<MessageBean> found = query("msg_id = ?", new String[]{msgId}, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /** All stored messages, oldest first; with a window id only those of that window. */
    public synchronized ArrayList<MessageBean> getMessages(String windowId) {
        return windowId == null ? query(null, null, null) : query("window_id = ?", new String[]{windowId}, null);
    }

    /**
     * Up to {@code limit} stored messages of the given type whose conversation is {@code name}:
     * the window id, recipient or sender equals the name (case ignored).
     */
    public synchronized ArrayList<MessageBean> findMessages(String name, int limit, String type) {
        if (TextUtils.isEmpty(name)) {
            return new ArrayList<>();
        }
        if (type == null) {
            return query(CONVERSATION, new String[]{name, name, name}, String.valueOf(limit));
        }
        return query(CONVERSATION + " AND type = ? COLLATE NOCASE", new String[]{name, name, name, type}, String.valueOf(limit));
    }

    /**
     * Up to {@code limit} stored messages of the room {@code roomId} (window id starting with it, or
     * sent to or from it), from {@code senderId} when one is given.
     */
    public synchronized ArrayList<MessageBean> getMessages(String roomId, String senderId, int limit) {
        if (TextUtils.isEmpty(roomId)) {
            return new ArrayList<>();
        }
        String inRoom = "(substr(window_id, 1, length(?)) = ? OR to_id = ? COLLATE NOCASE OR from_id = ? COLLATE NOCASE)";
        if (TextUtils.isEmpty(senderId)) {
            return query(inRoom, new String[]{roomId, roomId, roomId, roomId}, String.valueOf(limit));
        }
        return query(inRoom + " AND (from_id = ? COLLATE NOCASE OR participant = ? COLLATE NOCASE OR contact_id = ? COLLATE NOCASE)",
                new String[]{roomId, roomId, roomId, roomId, senderId, senderId, senderId}, String.valueOf(limit));
    }

    /** Number of unread messages, of one window or (windowId null) of all. */
    public synchronized int getUnreadCount(String windowId) {
        String where = windowId == null ? "unread = 1" : "unread = 1 AND window_id = ?";
        try (Cursor c = getReadableDatabase().query(MESSAGES, new String[]{"count(*)"}, where,
                windowId == null ? null : new String[]{windowId}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Marks the messages of the window read; the number of messages that were unread. */
    public synchronized int markRead(String windowId) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        return getWritableDatabase().update(MESSAGES, values, "unread = 1 AND window_id = ?", new String[]{windowId});
    }

    /** Removes the messages of the window; the number removed. */
    public synchronized int deleteMessages(String windowId) {
        return getWritableDatabase().delete(MESSAGES, "window_id = ?", new String[]{windowId});
    }

    private ArrayList<MessageBean> query(String where, String[] args, String limit) {
        ArrayList<MessageBean> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(MESSAGES, new String[]{"data"}, where, args, null, null, "seq", limit)) {
            while (c.moveToNext()) {
                result.add(gson.fromJson(c.getString(0), MessageBean.class));
            }
        }
        return result;
    }
}
