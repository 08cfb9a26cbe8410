// Stand-in for the maker's XSI library (not served by any registry): a contact as the XSI server knows it.
package com.belrito.android.xsilibrary.model;

public class XsiContact {

    private String id;
    private String displayName;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
