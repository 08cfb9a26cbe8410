// Stand-in for the maker's XSI library (not served by any registry): a contact's user id and IM address.
package com.belrito.android.xsilibrary.contact;

public class ContactInfo {

    private String userId;
    private String impId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }
}
