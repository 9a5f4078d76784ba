// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: a group room's conversation.
package com.voip.api;

public class GroupConversation extends Conversation {

    private final String groupTopic;

    public GroupConversation(String roomId, String groupTopic) {
        super(roomId, groupTopic, null);
        this.groupTopic = groupTopic;
    }

    public String getGroupTopic() {
        return groupTopic;
    }
}
