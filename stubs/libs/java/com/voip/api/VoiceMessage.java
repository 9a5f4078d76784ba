// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: a voice message.
package com.voip.api;

public class VoiceMessage extends FileMessage {

    static final String TYPE = "VoiceMessage";

    public static String getVoiceInfoJson(String localPath, int durationSec, String fileName, Message.Options options) {
        return toJson(object("localPath", localPath, "duration", durationSec, "name", fileName), TYPE, options);
    }

    public int getDuration() {
        return info.optInt("duration");
    }

    @Override
    public int getCustomMsgType() {
        return 7;
    }
}
