/*
 * Holds one member's card data as flat public fields. It converts to a card from UserInfo, Moment
 * and Comment, and from a card to a chat Conversation. The parcel constructor and writeToParcel
 * move the fields in one fixed order, strings and ints alike, so both must change together.
 */
package com.ixmevex.hoochat.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.voip.api.Conversation;

/**
 * A member card as the lists (discover, search, who liked/viewed me...) get it from the server.
 * Parcelable, so cards survive saved state and travel in extras with every field.
 */
public class CardEntity implements Parcelable {
    public String userId;
    public String name;
    public String avatar;
    public String thumb;
    public int gender;
    public String age;
    public String address;
    public int isnew;
    public String pics;
    public String activetime;
    public int isVip;
    public int isboostbuy;
    public int iscertify;

    public CardEntity() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A field added, removed or moved in one and
     * not the other shifts every later value.
     */
    protected CardEntity(Parcel in) {
        userId = in.readString();
        name = in.readString();
        avatar = in.readString();
        thumb = in.readString();
        gender = in.readInt();
        age = in.readString();
        address = in.readString();
        isnew = in.readInt();
        pics = in.readString();
        activetime = in.readString();
        isVip = in.readInt();
        isboostbuy = in.readInt();
        iscertify = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(thumb);
        dest.writeInt(gender);
        dest.writeString(age);
        dest.writeString(address);
        dest.writeInt(isnew);
        dest.writeString(pics);
        dest.writeString(activetime);
        dest.writeInt(isVip);
        dest.writeInt(isboostbuy);
        dest.writeInt(iscertify);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    /**
     * Parcelable needs this static field to rebuild cards and arrays of cards.
     */
    public static final Creator<CardEntity> CREATOR = new Creator<CardEntity>() {
        @Override
        public CardEntity createFromParcel(Parcel in) {
            return new CardEntity(in);
        }

        @Override
        public CardEntity[] newArray(int size) {
            return new CardEntity[size];
        }
    };

    /**
     * The chat conversation with the member of this card.
     */
    public static Conversation ConvertCardToConversation(CardEntity card) {
        // Only id, name and avatar reach the conversation.
        return new Conversation(card.userId, card.name, card.avatar);
    }

    /**
     * Copies the profile fields a card has. ispay becomes isVip, and isnew stays 0 because nothing
     * in UserInfo is read for it.
     */
    public static CardEntity ConverUserInfoToCard(UserInfo userInfo) {
        CardEntity card = new CardEntity();
        card.userId = userInfo.getId();
        card.name = userInfo.getNickname();
        card.avatar = userInfo.getIcon_url();
        card.thumb = userInfo.thumb;
        card.gender = userInfo.getGender();
        card.age = userInfo.getAge();
        card.address = userInfo.getAddress();
        card.pics = userInfo.pics;
        card.activetime = userInfo.activetime;
        card.isVip = userInfo.ispay;
        card.isboostbuy = userInfo.isboostbuy;
        card.iscertify = userInfo.iscertify;
        return card;
    }

    /**
     * A moment gives only id, name, avatar and thumb. The ints stay 0 and the other strings null,
     * so views showing this card get a partly filled one.
     */
    public static CardEntity ConverMomentToCard(Moment moment) {
        CardEntity card = new CardEntity();
        card.userId = moment.getUserId();
        card.name = moment.getUserName();
        card.avatar = moment.avatar;
        card.thumb = moment.thumb;
        return card;
    }

    /**
     * Same partial card as from a moment, filled from the comment's author fields.
     */
    public static CardEntity ConverCommentToCard(Comment comment) {
        CardEntity card = new CardEntity();
        card.userId = comment.userId;
        card.name = comment.name;
        card.avatar = comment.avatar;
        card.thumb = comment.thumb;
        return card;
    }
}
