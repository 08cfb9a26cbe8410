// Stand-in for the maker's common library (not served by any registry): a conversation, found by its name.
package com.belrito.android.common.model;

public class Conversation {

    private String name;

    public Conversation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
