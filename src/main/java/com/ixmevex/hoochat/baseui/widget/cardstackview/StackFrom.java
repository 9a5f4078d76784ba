package com.ixmevex.hoochat.baseui.widget.cardstackview;

/**
 * Where the cards under the top card show. None stacks them in place, only scaled.
 */
public enum StackFrom {
    None
}
