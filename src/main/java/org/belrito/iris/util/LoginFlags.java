package org.belrito.iris.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide login flags.
 */
public class LoginFlags {

    /** Set by the first activity instance that attempts fast login. */
    public static final AtomicBoolean started = new AtomicBoolean(false);

    private LoginFlags() {
    }
}
