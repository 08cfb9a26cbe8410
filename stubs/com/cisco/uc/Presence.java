// Stand-in for Cisco's UC presence library (not served by any registry): one presence update.
package com.cisco.uc;

public class Presence {

    private final String user;
    private final String show;

    public Presence(String user, String show) {
        this.user = user;
        this.show = show;
    }

    public String getUser() {
        return user;
    }

    public String getShow() {
        return show;
    }
}
