// Stand-in for the maker's UMS library (not served by any registry): the body of a send-message request.
package com.belrito.android.umslibrary.request;

public class SendMessageRequest {

    /** The app's message object; the library does not know its type. */
    private Object message;

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
