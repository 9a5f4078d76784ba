// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: an image message.
package com.voip.api;

public class ImageMessage extends FileMessage {

    static final String TYPE = "ImageMessage";

    public static String getImageInfoJson(String mediaUrl, String remoteName, String localPath, int width, int height,
                                          String thumbPath, Message.Options options) {
        return toJson(object("mediaUrl", mediaUrl, "name", remoteName, "localPath", localPath, "width", width,
                "height", height, "thumbPath", thumbPath), TYPE, options);
    }

    public String getThumbPath() {
        return info.optString("thumbPath");
    }

    @Override
    public int getCustomMsgType() {
        return 3;
    }
}
