// Stand-in for the maker's UMS library (not served by any registry): a chat address, equal by value.
package com.belrito.android.umslibrary.model;

import java.util.Objects;

public class JID {

    private final String jid;

    public JID(String jid) {
        this.jid = jid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JID && Objects.equals(jid, ((JID) o).jid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jid);
    }

    @Override
    public String toString() {
        return jid;
    }
}
