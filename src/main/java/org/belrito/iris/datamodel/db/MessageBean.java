/*
 * Mutable, serializable chat message that also serves as a ChatItem in the chat list. Fields are
 * filled through setters after the no-argument constructor, or taken over from another message by
 * the copy constructor. The member list can be set directly as MemberItem objects, or built from
 * JIDs by setMembers. Booleans default to false and createdTs to 0 until set.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.JID;

import org.belrito.iris.listitems.ChatItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One chat message. The type is one of chat, SMS, groupalias, groupbroadcast, groupalert,
 * groupchat or groupchatad; the window id groups the messages of one conversation.
 */
public class MessageBean implements Serializable, ChatItem {

    private String msgId;
    private String windowId;
    private String domain;
    private String type;
    private String customType;
    private String to;
    private String from;
    private boolean sender;
    private String contactId;
    private ArrayList<MemberItem> memberList;
    private String body;
    private String lang;
    private long createdTs;
    private String participant;
    private String guestFirst;
    private String guestLast;
    private boolean failed;

    /**
     * Leaves every reference field null, sender and failed false and createdTs 0.
     */
    public MessageBean() {
    }

    /** Copy of another message, so the original is not changed. */
    public MessageBean(MessageBean other) {
        // Copies each field one by one; a field added to the class must also be added here, or
        // copies will silently lose it.
        msgId = other.msgId;
        windowId = other.windowId;
        domain = other.domain;
        type = other.type;
        customType = other.customType;
        to = other.to;
        from = other.from;
        sender = other.sender;
        contactId = other.contactId;
        // A new ArrayList is made so adding or removing members on the copy leaves the original's
        // list unchanged; the MemberItem objects themselves are shared, which is harmless since
        // their only field is final. A null list stays null rather than becoming empty.
        memberList = other.memberList != null ? new ArrayList<>(other.memberList) : null;
        body = other.body;
        lang = other.lang;
        createdTs = other.createdTs;
        participant = other.participant;
        guestFirst = other.guestFirst;
        guestLast = other.guestLast;
        failed = other.failed;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** True for a message the user sent. */
    public boolean isSender() {
        return sender;
    }

    /**
     * Setter name differs from the getter isSender; both read and write the same sender flag.
     */
    public void setIsSender(boolean sender) {
        this.sender = sender;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes through it alter this message; null
     * when never set.
     */
    public List<MemberItem> getMemberList() {
        return memberList;
    }

    /**
     * Stores the caller's list by reference; later changes to it show through getMemberList.
     */
    public void setMemberList(ArrayList<MemberItem> memberList) {
        this.memberList = memberList;
    }

    /** Sets the member list from the members' addresses. */
    public void setMembers(ArrayList<JID> members) {
        // Always replaces any earlier list with a fresh one, so an empty members list gives an
        // empty, not null, memberList. A null members list, or a null element in it, throws
        // NullPointerException.
        memberList = new ArrayList<>();
        for (JID jid : members) {
            // Each JID is kept as its string form, in the same order; two JIDs give two
            // MemberItems.
            memberList.add(new MemberItem(jid.toString()));
        }
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /** Creation time in milliseconds. */
    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    /** The group-chat nickname of the author. */
    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public void setGuestFirst(String guestFirst) {
        this.guestFirst = guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }

    public void setGuestLast(String guestLast) {
        this.guestLast = guestLast;
    }

    /** True when sending this message failed; the chat row then offers a retry. */
    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
