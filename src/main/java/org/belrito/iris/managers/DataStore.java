package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.model.XsiUser;

import org.belrito.iris.datamodel.db.GroupMember;

/** The signed-in account and member look-ups. */
public class DataStore {

    private static DataStore instance;

    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /** The signed-in XSI account, or null. */
    public XsiUser getActiveAccount() {
        return Session.getInstance().getXsiUser();
    }

    /** A contact or directory member with this id, or null. */
    public GroupMember getGroupMember(String id) {
        GroupMember member = ContactManager.getInstance().findContact(id);
        return member != null ? member : ContactManager.getInstance().findDirectoryContact(id);
    }
}
