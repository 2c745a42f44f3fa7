// Stand-in for the Easemob chat SDK (com.easemob.chat): the messages between the logged-in user and one other user.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMConversation {
    private final String me;
    private final String userName;
    private final List<EMMessage> messages;

    EMConversation(String me, String userName, List<EMMessage> messages) {
        this.me = me;
        this.userName = userName;
        this.messages = messages;
    }

    /** The other user. */
    public String getUserName() {
        return userName;
    }

    /** All messages both ways, oldest first. */
    public List<EMMessage> getAllMessages() {
        synchronized (messages) {
            return Collections.unmodifiableList(new ArrayList<EMMessage>(messages));
        }
    }

    /** Messages received from the other user and not yet read. */
    public int getUnreadMsgCount() {
        int count = 0;
        synchronized (messages) {
            for (EMMessage message : messages)
                if (message.unread && me.equals(message.getTo()))
                    count++;
        }
        return count;
    }

    public void resetUnreadMsgCount() {
        synchronized (messages) {
            for (EMMessage message : messages)
                if (me.equals(message.getTo()))
                    message.unread = false;
        }
    }
}
