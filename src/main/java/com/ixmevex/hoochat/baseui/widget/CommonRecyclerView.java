/*
 * Keeps an optional empty view's visibility in step with the adapter's item count. setAdapter
 * moves a private observer from the old adapter to the new one, and full changes, insertions and
 * removals all check the count again. Subclasses can change what counts as empty through isEmpty,
 * or react to full changes through onItemsChanged.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view while its adapter holds no item.
 */
public class CommonRecyclerView extends RecyclerView {

    private View emptyView;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            onItemsChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public CommonRecyclerView(Context context) {
        super(context);
    }

    public CommonRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is released first, so its later changes no longer toggle this view's
        // empty view.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        // Checked at once, because a new adapter may start out empty before any notify has run.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /** Called when the adapter's whole data set changed. */
    protected void onItemsChanged() {
        updateEmptyView();
    }

    /** Whether the empty view shows: while the adapter holds no item. */
    protected boolean isEmpty() {
        // Only called after updateEmptyView has checked that an adapter is set.
        return getAdapter().getItemCount() == 0;
    }

    private void updateEmptyView() {
        // Without both an empty view and an adapter nothing changes, so an empty view set before
        // the adapter waits until setAdapter runs.
        if (emptyView != null && getAdapter() != null) {
            emptyView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
