// Stand-in for the maker's common library (not served by any registry): the account's UC configuration.
package com.belrito.android.common.config;

public class UCConfiguration {

    private boolean meetingInviteEnabled;
    private String guestJoinLink;

    public boolean isMeetingInviteEnabled() {
        return meetingInviteEnabled;
    }

    public void setMeetingInviteEnabled(boolean meetingInviteEnabled) {
        this.meetingInviteEnabled = meetingInviteEnabled;
    }

    public String getGuestJoinLink() {
        return guestJoinLink;
    }

    public void setGuestJoinLink(String guestJoinLink) {
        this.guestJoinLink = guestJoinLink;
    }
}
