/*
 * List adapter for PeopleEntity rows whose holder binding sets nothing. It also declares a
 * listener interface that adds item-click and delete callbacks to RequestFriendListener.
 */
package com.ixmevex.hoochat.page.contacts;

import android.content.Context;

import com.ixmevex.hoochat.baseui.baseadapter.MyBaseAdapter;
import com.ixmevex.hoochat.entity.PeopleEntity;

import java.util.List;

public class NewFriendAdapter extends MyBaseAdapter<PeopleEntity> {
    protected String TAG = "NewFriendAdapter";

    public NewFriendAdapter(Context context, int listItemResId, List<PeopleEntity> list) {
        super(context, listItemResId, list);
    }

    @Override
    public void setHolder(final MyHolder holder, final PeopleEntity entity) {
    }

    public interface OnFriendClickListener extends RequestFriendListener {
        void onItemClickListener(PeopleEntity entity);

        void onDeleteClickListener(PeopleEntity entity);
    }

}
