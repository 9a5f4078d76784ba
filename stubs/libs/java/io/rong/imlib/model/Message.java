// Stand-in for the RongCloud IM SDK (io.rong.*), which no reachable registry serves: a message sent through or
// received from the IM relay.
package io.rong.imlib.model;

public class Message {

    private String targetId;
    private String senderUserId;
    private String uId;
    private long sentTime;
    private String extra;
    private MessageContent content;

    /**
     * @param targetId the other side of the conversation: the receiver of a sent message, the
     *                 sender of a received one
     */
    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.content = content;
        return message;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public String getUId() {
        return uId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public MessageContent getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "Message{uId=" + uId + ", targetId=" + targetId + ", senderUserId=" + senderUserId + ", extra=" + extra + "}";
    }
}
