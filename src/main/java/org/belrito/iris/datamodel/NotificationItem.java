package org.belrito.iris.datamodel;

/**
 * An in-app notification: a code (e.g. 1012, 1018) and the message shown for it.
 */
public class NotificationItem {

    private final int code;
    private final String message;

    public NotificationItem(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
