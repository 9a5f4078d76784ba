/*
 * Binds discover cards, one layout per CardEntity, each with name, image, sex/age label and
 * optional location, boost, verification and VIP badges. The chat button opens a one-to-one chat,
 * tapping the image opens the detail page, and the boost button and sale label both go through one
 * popularization check before opening the boost screen. Badge visibility is set in both branches
 * on every bind, because rows are recycled.
 */
package com.ixmevex.hoochat.page.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.baseui.widget.SexAgeLabel;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.ScreenUtils;
import com.voip.api.Conversation;

import java.util.List;

public class DiscoverCardsAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {
    public DiscoverCardsAdapter(Context context, List<CardEntity> datas) {
        super(context, datas);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View view, int viewtype) {
        return new RecyclerViewHolder(context, view);
    }

    @Override
    public void bindData(RecyclerViewHolder contactsViewHolder, int i, final CardEntity entity) {
		View chat_btn = contactsViewHolder.getView(R.id.chat_btn);
		chat_btn.setTag(entity);
		chat_btn.setOnClickListener(v -> {
			CardEntity entity1 = (CardEntity) v.getTag();
			Conversation conversation = CardEntity.ConvertCardToConversation(entity1);
			SingleChatImActivity.launchToSingleChatIm(mContext, conversation);
		});

		View boost_btn = contactsViewHolder.getView(R.id.boost_btn);
		// isPopularized(true, "discover") gates the action; only when it returns true is
		// CommonActivity launched with DATA_KEY set to 10.
		boost_btn.setOnClickListener(v -> {
			BaseActivity baseActivity = (BaseActivity) mContext;
			if (baseActivity.isPopularized(true, "discover")) {
				Bundle bundle = new Bundle();
				bundle.putInt(Constants.DATA_KEY, 10);
				baseActivity.lunchActivity(CommonActivity.class, bundle);
			}
		});
		// The sale label forwards to boost_btn through performClick, so both paths share the same
		// gate and launch.
		contactsViewHolder.getView(R.id.boost_sale_label).setOnClickListener(v->{
			boost_btn.performClick();
		});
		TextView iv = contactsViewHolder.getTextView(R.id.iv2);
		TextView item_name = contactsViewHolder.getTextView(R.id.item_name);
		TextView item_location = contactsViewHolder.getTextView(R.id.item_location);
		item_name.setText(entity.name);
		ImageView item_image = contactsViewHolder.getImageView(R.id.item_image);
		ImageView verified_img = contactsViewHolder.getImageView(R.id.verified_img);
		// Only an isboostbuy value of exactly 1 shows the show_booost view; 0, 2 or any other
		// value hides it.
		if(entity.isboostbuy==1){
			contactsViewHolder.getView(R.id.show_booost).setVisibility(View.VISIBLE);
		}else{
			contactsViewHolder.getView(R.id.show_booost).setVisibility(View.GONE);
		}
		// Only iscertify equal to 2 shows the verified badge; a card with iscertify 1 has it
		// hidden.
		if(entity.iscertify ==2){
			verified_img.setVisibility(View.VISIBLE);
		}else{
			verified_img.setVisibility(View.GONE);
		}

		// An empty or null address hides the location view instead of showing blank text.
		if(!TextUtils.isEmpty(entity.address)){
			item_location.setVisibility(View.VISIBLE);
			item_location.setText(entity.address);
		}else{
			item_location.setVisibility(View.GONE);
		}
		item_image.setTag(entity);
		item_image.setOnClickListener(v -> {
			CardEntity entity1 = (CardEntity) v.getTag();
			DetailPersonActivity.gotoDetailPersonActivity(mContext, entity1);
		});
		iv.setText(entity.pics);

		// Unlike the other card adapters, this one always loads avatar and never the thumb, with
		// 4dp rounded corners.
		String avatarUrl = entity.avatar;
		ImageUtils.loadRoundImage(mContext, item_image, ScreenUtils.dp2px(mContext, 4), avatarUrl);

		SexAgeLabel card_sexage = (SexAgeLabel) contactsViewHolder.getView(R.id.card_sexage);
		card_sexage.setSexFlag(entity.gender);
		card_sexage.setAge(entity.age);
		ImageView vip_label = contactsViewHolder.getImageView(R.id.vip_label);

		// Any non-zero isVip shows the VIP label.
		if (entity.isVip != 0) {
			vip_label.setVisibility(View.VISIBLE);
		} else {
			vip_label.setVisibility(View.GONE);
		}

    }


    @Override
    public int getItemLayoutId(int viewType) {
        // The view type is ignored; every card uses the same layout.
        return R.layout.item_discover_card;
    }

}
