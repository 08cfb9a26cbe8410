// Stand-in for the maker's XSI library (not served by any registry): the signed-in user's profile.
package com.belrito.android.xsilibrary.core;

public class UserProfileData {

    private String userId;
    private String impId;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String passwordExpiresDays;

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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /** Days until the password expires, as the server sends it; empty or null when unknown. */
    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }

    public void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }
}
