// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: a text message.
package com.voip.api;

public class TextMessage extends CustomMessage {

    static final String TYPE = "TextMessage";

    public static String getTextJson(String content, Message.Options options) {
        return toJson(object("text", content), TYPE, options);
    }

    public String getText() {
        return info.optString("text");
    }

    @Override
    public int getCustomMsgType() {
        return 1;
    }
}
