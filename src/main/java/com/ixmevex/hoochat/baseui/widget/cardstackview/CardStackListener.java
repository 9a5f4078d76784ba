package com.ixmevex.hoochat.baseui.widget.cardstackview;

import android.view.View;

/**
 * Events of the top card. A swipe reports onCardSwiped, then onCardDisappeared for the card that
 * left, then onCardAppeared for the new top card once it is laid out.
 */
public interface CardStackListener {
    void onCardDragging(Direction direction, float ratio);

    void onCardSwiped(Direction direction);

    void onCardRewound();

    void onCardCanceled();

    void onCardAppeared(View view, int position);

    void onCardDisappeared(View view, int position);
}
