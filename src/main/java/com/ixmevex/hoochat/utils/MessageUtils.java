package com.ixmevex.hoochat.utils;

import android.content.Context;

import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.model.chat.ChatStoreHelper;
import com.voip.api.CustomMessage;
import com.voip.api.ImageMessage;
import com.voip.api.LoginApi;
import com.voip.api.Message;
import com.voip.api.TextMessage;
import com.voip.api.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the local chat messages.
 */
public class MessageUtils {

    /**
     * The user id of the app's support account, whose conversation holds the welcome tip.
     */
    public static final String SUPPORT_ID = "0";

    /**
     * Stores the welcome tip from support once per user, in a conversation named after support.
     */
    public static void insertWelcomeTips() {
        String ownerId = LoginApi.currentAccount.getId();
        String uuid = "welcome-" + ownerId;
        ChatStoreHelper store = ChatStoreHelper.getInstance();
        if (store.getMessageByKeyIdOrUUId(-1, uuid) != null) {
            return;
        }
        Context context = App.getInstance();
        String tip;
        try {
            tip = new JSONObject().put("messageType", "TipsMessage").put("text", context.getString(R.string.chat_welcome_tips)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.createNewMsg(SUPPORT_ID, SUPPORT_ID, ownerId, uuid, tip, 2, null);
        store.updateConversationInfo(SUPPORT_ID, context.getString(R.string.hoo_support), null);
    }

    /**
     * The text that a message shows in the conversation list and the chat screen.
     */
    public static String getDisplayText(Context context, Message message) {
        if (message instanceof TextMessage) {
            return ((TextMessage) message).getText();
        } else if (message instanceof ImageMessage) {
            return context.getString(R.string.chat_image);
        } else if (message instanceof VoiceMessage) {
            return context.getString(R.string.chat_voice);
        } else if (message instanceof CustomMessage) {
            JSONObject info = ((CustomMessage) message).getInfo();
            return info.has("text") ? info.optString("text") : info.optString("content");
        }
        return "";
    }
}
