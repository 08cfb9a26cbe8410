// Stand-in for the maker's XSI library (not served by any registry): a place a call can be made to (a number).
package com.belrito.android.xsilibrary.model;

public class CallTarget {

    private final String number;

    public CallTarget(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
