package com.ixmevex.hoochat.common;

/**
 * Chat connection flags shared between the connection and its callers.
 */
public class MessageFactory {

    private static volatile boolean cancelPing;

    public static boolean isCancelPing() {
        return cancelPing;
    }

    public static void setCancelPing(boolean cancel) {
        cancelPing = cancel;
    }
}
