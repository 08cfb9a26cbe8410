// Stand-in for the maker's common library (not served by any registry): remembers why the user is signed out.
package com.belrito.android.common.session;

public class SignOutManager {

    private static SignOutManager instance;

    private int reason;

    public static synchronized SignOutManager getInstance() {
        if (instance == null) {
            instance = new SignOutManager();
        }
        return instance;
    }

    public synchronized int getReason() {
        return reason;
    }

    public synchronized void setReason(int reason) {
        this.reason = reason;
    }
}
