package com.ixmevex.hoochat.baseui.widget.cardstackview;

/**
 * How the top card may be swiped. AutomaticAndManual lets the user drag it.
 */
public enum SwipeableMethod {
    AutomaticAndManual
}
