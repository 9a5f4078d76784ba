/*
 * Binds each popular member to a name and a rounded portrait in the item_recently_member layout;
 * tapping the portrait opens that member's detail screen.
 */
package com.ixmevex.hoochat.page.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.ScreenUtils;

import java.util.List;

public class PopularMemberAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {

    public PopularMemberAdapter(Context mContext, List<CardEntity> mDatas) {
        super(mContext, mDatas);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context mContext, View itemView, int viewType) {
        return new RecyclerViewHolder(mContext, itemView);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity bean) {
        TextView user_nike = holder.getTextView(R.id.recently_tv_username);
        user_nike.setText(bean.name);
        ImageView userPortraits = holder.getImageView(R.id.recently_iv_photo);
        // The member is stored in the tag and read back in the click listener, so a recycled view
        // opens the member it currently shows, not the one it was first bound to.
        userPortraits.setTag(bean);
        userPortraits.setOnClickListener(v -> {
            CardEntity entity = (CardEntity) v.getTag();
            DetailPersonActivity.gotoDetailPersonActivity(mContext, entity);
        });
        // prefer the thumbnail, fall back to the avatar
        String portraitPath = bean.avatar;
        if (!TextUtils.isEmpty(bean.thumb)) {
            portraitPath = bean.thumb;
        }
        // Corners are rounded by 4 dp, converted to pixels for the current screen.
        ImageUtils.loadRoundImage(mContext, userPortraits, ScreenUtils.dp2px(mContext, 4), portraitPath);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_recently_member;
    }
}
