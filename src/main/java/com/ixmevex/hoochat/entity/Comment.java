package com.ixmevex.hoochat.entity;

import java.io.Serializable;

/**
 * A comment on a moment (publishid is the moment's id).
 */
public class Comment implements Serializable {
    public String id;
    public String userId;
    public String name;
    public String content;
    public String avatar;
    public String thumb;
    public long createTime;
    public String publishid;
}
