// Stand-in for the Easemob chat SDK (com.easemob.chat), the chat server: a small replacement kept in memory in this process.
// Any non-empty user name and password log in; a message sent is stored with both users' conversation and listed from
// either side (there is no other device to deliver to).
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();
    /** Messages per pair of users ("a|b", the names in order). */
    private final Map<String, List<EMMessage>> store = new HashMap<String, List<EMMessage>>();
    private volatile String currentUser;

    public static EMChatManager getInstance() {
        return instance;
    }

    public void activityResumed() {
    }

    public boolean isConnected() {
        return currentUser != null;
    }

    public void login(String userName, String password, EMCallBack callback) {
        if (userName == null || userName.length() == 0 || password == null || password.length() == 0) {
            callback.onError(202, "user name or password missing");
            return;
        }
        currentUser = userName;
        callback.onSuccess();
    }

    public void logout(EMCallBack callback) {
        currentUser = null;
        callback.onSuccess();
    }

    /** The conversation of the logged-in user with {@code userName}; null when nobody is logged in. */
    public EMConversation getConversation(String userName) {
        String me = currentUser;
        return me == null ? null : new EMConversation(me, userName, messages(me, userName));
    }

    public void sendMessage(EMMessage message, EMCallBack callback) {
        String me = currentUser;
        if (me == null) {
            callback.onError(2, "not logged in");
            return;
        }
        message.sent(me);
        List<EMMessage> messages = messages(me, message.getTo());
        synchronized (messages) {
            messages.add(message);
        }
        callback.onSuccess();
    }

    public void resetAllUnreadMsgCount() {
        String me = currentUser;
        if (me == null)
            return;
        synchronized (store) {
            for (String pair : store.keySet())
                if (pair.startsWith(me + "|") || pair.endsWith("|" + me))
                    new EMConversation(me, null, store.get(pair)).resetUnreadMsgCount();
        }
    }

    private List<EMMessage> messages(String a, String b) {
        String pair = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        synchronized (store) {
            List<EMMessage> messages = store.get(pair);
            if (messages == null) {
                messages = new ArrayList<EMMessage>();
                store.put(pair, messages);
            }
            return messages;
        }
    }
}
