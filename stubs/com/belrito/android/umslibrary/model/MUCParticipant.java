// Stand-in for the maker's UMS library (not served by any registry): a participant of a group chat room.
package com.belrito.android.umslibrary.model;

public class MUCParticipant {

    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** Members join under their JID (user@domain); a guest has only a plain display name. */
    public boolean isGuest() {
        return nickname != null && !nickname.isEmpty() && !nickname.contains("@");
    }
}
