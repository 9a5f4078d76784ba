// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: a stored chat message.
package com.voip.api;

public class Message {

    /** Extra settings for a message JSON; cmd carries a command JSON sent with a text. */
    public static class Options {
        public String cmd;
    }

    private long keyId;
    private long conversationId;
    private int chatType = 1;
    private int status;
    private String globalMsgId;
    private long time;
    private boolean isSender;

    public long getKeyId() {
        return keyId;
    }

    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }

    /** The key id of the message's conversation. */
    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    /** 1 single chat, 2 group. */
    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    /** 1 sending, 2 failed, 3 sent or received. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setGlobalMsgId(String globalMsgId) {
        this.globalMsgId = globalMsgId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }
}
