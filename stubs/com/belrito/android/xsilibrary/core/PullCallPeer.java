// Stand-in for the maker's XSI library (not served by any registry): a call on another device that can be pulled.
package com.belrito.android.xsilibrary.core;

public class PullCallPeer {

    private String phoneNumber;

    public PullCallPeer(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
