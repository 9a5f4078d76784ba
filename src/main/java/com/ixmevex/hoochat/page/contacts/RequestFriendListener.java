/*
 * Callback contract for friend-request actions and friend-status changes on a person.
 */
package com.ixmevex.hoochat.page.contacts;

import com.ixmevex.hoochat.entity.PeopleEntity;

public interface RequestFriendListener {
    public void callFriendRequest(String type, PeopleEntity peopleEntity);

    public void onFriendStatusChanged(PeopleEntity people);
}
