// Stand-in for the RongCloud IM SDK (io.rong.*), which no reachable registry serves: conversation types.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE
    }
}
