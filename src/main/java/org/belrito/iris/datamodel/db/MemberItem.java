package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * One recipient of a group alias, alert or broadcast message.
 */
public class MemberItem implements Serializable {

    private final String jid;

    public MemberItem(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
