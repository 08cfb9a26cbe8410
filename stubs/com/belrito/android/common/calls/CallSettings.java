// Stand-in for the maker's common calling library (not served by any registry): holds the user's call settings.
package com.belrito.android.common.calls;

public class CallSettings {

    private static CallSettings instance;

    private int outgoingCallOption;
    private String ownPhoneNumber;

    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    public synchronized int getOutgoingCallOption() {
        return outgoingCallOption;
    }

    public synchronized void setOutgoingCallOption(int outgoingCallOption) {
        this.outgoingCallOption = outgoingCallOption;
    }

    public synchronized String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public synchronized void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }
}
