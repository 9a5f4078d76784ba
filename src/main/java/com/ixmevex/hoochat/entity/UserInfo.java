/*
 * A Serializable bean for a member's profile. Identity fields are private behind getters and the
 * rest are public. CardEntity.ConverUserInfoToCard copies a subset of it into a card.
 */
package com.ixmevex.hoochat.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A member's profile; the field names are the server's JSON keys.
 */
public class UserInfo implements Serializable {
    /**
     * id has no setter; outside code can only read it.
     */
    private String id;
    private String nickname;
    private String age;
    private int gender;
    private int seeking;
    private String icon_url;
    private String introduce;
    private String address;
    private String email;
    /**
     * Both tokens travel with the object whenever it is serialized.
     */
    public String accessToken;
    public String imToken;
    public int hiddenstate;
    /**
     * Copied into CardEntity.isVip by ConverUserInfoToCard.
     */
    public int ispay;
    public int isboostbuy;
    public int iscertify;
    public int iscertifyemail;
    public String activetime;
    public String likeintroduce;
    public String personality;
    public String interest;
    public String birthday;
    public String height;
    public String weight;
    public String bodytype;
    public String smoking;
    public String drinking;
    public String drinks;
    public String rekigion;
    public String ethnicity;
    /**
     * thumb and pics go unchanged into a card's fields of the same names.
     */
    public String thumb;
    public String pics;
    /**
     * Serialized with the profile, so the list's runtime type must be Serializable too. Each
     * ImagePhoto loses its transient upload state (place, compressedPath, uploading, position) on
     * the way.
     */
    public List<ImagePhoto> list;

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * gender is an int here and in CardEntity, while age stays a string in both.
     */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getSeeking() {
        return seeking;
    }

    public void setSeeking(int seeking) {
        this.seeking = seeking;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
