/*
 * Callback for a friend query, which returns the people found in one list and the failures as a
 * list of strings.
 */
package com.ixmevex.hoochat.page.contacts;

import com.ixmevex.hoochat.entity.PeopleEntity;

import java.util.List;

public interface QueryFriendListener {

    void onResultFriendList(List<PeopleEntity> succeedList);

    void onQueryFailed(List<String> failedList);

}
