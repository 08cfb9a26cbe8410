package org.belrito.iris.managers;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contacts.Contact;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ChatDatabase;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.RoomEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contact look-ups as room members: the user's contacts (the chat database), the directory
 * (members the directory search returned) and SMS contacts (device contacts by number).
 */
public class ContactManager {

    private static ContactManager instance;

    private final Map<String, GroupMember> directory = new LinkedHashMap<>();

    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    /**
     * A member built from a device or directory contact; its numbers become room entries of type
     * 2 (work), 8 (mobile) and 4 (extension).
     */
    public GroupMember toRoomContact(Contact contact) {
        GroupMember member = new GroupMember();
        member.setContactId(contact.getId());
        member.setJid(contact.getEmail());
        member.setFirstName(contact.getFirstName());
        member.setLastName(contact.getLastName());
        ArrayList<RoomEntry> entries = new ArrayList<>();
        addEntry(entries, 2, contact.getPhoneNumber());
        addEntry(entries, 8, contact.getMobile());
        addEntry(entries, 4, contact.getExtension());
        member.setRoomEntries(entries);
        return member;
    }

    private static void addEntry(ArrayList<RoomEntry> entries, int type, String number) {
        if (!TextUtils.isEmpty(number)) {
            entries.add(new RoomEntry(type, number, null));
        }
    }

    /** The signed-in user's ids, or null before the profile is known. */
    public ContactInfo getOwnContactInfo() {
        UserProfileData profile = Session.getInstance().getUserProfile();
        if (profile == null) {
            return null;
        }
        ContactInfo info = new ContactInfo();
        info.setUserId(profile.getUserId());
        info.setImpId(profile.getImpId());
        return info;
    }

    /** The member for the contact's IM id, else its user id, or null. */
    public GroupMember getContactDetails(ContactInfo info) {
        if (info == null) {
            return null;
        }
        GroupMember member = findContact(info.getImpId());
        if (member == null) {
            member = findContact(info.getUserId());
        }
        if (member == null) {
            member = findDirectoryContact(info.getImpId());
        }
        return member;
    }

    /** A member of the user's contacts, or null. */
    public GroupMember findContact(String id) {
        if (id == null) {
            return null;
        }
        ChatDatabase db = IrisApp.getInstance().getDatabase();
        return db == null ? null : db.findGroupMember(id);
    }

    /** A member found by a directory search, or null. */
    public synchronized GroupMember findDirectoryContact(String id) {
        return id == null ? null : directory.get(id);
    }

    /** Keeps a directory search result (by JID). */
    public synchronized void addDirectoryContact(GroupMember member) {
        directory.put(member.getJid(), member);
    }

    /** The device contact with this number as a member, or null. */
    public GroupMember findSmsContact(String contactId) {
        Contact contact = ContactsManager.getInstance().findContact(contactId);
        return contact == null ? null : toRoomContact(contact);
    }
}
