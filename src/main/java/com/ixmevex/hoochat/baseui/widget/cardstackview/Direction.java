package com.ixmevex.hoochat.baseui.widget.cardstackview;

import java.util.Arrays;
import java.util.List;

/**
 * Directions a card can be dragged and swiped to.
 */
public enum Direction {
    Left, Right, Top, Bottom;

    public static final List<Direction> HORIZONTAL = Arrays.asList(Left, Right);
}
