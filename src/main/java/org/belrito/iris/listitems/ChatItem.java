package org.belrito.iris.listitems;

/**
 * A row of the chat list. MessageBean is the row type for messages.
 */
public interface ChatItem {
}
