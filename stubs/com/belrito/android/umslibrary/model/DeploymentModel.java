// Stand-in for the maker's UMS library (not served by any registry): the deployment's landing page.
package com.belrito.android.umslibrary.model;

public class DeploymentModel {

    /** The screen the app lands on. The ordinal is stored, so the order is fixed. */
    public enum TargetType {
        MESSAGING,
        WEB_VIEW,
        RECENT_CALLS,
        DIAL_PAD
    }

    private TargetType targetType;
    private LinkBean.Link landingPageLink;

    /** The screen the deployment lands on, or null when the server sent none. */
    public TargetType getTargetType() {
        return targetType;
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }

    public void setLandingPageLink(LinkBean.Link landingPageLink) {
        this.landingPageLink = landingPageLink;
    }
}
