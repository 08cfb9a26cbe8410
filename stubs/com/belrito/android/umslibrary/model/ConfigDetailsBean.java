// Stand-in for the maker's UMS library (not served by any registry): the configuration the server sends for the account.
package com.belrito.android.umslibrary.model;

public class ConfigDetailsBean {

    private Integer passwordExpiryWarnBeforeDays;
    private DeploymentModel deploymentModel;
    private boolean dialpadDisplayEnabled = true;
    private LinkBean linkBean;
    private boolean onlyVoIPCallingModeSupported;
    private boolean callVoipEnabled;
    private boolean phoneNumberEnabled;
    private boolean previewUrlSchemeNumberToDialInDialPad;
    private boolean callPullEnabled = true;
    private String sipUsername;
    private boolean guestClientEnabled;

    /** The configured warning window in days, or {@code defaultDays} when the server sent none. */
    public int getPasswordExpiryWarnBeforeDays(int defaultDays) {
        return passwordExpiryWarnBeforeDays != null ? passwordExpiryWarnBeforeDays : defaultDays;
    }

    public void setPasswordExpiryWarnBeforeDays(Integer passwordExpiryWarnBeforeDays) {
        this.passwordExpiryWarnBeforeDays = passwordExpiryWarnBeforeDays;
    }

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public void setDeploymentModel(DeploymentModel deploymentModel) {
        this.deploymentModel = deploymentModel;
    }

    public boolean isDialpadDisplayEnabled() {
        return dialpadDisplayEnabled;
    }

    public void setDialpadDisplayEnabled(boolean dialpadDisplayEnabled) {
        this.dialpadDisplayEnabled = dialpadDisplayEnabled;
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public void setLinkBean(LinkBean linkBean) {
        this.linkBean = linkBean;
    }

    public boolean isOnlyVoIPCallingModeSupported() {
        return onlyVoIPCallingModeSupported;
    }

    public void setOnlyVoIPCallingModeSupported(boolean onlyVoIPCallingModeSupported) {
        this.onlyVoIPCallingModeSupported = onlyVoIPCallingModeSupported;
    }

    public boolean isCallVoipEnabled() {
        return callVoipEnabled;
    }

    public void setCallVoipEnabled(boolean callVoipEnabled) {
        this.callVoipEnabled = callVoipEnabled;
    }

    public boolean isPhoneNumberEnabled() {
        return phoneNumberEnabled;
    }

    public void setPhoneNumberEnabled(boolean phoneNumberEnabled) {
        this.phoneNumberEnabled = phoneNumberEnabled;
    }

    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return previewUrlSchemeNumberToDialInDialPad;
    }

    public void setPreviewUrlSchemeNumberToDialInDialPad(boolean previewUrlSchemeNumberToDialInDialPad) {
        this.previewUrlSchemeNumberToDialInDialPad = previewUrlSchemeNumberToDialInDialPad;
    }

    public boolean isCallPullEnabled() {
        return callPullEnabled;
    }

    public void setCallPullEnabled(boolean callPullEnabled) {
        this.callPullEnabled = callPullEnabled;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public void setSipUsername(String sipUsername) {
        this.sipUsername = sipUsername;
    }

    public boolean isGuestClientEnabled() {
        return guestClientEnabled;
    }

    public void setGuestClientEnabled(boolean guestClientEnabled) {
        this.guestClientEnabled = guestClientEnabled;
    }
}
