package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's chat data: stored messages (keyed by message id, in arrival order) and the members
 * known to the chats. Kept in memory for the life of the process.
 */
public class ChatDatabase {

    private final Map<String, MessageBean> messages = new LinkedHashMap<>();
    private final Map<String, GroupMember> members = new LinkedHashMap<>();

    /** Stores or replaces a message by its id. */
    public synchronized void saveMessage(MessageBean message) {
        messages.put(message.getMsgId(), message);
    }

    /** Stores or replaces a member by its JID (or contact id when it has no JID). */
    public synchronized void saveGroupMember(GroupMember member) {
        members.put(!TextUtils.isEmpty(member.getJid()) ? member.getJid() : member.getContactId(), member);
    }

    public synchronized void clear() {
        messages.clear();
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

    /** Same as {@link #findGroupMember(String)}. */
    public synchronized GroupMember findMember(String id) {
        return findGroupMember(id);
    }

    /** The message stored under the key, or null. */
    public synchronized MessageBean findMessage(String primaryKey) {
        return primaryKey != null ? messages.get(primaryKey) : null;
    }

    /**
     * Up to {@code limit} stored messages of the given type whose conversation is {@code name}:
     * the window id, recipient or sender equals the name (case ignored).
     */
    public synchronized ArrayList<MessageBean> findMessages(String name, int limit, String type) {
        ArrayList<MessageBean> result = new ArrayList<>();
        if (TextUtils.isEmpty(name)) {
            return result;
        }
        for (MessageBean m : messages.values()) {
            if (result.size() >= limit) {
                break;
            }
            boolean sameType = type == null || type.equalsIgnoreCase(m.getType());
            if (sameType && (name.equalsIgnoreCase(m.getWindowId()) || name.equalsIgnoreCase(m.getTo())
                    || name.equalsIgnoreCase(m.getFrom()))) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Up to {@code limit} stored messages of the room {@code roomId} (window id starting with it, or
     * sent to or from it), from {@code senderId} when one is given.
     */
    public synchronized ArrayList<MessageBean> getMessages(String roomId, String senderId, int limit) {
        ArrayList<MessageBean> result = new ArrayList<>();
        if (TextUtils.isEmpty(roomId)) {
            return result;
        }
        for (MessageBean m : messages.values()) {
            if (result.size() >= limit) {
                break;
            }
            boolean inRoom = (m.getWindowId() != null && m.getWindowId().startsWith(roomId))
                    || roomId.equalsIgnoreCase(m.getTo()) || roomId.equalsIgnoreCase(m.getFrom());
            boolean fromSender = TextUtils.isEmpty(senderId) || senderId.equalsIgnoreCase(m.getFrom())
                    || senderId.equalsIgnoreCase(m.getParticipant()) || senderId.equalsIgnoreCase(m.getContactId());
            if (inRoom && fromSender) {
                result.add(m);
            }
        }
        return result;
    }
}
