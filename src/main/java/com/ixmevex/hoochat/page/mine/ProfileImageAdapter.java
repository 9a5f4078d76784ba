/*
 * Binds the grid of profile pictures, where the first cell is the avatar and every later cell is
 * an extra photo. An item whose id is not -1 is drawn with its image. An id of -1 marks an empty
 * cell that shows only its placeholder views. A tap on any cell goes to the add-picture listener
 * given to the constructor, together with the cell's position. A long press goes to the listener
 * set through setItemLongClickListener.
 */
package com.ixmevex.hoochat.page.mine;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;

public class ProfileImageAdapter extends BaseRecyclerAdapter<LocalMedia, RecyclerViewHolder>{
    public static final String TAG = "PictureSelector";

    /**
     * getItemViewType returns this for position 0 only; every other position gets
     * TYPE_MORE_PICTURE.
     */
    public static final int TYPE_PROFILE = 1;
    public static final int TYPE_MORE_PICTURE = 2;

    private BaseRecyclerAdapter.OnItemLongClickListener mItemLongClickListener;

    private BaseRecyclerAdapter.OnItemClickListener mItemClickListener;

    private onAddPicClickListener mOnAddPicClickListener;

    public ProfileImageAdapter(Context context, onAddPicClickListener mOnAddPicClickListener) {
        super(context, new ArrayList<>());
        this.mOnAddPicClickListener = mOnAddPicClickListener;

    }

    @Override
    public RecyclerViewHolder onCreateItemViewHolder(Context mContext, View itemView, int viewType) {
        return new RecyclerViewHolder(mContext, itemView);
    }

    @Override
    public void setOnItemClickListener(BaseRecyclerAdapter.OnItemClickListener listener) {
        mItemClickListener = listener;
    }


    @Override
    public void bindData(RecyclerViewHolder holder, int position, LocalMedia item) {
        TextView n_label = holder.getTextView(R.id.avatar_label);
        ImageView mImgFml = holder.getImageView(R.id.fiv);
        ImageView imageView = holder.getImageView(R.id.avatar_img);
        int viewType = getItemViewType(position);
        if (viewType == TYPE_PROFILE) {
            mImgFml.setVisibility(View.GONE);
            n_label.setVisibility(View.VISIBLE);
        }else {
            // 其他图片
            mImgFml.setVisibility(View.VISIBLE);
            n_label.setVisibility(View.GONE);
        }

        // The position is read at tap time rather than taken from this bind call, so it stays
        // correct if items move without being rebound.
        if (mOnAddPicClickListener != null) {
            holder.itemView.setOnClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                mOnAddPicClickListener.onAddPicClick(adapterPosition);
            });
        }

        // Only a listener set before the cell is bound gets attached to it.
        if (mItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                mItemLongClickListener.onItemLongClick(v, adapterPosition);
                return true;
            });
        }

        // A real image hides the fiv view in both cell types. As a result, an empty avatar cell
        // shows only its label, while an empty photo cell shows only fiv.
        if (-1 != item.getId()) {
            mImgFml.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            ImageUtils.loadImageWithLocalMedia(item, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    public void setItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.mItemLongClickListener = longClickListener;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_upload_profile_image;
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0){
            return TYPE_PROFILE;
        }else{
            return TYPE_MORE_PICTURE;
        }
    }

    /**
     * Receives the adapter position of the tapped cell, which is 0 for the avatar cell.
     */
    public interface onAddPicClickListener {
        void onAddPicClick(int position);
    }

}
