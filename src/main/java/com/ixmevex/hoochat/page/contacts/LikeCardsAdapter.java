/*
 * Card adapter for liked-users lists that gates each row on a VIP flag. Non-VIP viewers see a lock
 * icon and a blurred photo, with the name and online indicator hidden. For them, tapping chat
 * calls the activity's VIP check. VIP viewers see a rounded photo and the chat button opens a
 * conversation. The flag is read at bind time for the layout and at click time for chat, so call
 * setVip before binding.
 */
package com.ixmevex.hoochat.page.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.home.CardsStackAdapter;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.ScreenUtils;
import com.voip.api.Conversation;

import java.util.List;

public class LikeCardsAdapter extends CardsStackAdapter {

    private boolean isVip;
    public LikeCardsAdapter(Context context, List<CardEntity> list) {
        super(context, list);
        loadImg = false;    // 如果不是vipc，则加载模糊图片
        checkVip = true;
    }

    /**
     * The field defaults to false, so rows bind as locked until this is set to true.
     */
    public void setVip(boolean vip) {
        isVip = vip;
    }

    @Override
    public void bindData(RecyclerViewHolder helper, int pos, final CardEntity userInfo) {
        super.bindData(helper, pos, userInfo);
        ImageView img = helper.getImageView(R.id.lock_img);
        TextView tv = helper.getTextView(R.id.card_name);
        // INVISIBLE keeps the video area's space, so the card layout does not shift.
        helper.getView(R.id.rl_video).setVisibility(View.INVISIBLE);
        ImageView imageView = helper.getImageView(R.id.card_head);

        if (!isVip) {
            helper.getView(R.id.ll).setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
            tv.setVisibility(View.INVISIBLE);
            helper.getView(R.id.iv_online).setVisibility(View.INVISIBLE);
        } else {
            img.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
        }
        String url = userInfo.avatar;
        // The thumbnail is preferred, and the avatar is used only when the thumbnail is empty.
        if (!TextUtils.isEmpty(userInfo.thumb)) {
            url = userInfo.thumb;
        }

        if (!isVip) {
            // Both branches use the same 4 dp value converted to pixels; only the blur differs.
            ImageUtils.loadBlurImage(mContext, imageView, ScreenUtils.dp2px(mContext, 4.0f), url);
        } else {
            ImageUtils.loadRoundImage(mContext, imageView, ScreenUtils.dp2px(mContext, 4.0f), url);
        }


        View chart = helper.getView(R.id.tv_chat);
        chart.setTag(userInfo);
        chart.setOnClickListener(v -> {
            CardEntity entity = (CardEntity) v.getTag();
            // isVip is read when tapped, so a flag change affects this button even before the row
            // is rebound.
            if (!isVip) {
                ((BaseActivity) mContext).isVip(true);
            } else {
                Conversation conversation = CardEntity.ConvertCardToConversation(entity);
                SingleChatImActivity.launchToSingleChatIm(mContext, conversation);
            }

        });
    }
}
