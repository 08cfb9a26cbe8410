// Stand-in for the maker's common calling library (not served by any registry): one call and its remote parties.
package com.belrito.android.common.calls;

import com.belrito.android.xsilibrary.model.XsiUser;

import java.util.Vector;

public class Call {

    private Vector<XsiUser> remoteContactInfosList = new Vector<>();

    public Vector<XsiUser> getRemoteContactInfosList() {
        return remoteContactInfosList;
    }

    public void setRemoteContactInfosList(Vector<XsiUser> remoteContactInfosList) {
        this.remoteContactInfosList = remoteContactInfosList;
    }
}
