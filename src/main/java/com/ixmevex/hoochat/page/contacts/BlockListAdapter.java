/*
 * Extends the who-viewed-me row binding for a list of blocked users. It reuses the parent's
 * layout, hides the chat button, and adds a long-press menu with one "Unblock" entry. That entry
 * calls the unblock API and, on success, removes the card from the list and shows a toast. A plain
 * tap opens the profile screen in its blocked mode.
 */
package com.ixmevex.hoochat.page.contacts;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;

import java.util.List;

public class BlockListAdapter extends WhoViewedMeAdapter {

    public BlockListAdapter(Context context, List<CardEntity> list) {
        super(context, list);
    }

    @Override
    public void bindData(RecyclerViewHolder helper, int pos, CardEntity userInfo) {
        super.bindData(helper, pos, userInfo);
        // This runs after the parent has bound the row, so it overrides whatever visibility the
        // parent gave this button.
        helper.getView(R.id.chat_view_btn).setVisibility(View.GONE);

        final View itemView = helper.getView(R.id.view_item);
        // Both listeners read the card back from the tag instead of capturing the parameter, so a
        // recycled row acts on the card it currently shows.
        itemView.setTag(userInfo);
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final CardEntity card = (CardEntity) v.getTag();
                String title = card.name;
                String[] items = new String[] {"Unblock"};
                DialogManager.showItemsDialog(mContext, title, items, v, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {
                        if (position == 0) {
                            // mContext is cast to Activity here and to BaseActivity below, so this
                            // adapter must be built with an activity context.
                            ApiManager.getInstance().removeblacklist((Activity) mContext, card.userId, data -> {
                                if (data.success) {
                                    delete(card);
                                    ((BaseActivity) mContext).showToast("You unblocked the user! ");
                                }
                            });
                        }
                    }
                });
                return true;
            }
        });
        itemView.setOnClickListener(v -> {
            CardEntity card = (CardEntity) itemView.getTag();
            // The blocked flag makes the detail screen hide its top-bar menu and action buttons.
            // Nothing opens when the card has an empty user id.
            DetailPersonActivity.gotoBlackDetailPersonActivity(mContext, card);
        });
    }

}
