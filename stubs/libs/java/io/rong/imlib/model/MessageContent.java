// Stand-in for the RongCloud IM SDK (io.rong.*), which no reachable registry serves: a message's content.
package io.rong.imlib.model;

public abstract class MessageContent {

    private UserInfo userInfo;

    /** The sender's user info carried with the message, or null. */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
