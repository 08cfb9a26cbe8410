// Stand-in for the maker's common calling library (not served by any registry): holds the current UC configuration.
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.config.UCConfiguration;

public class CallController {

    private static CallController instance;

    private UCConfiguration ucConfiguration = new UCConfiguration();

    public static synchronized CallController getInstance() {
        if (instance == null) {
            instance = new CallController();
        }
        return instance;
    }

    public UCConfiguration getUCConfiguration() {
        return ucConfiguration;
    }

    public void setUCConfiguration(UCConfiguration ucConfiguration) {
        this.ucConfiguration = ucConfiguration;
    }
}
