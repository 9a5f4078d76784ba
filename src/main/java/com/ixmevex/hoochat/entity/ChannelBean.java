package com.ixmevex.hoochat.entity;

/**
 * One tab of a tab strip: its id and title.
 */
public class ChannelBean {
    private String id;
    private String title;

    public ChannelBean(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
