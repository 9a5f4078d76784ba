/*
 * Feeds a RecyclerView with a moment's comments and keeps one header row in front that shows the
 * moment itself. The header is a placeholder Comment with an empty id. getItemViewType reports
 * such an entry as HEAD_ITEM, getItemLayoutId picks the layout from that type, and bindData fills
 * either the header from the stored moment or a comment row. Code that replaces the list contents
 * must call notifyDataChanged so the placeholder returns to index 0, and setMoment goes through it
 * too. Positions given to add and delete count comments only.
 */
package com.ixmevex.hoochat.page.moment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.Comment;
import com.ixmevex.hoochat.entity.Moment;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.utils.BasisTimesUtils;
import com.ixmevex.hoochat.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentItemAdapter extends BaseRecyclerAdapter<Comment, RecyclerViewHolder> {
    /**
     * View-type codes from getItemViewType, compared in bindData and getItemLayoutId.
     */
    public static final int COMMON_ITEM = 2;
    public static final int HEAD_ITEM = 1;

    public CommentItemAdapter(Context context, List<Comment> datas) {
        super(context, datas);
        // Seeds the passed list itself with the header placeholder; the activity passes an empty
        // list, so it sits at index 0.
        datas.add(new Comment());
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context mContext, View convertView, int viewType) {
        return new RecyclerViewHolder(mContext, convertView);
    }

    @Override
    public int getItemCount() {
        // Includes the header placeholder, so an empty comment list still yields one row.
        return getDatas().size();
    }

    // Position 0 is the moment header, so comment positions are shifted by one
    @Override
    public void delete(int position) {
        super.delete(position + 1);
    }

    @Override
    public void add(int position, Comment entity) {
        // add(0, c) stores c at index 1, just below the header, so the newest comment shows first.
        super.add(position + 1, entity);
    }

    public void notifyDataChanged() {

        // Restores the placeholder when the list was cleared or a reload put a real comment first;
        // after clear() and addAll of three comments, the list becomes header plus three.
        if ((getDatas().isEmpty()) || (getItemViewType(0) != HEAD_ITEM)) {
            getDatas().add(0, new Comment());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry whose id is null or empty counts as the header; locally posted comments get a
        // UUID id, so they render as rows.
        if (TextUtils.isEmpty(getDatas().get(position).id)) {
            return HEAD_ITEM;
        } else {
            return COMMON_ITEM;
        }
    }


    /**
     * Borrows MomentItemAdapter to draw the moment: it builds a one-item adapter, creates its
     * holder by hand, hides the comment area and more-menu, makes that view the container's only
     * child and binds it. This runs on every header bind, so the view is rebuilt each time.
     */
    private void bindMomentDetail(ViewGroup parent) {
        if (moment == null) {
            return;
        }
        parent.setVisibility(View.VISIBLE);
        List<Moment> moments = new ArrayList<>();
        // The parsed moment replaces the stored field and is what the inner adapter shows.
        moment = Moment.parse(moment);
        moments.add(moment);
        MomentItemAdapter mAdapter = new MomentItemAdapter(mContext, moments);
        mAdapter.setOnMomentItemClickListener(new MomentViewHolder.OnMomentItemClickListener() {

            @Override
            public void onClickMoment(View v, Moment moment) {
                String tag = (String) v.getTag();
                Bundle bundle = new Bundle();
                // Tapping the moment opens its like list, keyed by the moment id under DATA_KEY.
                bundle.putString(Constants.DATA_KEY, moment.getId());
                ((BaseActivity) mContext).lunchActivity(MomentLikeListActivity.class, bundle);
            }

            @Override
            public void onClickUserHead(View v, Moment moment) {
                CardEntity mCardEntity = CardEntity.ConverMomentToCard(moment);
                DetailPersonActivity.gotoDetailPersonActivity(mContext, mCardEntity);
            }

            @Override
            public void onMomentLongClick(View v, Moment moment) {

            }
        });
        // No parent is given because the view is attached to the header container by hand below.
        RecyclerViewHolder hold = mAdapter.onCreateViewHolder(null, mAdapter.getItemViewType(0));
        View itemView = hold.itemView;
        itemView.findViewById(R.id.rl_comment).setVisibility(View.GONE);
        itemView.findViewById(R.id.moment_menu_more).setVisibility(View.GONE);
        parent.removeAllViews();
        parent.addView(itemView);
        // The inner adapter holds only this moment, hence position 0.
        mAdapter.onBindViewHolder(hold, 0);
    }

    private Moment moment;

    /**
     * Going through notifyDataChanged ensures a header row exists and rebinds it; a null moment
     * leaves the header content hidden.
     */
    public void setMoment(Moment moment) {
        this.moment = moment;
        notifyDataChanged();
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, Comment item) {

        int viewType = getItemViewType(position);
        if (viewType == HEAD_ITEM) {

            if (moment != null) {
                holder.getView(R.id.comment_header).setVisibility(View.VISIBLE);
                bindMomentDetail((ViewGroup) holder.getView(R.id.comment_header));

            } else {
                holder.getView(R.id.comment_header).setVisibility(View.GONE);
            }
            return;
        }

        ImageView imageViewHead = holder.getImageView(R.id.comment_photo);
        // The bound Comment rides on the avatar's tag, so a click converts the comment of the
        // current bind even after the holder is reused.
        imageViewHead.setTag(item);
        imageViewHead.setOnClickListener(v -> {
                    Comment comment = (Comment) v.getTag();
                    CardEntity mCardEntity = CardEntity.ConverCommentToCard(comment);
                    DetailPersonActivity.gotoDetailPersonActivity(mContext, mCardEntity);
                }
        );
        TextView comment_username = holder.getTextView(R.id.comment_username);

        TextView comment_content = holder.getTextView(R.id.comment_content);
        TextView comment_time = holder.getTextView(R.id.comment_time);

        comment_username.setText(item.name);
        comment_content.setText(item.content);

        // createTime is handed to the formatter as its decimal string.
        comment_time.setText(BasisTimesUtils.getTimeStateNew(item.createTime + ""));
        String head = item.avatar;
        // Falls back to the avatar URL when no thumbnail is set.
        String thumbnail = TextUtils.isEmpty(item.thumb) ? head : item.thumb;

        ImageUtils.loadThumbnail(mContext, imageViewHead, thumbnail, -1, item.name);

    }

    @Override
    public int getItemLayoutId(int viewType) {
        // The header layout holds the comment_header container that bindMomentDetail fills.
        if (viewType == HEAD_ITEM) {
            return R.layout.comment_header;
        }
        return R.layout.item_comment;

    }

}
