// Stand-in for the maker's UMS library (not served by any registry): the response body of a message fetch.
package com.belrito.android.umslibrary.response;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MessageResponse {

    /** The messages found, as the server sent them; the app reads them into its own message type. */
    private List<JsonObject> messages = new ArrayList<>();

    /** The notifications the server held for the user. */
    private List<JsonObject> notifications = new ArrayList<>();

    public List<JsonObject> getMessages() {
        return messages;
    }

    public List<JsonObject> getNotifications() {
        return notifications;
    }
}
