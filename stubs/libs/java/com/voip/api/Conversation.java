// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: a chat with one contact.
package com.voip.api;

public class Conversation {

    private long keyId;
    private final String contactId;
    private final String contactName;
    private final String iconUrl;
    private int msgCount;
    private Message lastMessage;

    public Conversation(String contactId, String contactName, String iconUrl) {
        this.contactId = contactId;
        this.contactName = contactName;
        this.iconUrl = iconUrl;
    }

    public long getKeyId() {
        return keyId;
    }

    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    /** The newest message, or null when there is none. */
    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }
}
