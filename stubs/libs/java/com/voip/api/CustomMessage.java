// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: a message whose content is
// its JSON body ({"messageType": ..., ...}).
package com.voip.api;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessage extends Message {

    protected JSONObject info = new JSONObject();

    public void setBody(String body) {
        try {
            info = new JSONObject(body);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject getInfo() {
        return info;
    }

    /** 1 text, 3 image, 7 voice; 0 for anything that is not sent as a chat message. */
    public int getCustomMsgType() {
        return 0;
    }

    static String toJson(JSONObject json, String type, Message.Options options) {
        try {
            json.put("messageType", type);
            if (options != null && options.cmd != null) {
                json.put("cmd", options.cmd);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    static JSONObject object(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
