/*
 * Binds each CardEntity to one item_random_member view, showing the name, a sex-and-age label and
 * a round-cornered photo, and opens DetailPersonActivity for that card when the photo is tapped.
 * The base adapter takes the layout from getItemLayoutId, builds holders through
 * onCreateItemViewHolder and calls bindData for each position.
 */
package com.ixmevex.hoochat.page.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.baseui.widget.SexAgeLabel;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.ScreenUtils;

import java.util.List;

public class RandomMemberAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {

    public RandomMemberAdapter(Context context, List<CardEntity> contactEntities) {
        super(context, contactEntities);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View convertView, int viewType) {
        return new RecyclerViewHolder(context, convertView);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, CardEntity contactEntity) {
        holder.getTextView(R.id.random_tv_username).setText(contactEntity.name);
        ImageView imageView = holder.getImageView(R.id.random_iv_photo);
        // The card is stored on the photo view and read back in the click handler, so a recycled
        // view opens the card it was last bound to rather than an earlier one.
        imageView.setTag(contactEntity);
        imageView.setOnClickListener(view -> {
            CardEntity entity = (CardEntity) view.getTag();
            DetailPersonActivity.gotoDetailPersonActivity(mContext, entity);
        });
        SexAgeLabel sexAgeLabel = (SexAgeLabel) holder.getView(R.id.random_sexage);
        sexAgeLabel.setSexFlag(contactEntity.gender);
        sexAgeLabel.setAge(contactEntity.age);

        // The thumbnail is used whenever it has text; otherwise the full avatar path is loaded as
        // it is, even when that is empty or null.
        String path = contactEntity.avatar;

        if (!TextUtils.isEmpty(contactEntity.thumb)) {
            path = contactEntity.thumb;
        }

        ImageUtils.loadRoundImage(mContext, imageView, ScreenUtils.dp2px(mContext, 4.0F), path);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_random_member;
    }

}
