/*
 * Chooses a view type for each position from whether the moment has images, and creates the
 * matching holder with the click listener the adapter holds at that moment. Binding always fills
 * the shared fields through bindMoment first, then refreshes the image part for image holders.
 */
package com.ixmevex.hoochat.page.moment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.entity.Moment;

import java.util.List;

/**
 * Lists moments. A moment with images gets an ImageMomentiewHolder, any other a plain
 * MomentViewHolder; both share one item layout.
 */
public class MomentItemAdapter extends BaseRecyclerAdapter<Moment, RecyclerViewHolder> {
    /**
     * View type for a moment whose imgs is null or empty.
     */
    public static final int TEXT_ITEM = 1;
    public static final int IMAGE_ITEM = 2;

    private MomentViewHolder.OnMomentItemClickListener onMomentItemClickListener;

    public MomentItemAdapter(Context context, List<Moment> datas) {
        super(context, datas);
    }

    /**
     * Holders read the listener when they are created, so it must be set before the list is laid
     * out.
     */
    public void setOnMomentItemClickListener(MomentViewHolder.OnMomentItemClickListener onMomentItemClickListener) {
        this.onMomentItemClickListener = onMomentItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        List<String> imgs = getDatas().get(position).imgs;
        // For example, imgs = [] gives TEXT_ITEM (1), and imgs with one URL gives IMAGE_ITEM (2).
        return imgs != null && !imgs.isEmpty() ? IMAGE_ITEM : TEXT_ITEM;
    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == IMAGE_ITEM) {
            return new ImageMomentiewHolder(context, inflater, viewType, itemView, onMomentItemClickListener);
        }
        return new MomentViewHolder(context, inflater, viewType, itemView, onMomentItemClickListener);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, int position, Moment item) {
        ((MomentViewHolder) holder).bindMoment(item);
        if (holder instanceof ImageMomentiewHolder) {
            ((ImageMomentiewHolder) holder).refreshImageViewHolder();
        }
    }

    @Override
    public int getItemLayoutId(int viewType) {
        // Both view types use this layout; MomentViewHolder hides its image list when there are no
        // images.
        return R.layout.pb_item_moment;
    }
}
