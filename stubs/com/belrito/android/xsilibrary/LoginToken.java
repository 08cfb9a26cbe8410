// Stand-in for the maker's XSI library (not served by any registry): the token the sign-in service hands back.
package com.belrito.android.xsilibrary;

public class LoginToken {

    private final String token;

    public LoginToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
