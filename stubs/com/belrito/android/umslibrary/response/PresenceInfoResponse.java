// Stand-in for the maker's UMS library (not served by any registry): the response body of a presence fetch.
package com.belrito.android.umslibrary.response;

public class PresenceInfoResponse {

    private String user;
    private String state;

    public String getUser() {
        return user;
    }

    /** The "show" value: available, busy, away, meeting, offline. */
    public String getState() {
        return state;
    }
}
