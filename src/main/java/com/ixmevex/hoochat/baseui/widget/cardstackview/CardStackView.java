package com.ixmevex.hoochat.baseui.widget.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixmevex.hoochat.baseui.widget.CommonRecyclerView;

/**
 * RecyclerView showing its items as a stack of cards laid out by CardStackLayoutManager, which
 * also handles the drags. A data set change starts the stack again at the first card.
 */
public class CardStackView extends CommonRecyclerView {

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
    protected void onItemsChanged() {
        if (getLayoutManager() instanceof CardStackLayoutManager) {
            ((CardStackLayoutManager) getLayoutManager()).setTopPosition(0);
        }
        super.onItemsChanged();
    }

    /**
     * The empty view shows while no card is left to show, and hides when new cards arrive.
     */
    @Override
    protected boolean isEmpty() {
        return getLayoutManager() instanceof CardStackLayoutManager
                && ((CardStackLayoutManager) getLayoutManager()).getTopPosition() >= getAdapter().getItemCount();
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
