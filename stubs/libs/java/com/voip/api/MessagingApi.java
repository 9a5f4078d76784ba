// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: the app context, the chat
// broadcasts (LocalBroadcastManager) and the parser of the stored message JSON.
package com.voip.api;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingApi {

    public static Context mContext;

    /** Login status changed; EXTRA_STATUS holds 1 connecting, 2 connected, 8 failed. */
    public static final String ACTION_LOGIN_STATUS = "com.voip.api.LOGIN_STATUS";
    /** A message was stored or its status changed; EXTRA_KEY_ID and EXTRA_STATUS. */
    public static final String ACTION_MESSAGE_STATUS_CHANGED = "com.voip.api.MESSAGE_STATUS_CHANGED";
    /** A file message's transfer progressed; EXTRA_KEY_ID and EXTRA_CUR_SIZE. */
    public static final String ACTION_MESSAGE_PROGRESS_CHANGED = "com.voip.api.MESSAGE_PROGRESS_CHANGED";
    /** A conversation's name, portrait or topic changed; EXTRA_ID is its contact id. */
    public static final String ACTION_CONVERSATION_CHANGED = "com.voip.api.CONVERSATION_CHANGED";
    /** A group room's members changed; EXTRA_ID is the room id. */
    public static final String ACTION_GROUP_MEMBER_CHANGED = "com.voip.api.GROUP_MEMBER_CHANGED";

    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_KEY_ID = "keyId";
    public static final String EXTRA_CUR_SIZE = "curSize";
    public static final String EXTRA_ID = "id";

    /**
     * The stand-in keeps no log files of its own, so there is nothing more to upload.
     */
    public static void uploadLog() {
    }

    public static void sendMessageStatusChangeBroadcast(Message message) {
        send(new Intent(ACTION_MESSAGE_STATUS_CHANGED).putExtra(EXTRA_KEY_ID, message.getKeyId())
                .putExtra(EXTRA_STATUS, message.getStatus()));
    }

    public static void sendMessageProgressChangeBroadcast(FileMessage message) {
        send(new Intent(ACTION_MESSAGE_PROGRESS_CHANGED).putExtra(EXTRA_KEY_ID, message.getKeyId())
                .putExtra(EXTRA_CUR_SIZE, message.getFileCurSize()));
    }

    public static void sendConversationChangeBroadcast(String contactId) {
        send(new Intent(ACTION_CONVERSATION_CHANGED).putExtra(EXTRA_ID, contactId));
    }

    public static void sendGroupMemberBroadcast(String roomId) {
        send(new Intent(ACTION_GROUP_MEMBER_CHANGED).putExtra(EXTRA_ID, roomId));
    }

    private static void send(Intent intent) {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Builds the message class named by the JSON's "messageType"; any other type (tips) is a plain
     * CustomMessage.
     */
    public static CustomMessage parseMessageInfo(String messageJson) throws JSONException {
        String type = new JSONObject(messageJson).optString("messageType");
        CustomMessage message;
        if (TextMessage.TYPE.equals(type)) {
            message = new TextMessage();
        } else if (ImageMessage.TYPE.equals(type)) {
            message = new ImageMessage();
        } else if (VoiceMessage.TYPE.equals(type)) {
            message = new VoiceMessage();
        } else if (MomentMessage.TYPE.equals(type)) {
            message = new MomentMessage();
        } else {
            message = new CustomMessage();
        }
        message.setBody(messageJson);
        return message;
    }
}
