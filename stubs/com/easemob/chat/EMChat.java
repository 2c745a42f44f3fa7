// Stand-in for the Easemob chat SDK (com.easemob.chat): the SDK's start-up.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        // nothing to start: the chat server replacement (EMChatManager) lives in memory
    }
}
