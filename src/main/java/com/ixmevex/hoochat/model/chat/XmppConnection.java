/*
 * Singleton that links the app's local chat store (ChatStoreHelper) with the RongIMClient SDK. Its
 * constructor registers SDK listeners for the whole process: some connection changes force a
 * logout or a new login, and every received message goes to insertNewLocalMsg, which turns it into
 * the local JSON format and stores it. Outgoing messages go from sendSingleMessage or
 * sendGroupMessage into sendCustomMessage, which puts the local UUID in the SDK message's extra
 * field. The SDK callbacks use that UUID to find the local record again and record progress,
 * success or failure. Store work runs through AsyncTaskUtils.doAsync, results reach listeners
 * through MessagingApi broadcasts, and sending needs an authenticated connection, or the message
 * is marked failed and a login is started.
 */
package com.ixmevex.hoochat.model.chat;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.common.MessageFactory;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.utils.AsyncTaskUtils;
import com.ixmevex.hoochat.utils.BitmapUtils;
import com.ixmevex.hoochat.utils.FileUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;
import com.voip.api.Conversation;
import com.voip.api.CustomMessage;
import com.voip.api.FileMessage;
import com.voip.api.GroupConversation;
import com.voip.api.LoginApi;
import com.voip.api.MessagingApi;
import com.voip.api.MomentMessage;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppConnection {

    /**
     * These connection settings are public, static and mutable; the static block gives their
     * startup values, and SERVER_NAME is read by the JID helpers further down each time they run.
     */
    public static boolean IM_ENCRYPT;
    public static String SERVER_HOST ;
    public static String SERVER_NAME;
    public static int SERVER_PORT;

    static {
        SERVER_HOST = "203.0.113.10";
        SERVER_NAME = "ul";
        SERVER_PORT = 5221;
        IM_ENCRYPT = false;
    }

    /**
     * Added in front of every contact and user ID handed to the SDK and removed from incoming IDs,
     * so IDs in the local store stay without it; contact "42" is addressed as "JSB_HOO_42".
     */
    private final String IM_PRFEX = "JSB_HOO_";

    /**
     * Created eagerly when the class loads, so the constructor registers its SDK listeners once
     * for the class.
     */
    private static XmppConnection xmppConnection = new XmppConnection();
    /**
     * Created on first use by getThreadHandler and then reused, so every caller posts to the same
     * HandlerThread.
     */
    private Handler mWorkerHandler;
    /**
     * Maps a room id to the contact id it was created for; filled by createRoom.
     */
    private HashMap<String, String> newRoomIds = new HashMap<String, String>();
    /**
     * A daemon timer, so it does not keep the process alive; its one thread runs the FailedMsgTask
     * broadcasts in the order they come due.
     */
    private final Timer failedMsgTimer = new Timer(true);
    private static String TAG = "XmppConnection";

    private void updateConversation(String conversationId,String contactName,String portraitUrl) {
        ChatStoreHelper.getInstance().updateConversationInfo(conversationId,contactName,portraitUrl);
    }

    /**
     * Stores one message received from the SDK without blocking the caller. It turns the SDK
     * content into the local JSON format, creates the local record or reuses the one keyed by the
     * SDK's UId, writes status 3 and the send time, and then fills in or refreshes the
     * conversation's name and icon from the sender.
     */
    private void insertNewLocalMsg(final Message message) {
        // The record returned by the first lambda goes to an empty success callback; any exception
        // thrown while storing is only logged by the error callback.
        AsyncTaskUtils.doAsync(() -> {

            // Both IDs have the prefix removed wherever it appears, e.g. "JSB_HOO_42" becomes
            // "42". "from" comes from the target ID and "senderId" from the sender ID.
            String from = message.getTargetId().replace(IM_PRFEX,"");
            String senderId = message.getSenderUserId().replace(IM_PRFEX,"");
            // Reads LoginApi.currentAccount, so a user must be logged in when messages arrive.
            String ownerId = currentUserId();
            String uuid = message.getUId();
            long msgSendTime = message.getSentTime();

            // Only text, voice and image content set messageInfo; any other content type reaches
            // createNewMsg with null.
            String messageInfo = null;

            MessageContent messageContent = message.getContent();
            if(messageContent instanceof TextMessage){
                TextMessage textMessage = (TextMessage) messageContent;
                String extraMsg = textMessage.getExtra();
                // Options carry extra data, such as the cmd of a like message, into the text JSON
                // built below.
                com.voip.api.Message.Options options = new com.voip.api.Message.Options();
                if(!TextUtils.isEmpty(extraMsg)){
                    Logger.i(TAG,"extra msg info:" + extraMsg);
                    try {
                        JSONObject extraObj = new JSONObject(extraMsg);
                        // optString returns an empty string when "cmd" is absent, so an extra
                        // without a cmd falls through to plain text.
                        String cmd = extraObj.optString("cmd");
                        // For a like command the whole extra string is kept in options.cmd, and
                        // the message is still stored as text below.
                        if("HOO_userlike_send".equals(cmd)){
                            options.cmd = extraMsg;
                        }else if("HOO_moment_send".equals(cmd)){
                            // Writing type and publishId back through optString turns absent keys
                            // into empty strings before getMomentJson reads the object.
                            extraObj.put("content",textMessage.getContent());
                            extraObj.put("type", extraObj.optString("type"));
                            extraObj.put("publishId", extraObj.optString("publishId"));
                            messageInfo =  MomentMessage.getMomentJson(extraObj,options);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(TAG,"parseExtraMsgError:" + Log.getStackTraceString(e));
                    }
                }
                // Covers no extra, an unknown cmd, a like command and a parse failure.
                if(messageInfo==null) {
                    messageInfo = com.voip.api.TextMessage.getTextJson(textMessage.getContent(), options);
                }
            }else if(messageContent instanceof VoiceMessage){
                VoiceMessage voiceMessage = (VoiceMessage) messageContent;
                // The stored voice entry uses the SDK's local file path and a newly generated
                // voice file name.
                messageInfo = com.voip.api.VoiceMessage.getVoiceInfoJson(voiceMessage.getUri().getPath(), voiceMessage.getDuration(), FileUtils.getVoiceFileName(), null);
            }else if(messageContent instanceof ImageMessage){
                ImageMessage imageMessage = (ImageMessage) messageContent;
                Uri localPath = imageMessage.getLocalPath();
                // When the SDK gives no local path, the thumbnail URI is used, so width and height
                // are read from whichever file is on the device.
                if(localPath == null){
                    localPath = imageMessage.getThumUri();
                }
                String fileName = localPath.getPath();
                // The remote name falls back to a generated photo file name when the SDK message
                // carries none.
                String remoteName = imageMessage.getName()==null?FileUtils.getPhotoFileName():imageMessage.getName();
                JSONObject imgObject = BitmapUtils.getImgInfo(fileName);
                // optInt yields 0 when getImgInfo could not supply "w" or "h".
                messageInfo = com.voip.api.ImageMessage.getImageInfoJson(imageMessage.getMediaUrl().toString(),remoteName,fileName,imgObject.optInt("w"),imgObject.optInt("h"), imageMessage.getThumUri().getPath(), null);
            }

            com.voip.api.Message createdMessage = null;

            //新消息先查之前有没此消息的记录
            createdMessage = ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1,uuid);
            // A record is created only when none exists for this UId, so a message delivered twice
            // updates one row instead of adding a second.
            if(createdMessage==null){
                createdMessage = ChatStoreHelper.getInstance().createNewMsg(from, senderId, ownerId, uuid, messageInfo, 1, null);
            }

            if(createdMessage != null) {
                // Found or new, the record gets status 3, the same value updateLocalMsgStatus
                // writes after a send succeeds, and the sender's send time.
                ChatStoreHelper.getInstance().updateMsgStatus(createdMessage.getKeyId(),3,null,msgSendTime);
                // Images are accepted as soon as they are stored; other file types, such as voice,
                // are not.
                if(createdMessage instanceof com.voip.api.ImageMessage){
                    ((FileMessage)createdMessage).accept();
                }
            }
            //更新会话信息
            Conversation conversation = ChatStoreHelper.getInstance().getConversationById(from);

            // Assistant conversations take the localized support name, and only while the stored
            // name is empty; the sender info in the message is ignored for them.
            if(SPUtil.isAssistant(from)){
                if(TextUtils.isEmpty(conversation.getContactName())){
                    String name = MessagingApi.mContext.getString(R.string.hoo_support);
                    updateConversation(from,name,null);
                }
            }else {
                // For other contacts with no stored name, the sender info carried in the message
                // is tried first, and the profile lookup is the fallback.
                if(TextUtils.isEmpty(conversation.getContactName())){
                    boolean updated = false;
                    UserInfo userInfo = messageContent.getUserInfo();
                    if(userInfo !=null){
                        String nickName = userInfo.getName();
                        String portraitUrl = null;
                        if(userInfo.getPortraitUri() !=null){
                            portraitUrl = userInfo.getPortraitUri().toString();
                        }
                        // Both values are required; a nickname without a portrait still goes to
                        // the profile lookup.
                        if(!TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(portraitUrl)){
                            updated = true;
                            updateConversation(from,nickName,portraitUrl);
                        }
                    }
                    if(!updated){
                        // The profile request completes after this task has returned, so the
                        // conversation name appears in a later update.
                        ApiManager.getInstance().viewUserProfile(MessagingApi.mContext,senderId,response -> {
                            if(response.success){
                                // Parsed into the app's own UserInfo entity, not the SDK class of
                                // the same name.
                                com.ixmevex.hoochat.entity.UserInfo userProfile = new Gson().fromJson(response.data.toString(),com.ixmevex.hoochat.entity.UserInfo.class);
                                updateConversation(from,userProfile.getNickname(),userProfile.getIcon_url());
                            }
                        });
                    }
                }else {
                    UserInfo userInfo = messageContent.getUserInfo();
                    // Returning early here only skips the name comparison; the message has already
                    // been stored.
                    if(userInfo ==null){
                        return createdMessage;
                    }
                    String nickName = userInfo.getName();
                    String portraitUrl = null;
                    if(userInfo.getPortraitUri() !=null){
                        portraitUrl = userInfo.getPortraitUri().toString();
                    }
                    // Updates when the name differs, or when a non-empty portrait differs; stored
                    // "Ann" with a.png and an incoming "Ann" with b.png updates, while "Ann"
                    // without a portrait changes nothing.
                    if(!conversation.getContactName().equals(nickName) ||
                            (!TextUtils.isEmpty(portraitUrl) && !portraitUrl.equals(conversation.getIconUrl()))){
                        updateConversation(from,nickName,portraitUrl);
                    }
                }
            }
            return createdMessage;
        }, msg -> {

        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG,"insertNewLocalMsgError:" + Log.getStackTraceString(throwable));
        });
    }

    public static XmppConnection getInstance() {
        return xmppConnection;
    }

    /**
     * The listeners are registered through static SDK methods and act on this single instance.
     */
    private XmppConnection() {
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus status) {
                Logger.i(TAG,"Rong IM login status onChanged =" + status.getMessage());
                // These three statuses end the session with a logout reason: 9 for a blocked user,
                // 5 for a wrong token, and the default 3 for being kicked off by another client.
                if(status == ConnectionStatus.CONN_USER_BLOCKED || status == ConnectionStatus.TOKEN_INCORRECT || status == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT){
                    int reason = 3;
                    if(status == ConnectionStatus.CONN_USER_BLOCKED){
                        reason = 9;
                    }else if(status == ConnectionStatus.TOKEN_INCORRECT){
                        reason = 5;
                    }

                    App.getInstance().logout(App.getInstance(), reason);
                }else if(status == ConnectionStatus.TIMEOUT){
                    // The third argument true makes login skip its already-authenticated early
                    // return, so a timeout always starts a new connect unless one is already in
                    // progress.
                    login(LoginApi.currentAccount.imToken,LoginApi.currentAccount.password,true);
                }
            }
        });
        RongIMClient.getInstance();
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                Logger.i(TAG," Rong new message onReceived:" + message.toString());
                // Every received message is stored, offline ones included.
                insertNewLocalMsg(message);
                return true;
            }
        });
    }

    public void doPing() {
        if (MessageFactory.isCancelPing()) {
            Log.i(TAG, "ping Manager is isCancelPing true.");
            return;
        }

    }

    private Handler getThreadHandler() {
        if (mWorkerHandler == null) {
            HandlerThread t = new HandlerThread("IMConnectHandler");
            t.start();
            mWorkerHandler = new Handler(t.getLooper());
        }
        return mWorkerHandler;
    }

    /**
     * Requires LoginApi.currentAccount to be set; the helpers that build JIDs from the current
     * user depend on this too.
     */
    private static String currentUserId() {
        return LoginApi.currentAccount.getId();
    }

    private boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }


    public boolean checkConnection() {
        return true;
    }

    private void sendPresence() {

    }

    public void registerGroup(String roomId) {

    }

    /**
     * Records that jid joined room roomid and adds a TipsMessage about it. If the member is
     * unknown, it is inserted, the conversation is created or its topic updated, a tip is stored
     * and a member broadcast is sent. If the member is known but there is no conversation, the
     * conversation is created with a tip and a broadcast. If both exist and a non-empty topic
     * differs, the topic is updated, a tip is added only when the conversation has no messages,
     * and a broadcast is sent. Otherwise nothing happens.
     */
    private void chatGroupTipsMessage(String roomid, String topic, String jid, String inviteJid, String actionType) {
        if (ChatStoreHelper.getInstance().getGroupMembersByUserId(roomid, jid) == null) {
            Conversation conversation = null;
            ChatStoreHelper.getInstance().insertGroupMember(roomid, jid);
            conversation = ChatStoreHelper.getInstance().getConversationById(roomid);
            if (conversation == null) {
                ChatStoreHelper.getInstance().createConversationById(roomid, true, topic);
            } else {
                // The cast expects a conversation stored for a room id to be a GroupConversation.
                if (!TextUtils.isEmpty(topic) && !topic.equals(((GroupConversation) conversation).getGroupTopic())) {
                    ChatStoreHelper.getInstance().updateConversationTopicById(roomid, topic);
                }
            }

            // Builds
            // {"action":actionType,"data":{"inviter":inviteJid,"members":[{"name":jid}]},"messageType":"TipsMessage"};
            // "inviter" is left out when inviteJid is empty.
            JSONObject msgObject = new JSONObject();
            try {
                msgObject.put("action", actionType);
                JSONObject dataObject = new JSONObject();
                if (!TextUtils.isEmpty(inviteJid)) {
                    dataObject.put("inviter", inviteJid);
                }
                JSONArray jsonArray = new JSONArray();
                JSONObject userObject = new JSONObject();
                userObject.put("name", jid);
                jsonArray.put(userObject);
                dataObject.put("members", jsonArray);
                msgObject.put("data", dataObject);
                msgObject.put("messageType", "TipsMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The tip is stored with inviteJid as sender and jid in the owner position, and no
            // UUID.
            ChatStoreHelper.getInstance().createNewMsg(roomid, inviteJid, jid, null, msgObject.toString(), 2, null);

            MessagingApi.sendGroupMemberBroadcast(roomid);
        } else {
            // The member is already recorded, so a tip is added only when the conversation is new
            // or, with a changed topic, has no messages yet.
            Conversation conversation = ChatStoreHelper.getInstance().getConversationById(roomid);
            if (conversation == null) {
                ChatStoreHelper.getInstance().createConversationById(roomid, true, topic);
                JSONObject msgObject = new JSONObject();
                try {
                    msgObject.put("action", actionType);
                    JSONObject dataObject = new JSONObject();
                    if (!TextUtils.isEmpty(inviteJid)) {
                        dataObject.put("inviter", inviteJid);
                    }
                    JSONArray jsonArray = new JSONArray();
                    JSONObject userObject = new JSONObject();
                    userObject.put("name", jid);
                    jsonArray.put(userObject);
                    dataObject.put("members", jsonArray);
                    msgObject.put("data", dataObject);
                    msgObject.put("messageType", "TipsMessage");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ChatStoreHelper.getInstance().createNewMsg(roomid, inviteJid, jid, null, msgObject.toString(), 2, null);
                MessagingApi.sendGroupMemberBroadcast(roomid);
            } else if (!TextUtils.isEmpty(topic) && !topic.equals(((GroupConversation) conversation).getGroupTopic())) {
                ChatStoreHelper.getInstance().updateConversationTopicById(roomid, topic);
                // getMsgCount comes from the conversation read before the topic update, so a
                // conversation that already has messages gets no repeated join tip.
                if (conversation.getMsgCount() == 0) {
                    JSONObject msgObject = new JSONObject();
                    try {
                        msgObject.put("action", actionType);
                        JSONObject dataObject = new JSONObject();
                        if (!TextUtils.isEmpty(inviteJid)) {
                            dataObject.put("inviter", inviteJid);
                        }
                        JSONArray jsonArray = new JSONArray();
                        JSONObject userObject = new JSONObject();
                        userObject.put("name", jid);
                        jsonArray.put(userObject);
                        dataObject.put("members", jsonArray);
                        msgObject.put("data", dataObject);
                        msgObject.put("messageType", "TipsMessage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ChatStoreHelper.getInstance().createNewMsg(roomid, inviteJid, jid, null, msgObject.toString(), 2, null);
                }
                MessagingApi.sendGroupMemberBroadcast(roomid);
            }
        }


    }

    public void inviteToGroup(String groupJid, String jidToInvite) {

    }

    public void checkGroupMember(String roomId) {

    }

    public void kickGroup(String roomId, String userId) {

    }

    public void exitGroup(String roomId) {

    }

    /**
     * Keeps the SDK session open; only the ping flag is set.
     */
    public void closeConnection() {
        closeConnection(false);
    }

    public void closeConnection(boolean realClose) {
        // Set on every call, so doPing returns early from now on; only realClose also logs out of
        // the SDK.
        MessageFactory.setCancelPing(true);
        if (realClose) {
            RongIMClient.getInstance().logout();
        }
        Log.i("XmppConnection","关闭连接");
    }

    public boolean isAuthenticated() {
        // Only CONNECTED counts; connecting or any other state gives false.
        return RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    public void login(String name, String password) {
        login(name, password, false);
    }

    /**
     * Skips when already connected unless encrypt is true, and skips always while a connect is in
     * progress. Otherwise it broadcasts login status 1 and connects; success broadcasts 2 and an
     * error broadcasts 8, and both clear LoginApi.isConnecting.
     */
    public void login(String name, String password, boolean encrypt) {
        try {
            Log.i(TAG, "call xmpp login");
            if (isAuthenticated() && !encrypt) {
                Logger.i(TAG, "the connect already isAuthenticated");
                return;
            }

            // This check holds even with encrypt true, so a forced login during a connect is
            // dropped.
            if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING) {
                Logger.i(TAG, "the connect is connecting return");
                return;
            }

            LoginApi.sendLoginStatusBroadcast(1);
            Logger.i(TAG, "call im login======>" + name);
            //name即rong Token
            RongIMClient.connect(name, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String userId) {
                    Logger.i(TAG, "Rong IM login sucssess =" + userId);
                    LoginApi.isConnecting = false;
                    LoginApi.sendLoginStatusBroadcast(2);
                }

                @Override
                public void onError(RongIMClient.ConnectionErrorCode errorCode) {
                    Logger.i(TAG, "Rong IM login onError =" + errorCode.name());
                    LoginApi.isConnecting = false;
                    LoginApi.sendLoginStatusBroadcast(8);
                }

                @Override
                public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                    Logger.i(TAG, "Rong IM login onDatabaseOpened =" + databaseOpenStatus.name());
                }



            });
        } catch(Exception ex){
            ex.printStackTrace();
            Log.i(TAG, "**************login error ********************" + ex.getLocalizedMessage());
            LoginApi.isConnecting = false;
            LoginApi.sendLoginStatusBroadcast(8);
        }
    }

    static final class MyTrustManager implements javax.net.ssl.X509TrustManager {
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            System.out.println("MyTrustManager: getAcceptedIssuers");
            return new X509Certificate[0];
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
            System.out.println("MyTrustManager: checkServerTrusted");
        }

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
            System.out.println("MyTrustManager: checkClientTrusted");
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType, Socket socket)
                throws java.security.cert.CertificateException {
            System.out.println("MyTrustManager: checkClientTrusted");
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType, Socket socket)
                throws java.security.cert.CertificateException {
            System.out.println("MyTrustManager: checkServerTrusted");
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType, SSLEngine engine)
                throws java.security.cert.CertificateException {
            System.out.println("MyTrustManager: checkClientTrusted");
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType, SSLEngine engine)
                throws java.security.cert.CertificateException {
            System.out.println("MyTrustManager: checkServerTrusted");
        }

    }

    static final class NullHostNameVerifier implements javax.net.ssl.HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i("RestUtilImpl", "Approving certificate for " + hostname);
            return true;
        }

    }

    private static String getUserIdFromGroupJid(String jid){
        int i = jid.lastIndexOf("/");
        if(i == -1){
            return null;
        }

        String toUser = jid.substring(i+1);

        if(toUser.startsWith("phone") || toUser.startsWith("call")){
            return getUserIdFromGroupJid(jid.substring(0,i));
        }else{
            // "_uc_call" must be removed before "_call", otherwise "42_uc_call" would become
            // "42_uc" instead of "42".
            toUser = toUser.replace("_uc_call","").replace("_call","").replace("_uc@ul","");
        }
        return toUser;
    }

    private static String getGroupId(String jid){
        int i = jid.lastIndexOf("@conference." + SERVER_NAME);
        if(i == -1){
            return null;
        }

        return jid.substring(0,i);
    }
    private static String getId(String jid){
        // Cuts off as many characters as "_uc@"+SERVER_NAME has without checking that they are
        // there: "42_uc@ul" gives "42", and an input shorter than the suffix throws
        // StringIndexOutOfBoundsException.
        String postfix = "_uc@" + SERVER_NAME;
        return jid.substring(0,jid.length()-postfix.length());
    }

    private static String getJid(String id){
        return id + "_uc";
    }

    private static String getJidWithDomain(String id){
        try {
            // With SERVER_NAME "ul", id "42" becomes "42_uc@ul".
            return getJid(id) + "@" + SERVER_NAME;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static  String getGroupJidWithDomain(String id){
        return getGroupId(id) + "/" + currentUserId() + "_uc_call" ;
    }

    private static  String getGroupJid(String id){
        return id + "@conference." + SERVER_NAME;
    }

    /**
     * Reads the whole file with one read call into an array sized by file.length(); a short read
     * throws IOException, and the stream is closed in finally either way. Lengths beyond the int
     * range wrap in the cast.
     */
    private byte[] getFileBytes(File file) throws IOException {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] bytes = new byte[(int) file.length()];
            int read = bis.read(bytes);
            if (read != bytes.length){
                throw new IOException("Entire file not read");
            }
            return bytes;
        } finally {
            if (bis != null){
                bis.close();
            }
        }
    }


    public void createRoom(String toContactId, String newRoomId) {
        // A room id is made only when the caller brings none.
        if (TextUtils.isEmpty(newRoomId)) {
            newRoomId = "private-chat-" + UUID.randomUUID().toString();
        }
        // A later call with the same room id replaces the contact stored for it.
        newRoomIds.put(newRoomId, toContactId);
    }

    public void sendGroupMessage(String contactId, String uuidStr, String messageBody) {
        sendCustomMessage(contactId,uuidStr,messageBody,true);
    }

    public void sendMessageAck(com.voip.api.Message localMsg, String ackContent) {
        if(localMsg==null){
            return;
        }
        if(localMsg.getChatType()==2){
            return;
        }

        String contactId = ChatStoreHelper.getInstance().getConversationByKeyId(localMsg.getConversationId()).getContactId();
        if (contactId.endsWith("[private]")) {
            contactId.replace("[private]", "");
        }
    }

    public void sendSingleMessage(String contactId, String uuidStr, String messageBody) {
        sendCustomMessage(contactId,uuidStr,messageBody,false);
    }

    /**
     * Turns a local message body into an SDK message and sends it to IM_PRFEX plus contactId.
     * uuidStr travels in the SDK message's extra field, and every callback passes it on so the
     * local record can be found by UUID.
     */
    public void sendCustomMessage(String contactId, String uuidStr, String messageBody,boolean group) {
        // When not connected, the message is marked failed at once and a login is started unless
        // one is flagged as running; this call does not resend the message.
        if (!isAuthenticated()) {
            Log.i(TAG, "uesr not login yet.");
            markFailedMsg(uuidStr);
            if (!LoginApi.isConnecting) {
                login(LoginApi.currentAccount.imToken, LoginApi.currentAccount.password);
            }
            return;
        }
        try {
            // parseMessageInfo chooses the subclass from the body, and the casts below depend on
            // that choice.
            CustomMessage customMessage = MessagingApi.parseMessageInfo(messageBody);
            customMessage.setBody(messageBody);
            customMessage.setIsSender(true);

            io.rong.imlib.model.Conversation.ConversationType conversationType = io.rong.imlib.model.Conversation.ConversationType.PRIVATE;

            String targetId = IM_PRFEX + contactId;
            io.rong.imlib.model.Message rongMsgMessage = null;
            // Custom type 1 is sent as text, 7 as voice and 3 as image, matching each branch's
            // cast; any other type leaves rongMsgMessage null and the method returns after
            // logging, with the local status left as it was.
            if(customMessage.getCustomMsgType() == 1){
                TextMessage textMessage = TextMessage.obtain(((com.voip.api.TextMessage)customMessage).getText());
                rongMsgMessage =  io.rong.imlib.model.Message.obtain(targetId,conversationType, textMessage);
            }else if(customMessage.getCustomMsgType() == 7){
                com.voip.api.VoiceMessage voiceMessage = (com.voip.api.VoiceMessage) customMessage;
                Uri localUri = Uri.parse("file://"+voiceMessage.getFilePath(MessagingApi.mContext));
                io.rong.message.VoiceMessage rongVoiceMsg = io.rong.message.VoiceMessage.obtain(localUri,voiceMessage.getDuration());
                rongMsgMessage =  io.rong.imlib.model.Message.obtain(targetId,conversationType, rongVoiceMsg);
            }else if(customMessage.getCustomMsgType() == 3){
                com.voip.api.ImageMessage imageMessage = (com.voip.api.ImageMessage) customMessage;
                Uri localUri = Uri.parse("file://"+imageMessage.getFilePath(MessagingApi.mContext));
                Uri thumbUri = Uri.parse("file://" + imageMessage.getThumbPath());
                // The SDK's obtain takes the thumbnail URI first and the full image second.
                io.rong.message.ImageMessage rongImageMsg = io.rong.message.ImageMessage.obtain(thumbUri,localUri);
                rongMsgMessage =  io.rong.imlib.model.Message.obtain(targetId,conversationType, rongImageMsg);
            }

            if(rongMsgMessage == null){
                Logger.i(TAG,"can not match msg type.");
                return;
            }

            // Attaching the sender's prefixed ID, nickname and icon lets the receiving side's
            // insertNewLocalMsg fill in the conversation name and portrait without a profile
            // lookup.
            com.ixmevex.hoochat.entity.UserInfo userInfo = SPUtil.getUserInfo();
            Uri iconUrl = userInfo.getIcon_url() == null ? null : Uri.parse(userInfo.getIcon_url());
            UserInfo rongUserInfo = new UserInfo(IM_PRFEX + userInfo.getId(),userInfo.getNickname(),iconUrl);
            rongMsgMessage.getContent().setUserInfo(rongUserInfo);
            rongMsgMessage.setExtra(uuidStr);
            // Images go through sendMediaMessage, which reports upload progress; voice and text go
            // through sendMessage.
            if(customMessage instanceof FileMessage) {
                if(customMessage instanceof com.voip.api.ImageMessage){
                    // Progress goes to updateLocalMsgProgress, cancel and error to markFailedMsg,
                    // and success to updateLocalMsgStatus with the SDK's UId stored as the global
                    // message id.
                    RongIMClient.getInstance().sendMediaMessage(rongMsgMessage, null, null, new IRongCallback.ISendMediaMessageCallback() {
                        @Override
                        public void onProgress(io.rong.imlib.model.Message message, int progress) {
                            updateLocalMsgProgress(message.getExtra(),progress);
                        }

                        @Override
                        public void onCanceled(io.rong.imlib.model.Message message) {
                            Logger.i(TAG,"RONG send custom message onCanceled ;message=" + message.toString());
                            markFailedMsg(message.getExtra());
                        }

                        @Override
                        public void onAttached(io.rong.imlib.model.Message message) {
                            Logger.i(TAG,"RONG send image message onAttached" + message.toString());
                        }

                        @Override
                        public void onSuccess(io.rong.imlib.model.Message message) {
                            Logger.i(TAG,"RONG send image message onSuccess " + message.toString());
                            updateLocalMsgStatus(message.getExtra(),message.getUId());
                        }

                        @Override
                        public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode e) {
                            Logger.i(TAG,"RONG send custom message onError " +e.getMessage() +";message=" + message.toString());
                            markFailedMsg(message.getExtra());
                        }
                    });
                }else if(customMessage instanceof com.voip.api.VoiceMessage){
                    RongIMClient.getInstance().sendMessage(rongMsgMessage, null, null,new IRongCallback.ISendMessageCallback(){
                        @Override
                        public void onAttached(io.rong.imlib.model.Message message) {
                            Logger.i(TAG,"RONG send custom message onAttached" + message.toString());
                        }

                        @Override
                        public void onSuccess(io.rong.imlib.model.Message message) {
                            Logger.i(TAG,"RONG send custom message onSuccess " + message.toString());
                            updateLocalMsgStatus(message.getExtra(),message.getUId());
                        }

                        @Override
                        public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode e) {
                            Logger.i(TAG,"RONG send custom message onError " +e.getMessage() +";message=" + message.toString());
                            markFailedMsg(message.getExtra());
                        }
                    });
                }
            }else{
                RongIMClient.getInstance().sendMessage(rongMsgMessage, null, null,new IRongCallback.ISendMessageCallback(){
                    @Override
                    public void onAttached(io.rong.imlib.model.Message message) {
                        Logger.i(TAG,"RONG send custom message onAttached" + message.toString());
                    }

                    @Override
                    public void onSuccess(io.rong.imlib.model.Message message) {
                        Logger.i(TAG,"RONG send custom message onSuccess " + message.toString());
                        updateLocalMsgStatus(message.getExtra(),message.getUId());
                    }

                    @Override
                    public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode e) {
                        Logger.i(TAG,"RONG send custom message onError " +e.getMessage() +";message=" + message.toString());
                        markFailedMsg(message.getExtra());
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            markFailedMsg(uuidStr);
        }
    }

    /**
     * Loads the file message by UUID, sets its current size to the total size and broadcasts a
     * status change; the cast expects the record to be a file message.
     */
    private void updateLocalFileMsgDone(String uuidStr) {
        AsyncTaskUtils.doAsync(() -> {
            FileMessage fileMessage = null;
            fileMessage = (FileMessage)ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1,uuidStr);

            if(fileMessage != null){
                fileMessage.setFileCurSize(fileMessage.getTotalFileSize());
                MessagingApi.sendMessageStatusChangeBroadcast(fileMessage);
            }else{
                Logger.i(TAG,"can not find the file message for update progres:" + uuidStr);
            }

            return fileMessage;
        }, msg -> {

        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG,"updateLocalFileMsgDone:" + Log.getStackTraceString(throwable));
        });
    }

    /**
     * Turns an upload percentage into a byte count on the loaded file message and broadcasts it as
     * progress; no store update is called here.
     */
    private void updateLocalMsgProgress(String uuidStr, int progress) {
        AsyncTaskUtils.doAsync(() -> {
            FileMessage fileMessage = null;
            fileMessage = (FileMessage)ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1,uuidStr);

            if(fileMessage != null){
                // The product is computed as a float and truncated: a total of 2048 at 37 percent
                // gives 757.76, stored as 757.
                int curSize = (int)(fileMessage.getTotalFileSize() * progress * 1.0f/100);
                fileMessage.setFileCurSize(curSize);
                MessagingApi.sendMessageProgressChangeBroadcast(fileMessage);
            }else{
                Logger.i(TAG,"can not find the file message for update progres:" + uuidStr);
            }

            return fileMessage;
        }, msg -> {

        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG,"updateLocalMsgProgress:" + Log.getStackTraceString(throwable));
        });
    }

    /**
     * Finalizes a sent message: the status becomes 3 unless it is already 12, and the SDK's id is
     * always stored as the global id before the status broadcast. If no record matches uuidStr,
     * the resulting NullPointerException goes to the error callback and is only logged.
     */
    private void updateLocalMsgStatus(String uuidStr, String globalMsgId){
        AsyncTaskUtils.doAsync(() -> {
            com.voip.api.Message localMsg = ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1,uuidStr);

            if(localMsg.getStatus() != 12){
                ChatStoreHelper.getInstance().updateMsgStatus(localMsg.getKeyId(), 3);
                localMsg.setStatus(3);
            }

            ChatStoreHelper.getInstance().updateMsgGlobalId(localMsg.getKeyId(),globalMsgId);
            localMsg.setGlobalMsgId(globalMsgId);

            MessagingApi.sendMessageStatusChangeBroadcast(localMsg);
            return localMsg;
        }, msg -> {

        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG,"updateMsgError:" + Log.getStackTraceString(throwable));
        });
    }

    /**
     * The failed status is written first. The status broadcast follows 500 ms later from the
     * connection's one failedMsgTimer.
     */
    private void markFailedMsg(String uuidStr){
        AsyncTaskUtils.doAsync(() -> {
            com.voip.api.Message localMsg = ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1,uuidStr);
            ChatStoreHelper.getInstance().updateMsgStatus(localMsg.getKeyId(), 2);
            localMsg.setStatus(2);

            // The task gets the loaded object with status 2 already set and broadcasts it from the
            // timer thread 500 ms later; if no record matches uuidStr, the NullPointerException is
            // logged and nothing is scheduled.
            failedMsgTimer.schedule(new FailedMsgTask(this, localMsg),500);
            return localMsg;
        }, msg -> {
        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG,"markFailedMsg:" + Log.getStackTraceString(throwable));
        });
    }

    public void sendBroadcast(String contactId, String contactName, int typeFlag) {

    }

    private String getUUId(){
        return UUID.randomUUID().toString();
    }
}
