package org.belrito.iris.chat;

import com.belrito.android.common.model.Conversation;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageStore;

/**
 * Conversations by name: a conversation with a name exists when a stored message belongs to the
 * window of that name or is to or from it.
 */
public class ChatManager {

    private static ChatManager instance;

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /** The conversation with this name, or null. */
    public Conversation findConversation(String name) {
        return latestMessage(name) == null ? null : new Conversation(name);
    }

    /** The newest message of the conversation, or null. */
    public MessageBean toMessage(Conversation conversation) {
        return latestMessage(conversation.getName());
    }

    private static MessageBean latestMessage(String name) {
        if (name == null) {
            return null;
        }
        MessageBean found = null;
        for (MessageBean m : MessageStore.getInstance().getMessages()) {
            if (name.equalsIgnoreCase(m.getWindowId()) || name.equalsIgnoreCase(m.getTo())
                    || name.equalsIgnoreCase(m.getFrom())) {
                found = m;
            }
        }
        return found;
    }
}
