// Stand-in for the maker's XSI library (not served by any registry): the answer to "is there a call to pull?".
package com.belrito.android.xsilibrary.core;

public class PullCallResponse {

    private final PullCallPeer peer;

    /** {@code peer} is null when there is no call to pull. */
    public PullCallResponse(PullCallPeer peer) {
        this.peer = peer;
    }

    public PullCallPeer getPeer() {
        return peer;
    }
}
