// Stand-in for the RongCloud IM SDK (io.rong.*), which no reachable registry serves: voice content.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class VoiceMessage extends MessageContent {

    private Uri uri;
    private int duration;

    public static VoiceMessage obtain(Uri localUri, int duration) {
        VoiceMessage message = new VoiceMessage();
        message.uri = localUri;
        message.duration = duration;
        return message;
    }

    public Uri getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }
}
