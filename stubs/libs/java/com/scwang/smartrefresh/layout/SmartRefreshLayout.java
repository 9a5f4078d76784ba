// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh.layout), which no reachable registry serves.
// Pull-to-refresh is androidx SwipeRefreshLayout's; load-more fires when its content child (a RecyclerView or a
// NestedScrollView) is scrolled down to its end.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {

    private OnLoadMoreListener onLoadMoreListener;
    private boolean enableLoadMore = true;
    private boolean loading;
    private boolean noMoreData;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RecyclerView) {
                ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        contentScrolled(recyclerView, dy);
                    }
                });
            } else if (child instanceof NestedScrollView) {
                ((NestedScrollView) child).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                        (v, scrollX, scrollY, oldScrollX, oldScrollY) -> contentScrolled(v, scrollY - oldScrollY));
            }
        }
    }

    private void contentScrolled(View content, int dy) {
        if (dy > 0 && !content.canScrollVertically(1) && enableLoadMore && !loading && !noMoreData
                && !isRefreshing() && onLoadMoreListener != null) {
            loading = true;
            onLoadMoreListener.onLoadMore(this);
        }
    }

    // The listener's full name: inside this class, OnRefreshListener is SwipeRefreshLayout's.
    public void setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        super.setOnRefreshListener(() -> listener.onRefresh(this));
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void finishRefresh() {
        finishRefresh(true);
    }

    /**
     * The success flag is ignored in this stub. SmartRefreshLayout itself passes it to the header
     * so a refresh can finish as failed.
     */
    public void finishRefresh(boolean success) {
        setRefreshing(false);
    }

    @Override
    public void finishRefresh(int delayMs) {
        postDelayed(() -> setRefreshing(false), delayMs);
    }

    /**
     * success is ignored in this stub. SmartRefreshLayout passes it to the footer to show a
     * finished or failed load.
     */
    public void finishLoadMore(boolean success) {
        loading = false;
    }

    public void finishLoadMoreWithNoMoreData() {
        loading = false;
        noMoreData = true;
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    public void setEnableRefresh(boolean enable) {
        setEnabled(enable);
    }

    public void setEnableLoadMore(boolean enable) {
        enableLoadMore = enable;
    }
}
