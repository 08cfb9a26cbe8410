// Stand-in for the maker's common calling library (not served by any registry): one call and its remote parties.
package com.belrito.android.common.calls;

import com.belrito.android.xsilibrary.model.XsiUser;

import java.util.Vector;

public class Call {

    public static final int STATE_ACTIVE = 1;
    public static final int STATE_ENDED = 2;

    private final String address;
    private final int type;
    private volatile int state = STATE_ACTIVE;
    private Vector<XsiUser> remoteContactInfosList = new Vector<>();

    public Call(String address, int type) {
        this.address = address;
        this.type = type;
    }

    /** The number or room address called. */
    public String getAddress() {
        return address;
    }

    /** 1 voice, 2 video; 0x1000 is added for a call started without the choice menu. */
    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    public Vector<XsiUser> getRemoteContactInfosList() {
        return remoteContactInfosList;
    }

    public void setRemoteContactInfosList(Vector<XsiUser> remoteContactInfosList) {
        this.remoteContactInfosList = remoteContactInfosList;
    }
}
