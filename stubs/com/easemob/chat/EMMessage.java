// Stand-in for the Easemob chat SDK (com.easemob.chat): a text message between two chat users.
package com.easemob.chat;

public class EMMessage {
    private String from;
    private final String to;
    private final String text;
    private long msgTime;
    boolean unread = true;

    private EMMessage(String text, String to) {
        this.text = text;
        this.to = to;
    }

    /** A text message to be sent to the user {@code to} with EMChatManager.sendMessage. */
    public static EMMessage createTxtSendMessage(String text, String to) {
        return new EMMessage(text, to);
    }

    void sent(String from) {
        this.from = from;
        this.msgTime = System.currentTimeMillis();
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
