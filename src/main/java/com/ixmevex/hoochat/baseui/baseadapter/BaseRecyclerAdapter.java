package com.ixmevex.hoochat.baseui.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list that it keeps as given (the caller's changes show after a
 * notify). Rows are inflated from getItemLayoutId and bound through bindData.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected List<T> mData;
    private OnItemClickListener mClickListener;
    private OnItemDeleteListener mDeleteListener;

    public BaseRecyclerAdapter(Context context, List<T> datas) {
        mContext = context;
        mData = datas == null ? new ArrayList<>() : datas;
    }

    public abstract VH onCreateItemViewHolder(Context context, View itemView, int viewType);

    public abstract void bindData(VH holder, int position, T item);

    public abstract int getItemLayoutId(int viewType);

    /**
     * parent may be null: the row is then made outside any RecyclerView.
     */
    @NonNull
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(getItemLayoutId(viewType), parent, false);
        return onCreateItemViewHolder(mContext, itemView, viewType);
    }

    /**
     * A click listener, when set, is installed before bindData, so a row's own listener wins.
     */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (mClickListener != null) {
            holder.itemView.setOnClickListener(v -> mClickListener.onItemClick(v, holder.getAdapterPosition()));
        }
        bindData(holder, position, mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public List<T> getDatas() {
        return mData;
    }

    public List<T> getData() {
        return mData;
    }

    public void setDatas(List<T> datas) {
        mData = datas == null ? new ArrayList<>() : datas;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setDeletedItemListener(OnItemDeleteListener listener) {
        mDeleteListener = listener;
    }

    public void add(int position, T item) {
        mData.add(position, item);
        notifyItemInserted(position);
    }

    public void set(int position, T item) {
        mData.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Removes the row at position and tells the delete listener.
     */
    public void delete(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        if (mDeleteListener != null) {
            mDeleteListener.onItemDeleted(null, position);
        }
    }

    /**
     * Removes item wherever it is; nothing happens when it is not in the list.
     */
    public void delete(T item) {
        int position = mData.indexOf(item);
        if (position >= 0) {
            mData.remove(position);
            notifyItemRemoved(position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int position);
    }

    public interface OnItemDeleteListener {
        void onItemDeleted(View view, int position);
    }
}
