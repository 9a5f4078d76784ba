/*
 * Renders a list of people who viewed the user, one row per CardEntity, showing name, address,
 * thumbnail, sex/age label and a "new" marker. The chat button opens a one-to-one chat built from
 * the row's card. Tapping the row clears the card's isnew flag, tells the listener once, opens the
 * detail page and redraws. The isnew field on the shared CardEntity is what links the click
 * handler to the next bind, which then hides the new label.
 */
package com.ixmevex.hoochat.page.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.baseui.widget.SexAgeLabel;
import com.ixmevex.hoochat.common.CommonManager;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.voip.api.Conversation;

import java.util.List;

public class WhoViewedMeAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {
    /**
     * Optional callback fired when an entry still marked new is opened; it may be null, and every
     * use checks for that first.
     */
    CommonManager.notifyViewNewLookListener notifyViewNewLookListener;

    public void setNotifyViewNewLookListener(CommonManager.notifyViewNewLookListener listener) {
        notifyViewNewLookListener = listener;
    }

    public WhoViewedMeAdapter(Context context, List<CardEntity> datas) {
        super(context, datas);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View view, int viewType) {
        return new RecyclerViewHolder(context, view);
    }

    @Override
    public void bindData(RecyclerViewHolder recyclerViewHolder, int position, final CardEntity entity) {
        recyclerViewHolder.getTextView(R.id.tv_view_name).setText(entity.name);
        TextView city_location = recyclerViewHolder.getTextView(R.id.city_location);
        View chat_view_btn = recyclerViewHolder.getView(R.id.chat_view_btn);
        // The card is stored as the view tag so the click handler reads it back from the clicked
        // view; each bind refreshes the tag on recycled rows.
        chat_view_btn.setTag(entity);
        chat_view_btn.setOnClickListener(v -> {
            CardEntity entity1 = (CardEntity) v.getTag();
            Conversation conversation = CardEntity.ConvertCardToConversation(entity1);
            SingleChatImActivity.launchToSingleChatIm(mContext, conversation);

        });
        // A null or empty address is written back into the entity as "", so the text view and any
        // later reader see an empty string rather than null.
        if (TextUtils.isEmpty(entity.address)) {
            entity.address = "";
        }
        city_location.setText(entity.address);
        ImageView view_photo = recyclerViewHolder.getImageView(R.id.view_Photo);
        View view_item = recyclerViewHolder.getView(R.id.view_item);
        view_item.setTag(entity);
        view_item.setOnClickListener(v -> {
            CardEntity entity1 = (CardEntity) v.getTag();
            // The listener fires only while the card is still new; because isnew is set to 0 right
            // after, a second tap on the same row does not fire it again.
            if (entity.isnew != 0 && notifyViewNewLookListener != null) {
                notifyViewNewLookListener.viewed();
            }
            entity1.isnew = 0;
            DetailPersonActivity.gotoDetailPersonActivity(mContext, entity1);
            // A full rebind is what hides the new label for the row just opened.
            notifyDataSetChanged();
        });

        // The thumb URL wins over avatar when it is non-empty; with avatar "a" and thumb "", "a"
        // is loaded.
        String thumbUrl = entity.avatar;
        if (!TextUtils.isEmpty(entity.thumb)) {
            thumbUrl = entity.thumb;
        }
        ImageUtils.loadThumbnail(mContext, view_photo, thumbUrl, -1, entity.name);
        SexAgeLabel view_sexage = (SexAgeLabel) recyclerViewHolder.getView(R.id.view_sexage);
        view_sexage.setSexFlag(entity.gender);
        view_sexage.setAge(entity.age);
        // Both branches set visibility because recycled rows keep whatever the previous card left.
        if (entity.isnew != 0) {
            recyclerViewHolder.getView(R.id.new_label).setVisibility(View.VISIBLE);
        } else {
            recyclerViewHolder.getView(R.id.new_label).setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemLayoutId(int viewType) {
        // Every row uses the same layout whatever the view type.
        return R.layout.item_who_view_me;
    }

}
