/*
 * Wires all click listeners once, when the holder is created. The listeners read the moment field
 * when clicked, and bindMoment swaps that field each time the holder is recycled, so a click
 * reports whichever moment is bound at that time. Bound views are reset on each bind, so a
 * recycled holder shows nothing of the previous moment.
 */
package com.ixmevex.hoochat.page.moment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.entity.Moment;
import com.ixmevex.hoochat.utils.BasisTimesUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.ScreenUtils;

/**
 * View holder for a moment without images. The clickable children carry the String tags
 * "like", "like_num", "like_heads", "comment" and "more_menu" (set in the item layout), and every
 * click on them is reported through onClickMoment with the moment bound at click time.
 */
public class MomentViewHolder extends RecyclerViewHolder {
    private Context context;
    /**
     * Null until the first bindMoment; a click before that passes null to the listener.
     */
    private Moment moment;

    public MomentViewHolder(Context context, LayoutInflater inflater, int viewType, View itemView, OnMomentItemClickListener clickListener) {
        super(context, itemView);
        this.context = context;
        // The lambda reads the field at click time rather than capturing a moment, which keeps it
        // correct after recycling.
        View.OnClickListener momentClick = v -> {
            if (clickListener != null) {
                clickListener.onClickMoment(v, moment);
            }
        };
        // These five views share one callback; the listener tells them apart by the view it
        // receives.
        int[] taggedIds = {R.id.pb_moment_like, R.id.pb_moment_like_num, R.id.pb_moment_like_heads,
                R.id.pb_moment_comment, R.id.moment_menu_more};
        for (int id : taggedIds) {
            getView(id).setOnClickListener(momentClick);
        }
        getView(R.id.pb_moment_avatar).setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClickUserHead(v, moment);
            }
        });
        // Returning true marks the long press as handled, so no ordinary click follows it on the
        // item.
        itemView.setOnLongClickListener(v -> {
            if (clickListener != null) {
                clickListener.onMomentLongClick(v, moment);
            }
            return true;
        });
    }

    public Moment getMoment() {
        return moment;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Shows the moment's author, time, text, labels, likes and comment count. The image list is
     * only shown by ImageMomentiewHolder.
     */
    public void bindMoment(Moment moment) {
        this.moment = moment;
        // The thumbnail is used when present; an empty or null thumb falls back to the avatar.
        String thumbnail = TextUtils.isEmpty(moment.thumb) ? moment.avatar : moment.thumb;
        ImageUtils.loadThumbnail(context, getImageView(R.id.pb_moment_avatar), thumbnail, -1, moment.getUserName());
        getTextView(R.id.pb_moment_name).setText(moment.getUserName());
        getTextView(R.id.pb_moment_time).setText(BasisTimesUtils.getTimeStateNew(moment.createTime + ""));
        TextView content = getTextView(R.id.moment_content);
        content.setText(moment.content);
        // Empty or null content hides the text view, so no blank line is left.
        content.setVisibility(TextUtils.isEmpty(moment.content) ? View.GONE : View.VISIBLE);
        TextView labels = getTextView(R.id.pb_moment_labels);
        // Commas in title become hashtag separators: "travel,food" shows as "#travel  #food".
        labels.setText(TextUtils.isEmpty(moment.title) ? "" : "#" + moment.title.replace(",", "  #"));
        labels.setVisibility(TextUtils.isEmpty(moment.title) ? View.GONE : View.VISIBLE);
        boolean hasImages = moment.imgs != null && !moment.imgs.isEmpty();
        // This only sets visibility; the image holder fills the list.
        getView(R.id.moment_img_list).setVisibility(hasImages ? View.VISIBLE : View.GONE);

        TextView like = getTextView(R.id.pb_moment_like);
        // Only isLiked == 1 counts as liked; any other value shows the plain like label and gray
        // color.
        like.setText(moment.isLiked == 1 ? R.string.pb_liked : R.string.pb_like);
        like.setTextColor(context.getResources().getColor(moment.isLiked == 1 ? R.color.color_primary : R.color.pb_text_gray));
        getTextView(R.id.pb_moment_like_num).setText(context.getString(R.string.pb_like_num, moment.getLikeCount()));
        LinearLayout likeHeads = (LinearLayout) getView(R.id.pb_moment_like_heads);
        // Cleared first, because a recycled holder still holds the previous moment's head views.
        likeHeads.removeAllViews();
        if (moment.likeHeads != null) {
            // Each liker head is a 24dp square with a 4dp gap to its right.
            int size = ScreenUtils.dp2px(context, 24);
            for (String head : moment.likeHeads) {
                ImageView headView = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.rightMargin = ScreenUtils.dp2px(context, 4);
                likeHeads.addView(headView, params);
                ImageUtils.loadThumbnail(context, headView, head, -1, "");
            }
        }
        getTextView(R.id.pb_moment_comment).setText(context.getString(R.string.pb_comment_num, moment.getCommentCount()));
    }

    public interface OnMomentItemClickListener {
        void onClickMoment(View view, Moment moment);

        void onClickUserHead(View view, Moment moment);

        void onMomentLongClick(View view, Moment moment);
    }
}
