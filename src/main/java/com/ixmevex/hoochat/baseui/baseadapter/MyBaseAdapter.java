/*
 * Backs a ListView with a list: getView inflates a row only when the ListView offers no recycled
 * view, stores a MyHolder on it as its tag, and hands the holder and the item at that position to
 * setHolder. Recycled rows keep their holder, so setHolder must set every view it touches.
 */
package com.ixmevex.hoochat.baseui.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A ListView adapter: every row is inflated from listItemResId and filled through setHolder.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected int listItemResId;
    protected List<T> mList;

    public MyBaseAdapter(Context context, int listItemResId, List<T> list) {
        this.mContext = context;
        this.listItemResId = listItemResId;
        this.mList = list;
    }

    public abstract void setHolder(MyHolder holder, T entity);

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed ahead of
        // a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(listItemResId, parent, false);
            holder = new MyHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder set above, because only this method creates rows.
            holder = (MyHolder) convertView.getTag();
        }
        setHolder(holder, getItem(position));
        return convertView;
    }

    /**
     * Holds one row's view.
     */
    public static class MyHolder {
        public final View convertView;

        public MyHolder(View convertView) {
            this.convertView = convertView;
        }
    }
}
