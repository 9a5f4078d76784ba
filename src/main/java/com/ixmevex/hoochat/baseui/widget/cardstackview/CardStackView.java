package com.ixmevex.hoochat.baseui.widget.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView showing its items as a stack of cards laid out by CardStackLayoutManager, which
 * also handles the drags. A data set change starts the stack again at the first card.
 */
public class CardStackView extends RecyclerView {

    private View emptyView;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (getLayoutManager() instanceof CardStackLayoutManager) {
                ((CardStackLayoutManager) getLayoutManager()).setTopPosition(0);
            }
            updateEmptyView();
        }
    };

    public CardStackView(Context context) {
        super(context);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
    }

    /**
     * The empty view shows while no card is left to show, and hides when new cards arrive.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null || getAdapter() == null || !(getLayoutManager() instanceof CardStackLayoutManager)) {
            return;
        }
        boolean empty = ((CardStackLayoutManager) getLayoutManager()).getTopPosition() >= getAdapter().getItemCount();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return getLayoutManager() instanceof CardStackLayoutManager
                && ((CardStackLayoutManager) getLayoutManager()).onTouch(e, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return getLayoutManager() instanceof CardStackLayoutManager
                && ((CardStackLayoutManager) getLayoutManager()).onTouch(e, false);
    }
}
