/*
 * Carries the text that one wheel row shows, fixed when the item is built.
 */
package com.ixmevex.hoochat.baseui.widget.wheel.base;

/**
 * One row of a wheel.
 */
public class WheelItem {

    private final String showText;

    public WheelItem(String showText) {
        this.showText = showText;
    }

    public String getShowText() {
        return showText;
    }
}
