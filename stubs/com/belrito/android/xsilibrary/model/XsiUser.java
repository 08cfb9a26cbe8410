// Stand-in for the maker's XSI library (not served by any registry): an XSI account and the address of its XSP server.
package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

public class XsiUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String xspUrl;

    public String getXspUrl() {
        return xspUrl;
    }

    public void setXspUrl(String xspUrl) {
        this.xspUrl = xspUrl;
    }
}
