/*
 * Mutable, serializable holder for one contact's database fields. Every field starts null and is
 * filled only through its setter, so any getter can return null until its setter has run. The
 * profile and room entries are stored as the objects passed in, not copied, so later changes to
 * the caller's list show through getRoomEntries.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact as stored in the chat database: ids, name, profile and room entries.
 */
public class GroupMember implements Serializable {

    private String contactId;
    private String jid;
    private String firstName;
    private String lastName;
    private Profile profile;
    /**
     * Declared as ArrayList so the field stays serializable by type, while the getter hands it out
     * only as a List.
     */
    private ArrayList<RoomEntry> roomEntries;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** May be null. */
    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /** May be null. */
    public List<RoomEntry> getRoomEntries() {
        return roomEntries;
    }

    /**
     * Keeps a reference to the caller's list; passing null clears the entries.
     */
    public void setRoomEntries(ArrayList<RoomEntry> roomEntries) {
        this.roomEntries = roomEntries;
    }

    /** The member's profile details. */
    public static class Profile implements Serializable {

        /**
         * Fixed at construction; Profile has no setter, so a new title needs a new Profile.
         */
        private final String title;

        public Profile(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
