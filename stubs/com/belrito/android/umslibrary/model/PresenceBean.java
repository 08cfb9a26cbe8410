// Stand-in for the maker's UMS library (not served by any registry): a presence, held as its "show" value.
package com.belrito.android.umslibrary.model;

public class PresenceBean {

    public enum PresenceState {
        PRESENCE_PENDING,
        PRESENCE_OFFLINE
    }

    private final String showValue;

    public PresenceBean(String showValue) {
        this.showValue = showValue;
    }

    public String getShowValue() {
        return showValue;
    }
}
