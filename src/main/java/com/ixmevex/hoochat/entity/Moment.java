/*
 * Moment data as a Serializable bean. Likes and comments are kept as strings, and imgs stays null
 * until parse runs.
 */
package com.ixmevex.hoochat.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A posted moment; images is the server's comma-separated URL list, imgs the parsed one.
 */
public class Moment implements Serializable {
    private String id;
    private String userId;
    private String userName;
    public String avatar;
    public String thumb;
    public String content;
    public String images;
    public long createTime;
    /**
     * Counts arrive and are set back as strings, so callers parse them for any arithmetic.
     */
    private String commentCount;
    private String likeCount;
    public int isLiked;
    public List<String> likeHeads;
    public String title;
    public boolean isFetchLikeInfo;
    public List<String> imgs;

    /**
     * Fills imgs from images in place and returns the same moment; parsing again gives the same list.
     */
    public static Moment parse(Moment moment) {
        // A fresh list replaces the old one; callers holding the old list keep a stale copy.
        moment.imgs = new ArrayList<>();
        if (!TextUtils.isEmpty(moment.images)) {
            // Example: "a.jpg, ,b.jpg " gives [a.jpg, b.jpg], because each part is trimmed and
            // blank parts are skipped. A null or empty images leaves imgs empty, not null.
            for (String url : moment.images.split(",")) {
                if (!TextUtils.isEmpty(url.trim())) {
                    moment.imgs.add(url.trim());
                }
            }
        }
        return moment;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }
}
