/*
 * Binds a list of profile cards that may hold one VIP banner entry, recognised by userId "-1".
 * getItemViewType picks banner or card, getItemLayoutId maps that type to a layout, and bindData
 * fills the matching views. The mode set through setItemHeightStyle fixes card height and image
 * choice, loadImg decides whether images load at all, and checkVip puts the detail page behind a
 * VIP check. Card buttons start a chat, send a like through ApiManager and toast its result, or
 * open the detail page.
 */
package com.ixmevex.hoochat.page.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.baseui.widget.SexAgeLabel;
import com.ixmevex.hoochat.common.CommonManager;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.utils.CommonUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.ScreenUtils;
import com.voip.api.Conversation;

import java.util.List;

public class CardsStackAdapter extends BaseRecyclerAdapter<CardEntity, RecyclerViewHolder> {
    /**
     * When false, bindData skips loading the avatar, so a recycled card keeps its old image.
     */
    public boolean loadImg = true;
    /**
     * View type codes returned by getItemViewType and read back in bindData and getItemLayoutId.
     */
    public static final int CARD_ITEM = 1;
    public static final int VIP_BANNER_ITEM = 2;
    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;
    /**
     * Null until setItemHeightStyle is called; null and Normal both take the 145dp branch in
     * bindData.
     */
    ViewMode viewMode;
    /**
     * When true, tapping the avatar opens the detail page only if isVip(true) returns true, and
     * clears the new marker.
     */
    protected boolean checkVip;

    public void setNotifyViewNewLookListener(CommonManager.notifyViewNewLookListener listener) {
        notifyViewNewLookListener = listener;
    }

    public void setItemHeightStyle(ViewMode viewMode1) {
        viewMode = viewMode1;
    }

    public enum ViewMode {
        Recommend,
        Popular,
        Normal,
    }


    public CardsStackAdapter(Context context, List<CardEntity> datas) {
        super(context, datas);
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View view, int viewtype) {
        return new RecyclerViewHolder(context, view);
    }


    @Override
    public int getItemViewType(int position) {
        // Position must lie within mData; the banner is an ordinary list entry, so it counts
        // toward positions.
        CardEntity date = mData.get(position);
        // an entry with userId "-1" stands for the VIP banner
        if ("-1".equals(date.userId)) {
            return VIP_BANNER_ITEM;
        } else {
            return CARD_ITEM;
        }
    }

    @Override
    public void bindData(RecyclerViewHolder contactsViewHolder, int i, final CardEntity entity) {
        // The holder's type comes from getItemViewType, so banner and card holders are told apart
        // without reading the entity.
        if (VIP_BANNER_ITEM == contactsViewHolder.getItemViewType()) {
            View learn_more = contactsViewHolder.getView(R.id.learn_more);
            // The result of isVip is ignored here; only the call itself matters.
            learn_more.setOnClickListener(v -> {
                ((BaseActivity) mContext).isVip(true);
            });
        } else {

            boolean smallIv = false;
            //设置高度
            View card_container = contactsViewHolder.getView(R.id.card_container);
            // Heights by mode: Recommend 260dp, Popular 300dp with rl_video made invisible (its
            // space kept) and ll removed, otherwise 145dp with the smaller thumbnail.
            if (viewMode == ViewMode.Recommend) {
                card_container.getLayoutParams().height = ScreenUtils.dp2px(mContext, 260);
            } else if (viewMode == ViewMode.Popular) {
                card_container.getLayoutParams().height = ScreenUtils.dp2px(mContext, 300);
                contactsViewHolder.getView(R.id.rl_video).setVisibility(View.INVISIBLE);
                contactsViewHolder.getView(R.id.ll).setVisibility(View.GONE);
            } else {
                card_container.getLayoutParams().height = ScreenUtils.dp2px(mContext, 145);
                smallIv = true;

            }
            // Changing the height field alone does not request a new layout; passing the params
            // back through setLayoutParams does.
            if (card_container.getLayoutParams().height != 0) {
                card_container.setLayoutParams(card_container.getLayoutParams());
            }
            View tv_like = contactsViewHolder.getView(R.id.tv_like);
            View tv_chat = contactsViewHolder.getView(R.id.tv_chat);
            tv_chat.setTag(entity);
            tv_chat.setOnClickListener(v -> {
                CardEntity entity1 = (CardEntity) v.getTag();
                Conversation conversation = CardEntity.ConvertCardToConversation(entity1);
                SingleChatImActivity.launchToSingleChatIm(mContext, conversation);
            });
            tv_like.setTag(entity);
            tv_like.setOnClickListener(v -> {
                CardEntity card = (CardEntity) v.getTag();
                //喜欢
                BaseActivity baseActivity = ((BaseActivity) mContext);
                // On success the toast names the liked card; on failure it shows the server's
                // message.
                ApiManager.getInstance().likeSomeOne(baseActivity, card.userId, responseData -> {
                    if (responseData.success) {
                        baseActivity.showToast("You liked " + card.name + " successfully");
                    } else {
                        baseActivity.showToast(responseData.msg);
                    }
                });
            });

            TextView iv = contactsViewHolder.getTextView(R.id.iv2);
            TextView card_name = contactsViewHolder.getTextView(R.id.card_name);
            card_name.setText(entity.name);
            ImageView card_head = contactsViewHolder.getImageView(R.id.card_head);
            card_head.setTag(entity);
            card_head.setOnClickListener(v -> {
                if (checkVip) {
                    if (((BaseActivity) mContext).isVip(true)) {
                        CardEntity entity1 = (CardEntity) v.getTag();
                        // Same first-open rule as in the viewers list: the listener fires only
                        // while isnew is non-zero, then the flag is cleared and a full rebind
                        // hides the new label.
                        if (entity.isnew != 0 && notifyViewNewLookListener != null) {
                            notifyViewNewLookListener.viewed();
                        }
                        entity1.isnew = 0;
                        DetailPersonActivity.gotoDetailPersonActivity(mContext, entity1);
                        notifyDataSetChanged();
                    }
                } else {
                    // Without checkVip the detail page opens directly and isnew is left as it is.
                    CardEntity entity1 = (CardEntity) v.getTag();
                    DetailPersonActivity.gotoDetailPersonActivity(mContext, entity1);
                }
            });
            iv.setText(entity.pics);

            if (loadImg) {
                String thumbUrl = entity.avatar;
                // The thumb is used only in the small 145dp mode; Recommend and Popular cards load
                // the full avatar even when thumb is set.
                if (smallIv && !TextUtils.isEmpty(entity.thumb)) {
                    thumbUrl = entity.thumb;
                }
                // Corners are rounded with a 4dp radius.
                ImageUtils.loadRoundImage(mContext, card_head, ScreenUtils.dp2px(mContext, 4), thumbUrl);
            }

            SexAgeLabel card_sexage = (SexAgeLabel) contactsViewHolder.getView(R.id.card_sexage);
            card_sexage.setSexFlag(entity.gender);
            card_sexage.setAge(entity.age);
            ImageView vip_label = contactsViewHolder.getImageView(R.id.vip_label);
            ImageView iv_online = contactsViewHolder.getImageView(R.id.iv_online);
            // The online dot shows only when activetime is non-empty and
            // CommonUtils.getOnlineStatus returns non-empty text for it; every other case hides
            // it.
            if (!TextUtils.isEmpty(entity.activetime)) {
                if (!TextUtils.isEmpty(CommonUtils.getOnlineStatus(entity.activetime))) {
                    iv_online.setVisibility(View.VISIBLE);
                } else {
                    iv_online.setVisibility(View.GONE);
                }
            } else {
                iv_online.setVisibility(View.GONE);
            }
            if (entity.isnew != 0) {
                contactsViewHolder.getView(R.id.new_label).setVisibility(View.VISIBLE);
            } else {
                contactsViewHolder.getView(R.id.new_label).setVisibility(View.GONE);
            }
            if (entity.isVip != 0) {
                vip_label.setVisibility(View.VISIBLE);
            } else {
                vip_label.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public int getItemLayoutId(int viewType) {
        // Any view type other than CARD_ITEM, the banner type included, gets the banner layout.
        if (viewType == CARD_ITEM) {
            return R.layout.recommend_card_item;
        }
        return R.layout.recommend_vip_banner_item;
    }

}
