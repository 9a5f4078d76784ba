// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: a moment notice message.
package com.voip.api;

import org.json.JSONObject;

public class MomentMessage extends CustomMessage {

    static final String TYPE = "MomentMessage";

    /** The moment's fields (cmd, content, type, publishId) as they are, tagged as a moment. */
    public static String getMomentJson(JSONObject extra, Message.Options options) {
        return toJson(extra, TYPE, options);
    }
}
