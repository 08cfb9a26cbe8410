// Stand-in for the maker's XSI library (not served by any registry): a signed-in XSI session and its login token.
package com.belrito.android.xsilibrary;

public class XsiSession {

    private final LoginToken loginToken;

    public XsiSession(LoginToken loginToken) {
        this.loginToken = loginToken;
    }

    public LoginToken getLoginToken() {
        return loginToken;
    }
}
