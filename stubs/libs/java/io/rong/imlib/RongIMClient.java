// Stand-in for the RongCloud IM SDK (io.rong.*), which no reachable registry serves. A real client of the
// stand-in server's chat relay: TCP, one JSON object a line, at the address in the system property
// "hoochat.relay" (host:port). The relay carries no files: an image goes out with its local URI as its media URL.
package io.rong.imlib;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class RongIMClient {

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static volatile ConnectionStatusListener statusListener;
    private static volatile OnReceiveMessageWrapperListener receiveListener;

    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private volatile Link current;

    /** One relay connection, with the sends that wait for the relay's answer. */
    private static final class Link {
        final Socket socket = new Socket();
        final Map<String, Object[]> pending = new ConcurrentHashMap<>();
        BufferedWriter out;
        String userId;
        volatile boolean closed;

        synchronized void write(JSONObject json) throws IOException {
            out.write(json.toString());
            out.newLine();
            out.flush();
        }
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        receiveListener = listener;
    }

    /**
     * Drops any earlier connection, reports CONNECTING at once and connects on a background
     * thread; the callback and the listeners run on that thread.
     */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        Link link = new Link();
        Link old;
        synchronized (INSTANCE) {
            old = INSTANCE.current;
            INSTANCE.current = link;
        }
        if (old != null) {
            INSTANCE.end(old, null);
        }
        INSTANCE.changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        new Thread(() -> INSTANCE.run(link, token, callback), "RongIMClient").start();
        return INSTANCE;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void logout() {
        Link link = current;
        if (link != null) {
            end(link, ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
        }
    }

    private void run(Link link, String token, ConnectCallback callback) {
        boolean connected = false;
        try {
            String[] address = System.getProperty("hoochat.relay", "").split(":");
            link.socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), CONNECT_TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(), StandardCharsets.UTF_8));
            link.out = new BufferedWriter(new OutputStreamWriter(link.socket.getOutputStream(), StandardCharsets.UTF_8));
            link.write(new JSONObject().put("type", "auth").put("token", token));
            JSONObject reply = new JSONObject(readLine(in));
            if (!"auth_ok".equals(reply.optString("type"))) {
                boolean blocked = "CONN_USER_BLOCKED".equals(reply.optString("code"));
                callback.onError(blocked ? ConnectionErrorCode.CONN_USER_BLOCKED : ConnectionErrorCode.TOKEN_INCORRECT);
                end(link, blocked ? ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED
                        : ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
                return;
            }
            link.userId = reply.optString("userId");
            connected = true;
            if (current != link) {
                return;
            }
            changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            callback.onSuccess(link.userId);
            String type;
            do {
                type = handle(link, new JSONObject(readLine(in)));
            } while (!"kicked".equals(type));
            end(link, ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
        } catch (Exception e) {
            if (link.closed) {
                return;
            }
            if (!connected) {
                callback.onError(ConnectionErrorCode.NETWORK_UNAVAILABLE);
            }
            end(link, e instanceof SocketTimeoutException ? ConnectionStatusListener.ConnectionStatus.TIMEOUT
                    : ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
        }
    }

    private static String readLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new IOException("relay closed the connection");
        }
        return line;
    }

    /** Handles one line from the relay and returns its type. */
    private String handle(Link link, JSONObject json) {
        String type = json.optString("type");
        if ("message".equals(type)) {
            Message message = decode(json);
            if (receiveListener != null) {
                // This stub always passes left as 0 and hasPackage and offline as false, while the
                // RongCloud SDK uses them to report how many messages remain in a received batch
                // and whether a message was fetched after reconnecting.
                receiveListener.onReceived(message, 0, false, false);
            }
        } else if ("ack".equals(type) || "error".equals(type)) {
            Object[] send = link.pending.remove(json.optString("uid"));
            if (send != null) {
                Message message = (Message) send[0];
                IRongCallback.ISendMessageCallback callback = (IRongCallback.ISendMessageCallback) send[1];
                if ("ack".equals(type)) {
                    message.setSentTime(json.optLong("sentTime"));
                    callback.onSuccess(message);
                } else {
                    callback.onError(message, "NOT_FOUND".equals(json.optString("code")) ? ErrorCode.NOT_FOUND : ErrorCode.REJECTED);
                }
            }
        }
        return type;
    }

    /**
     * Closes the link once; sends still waiting fail. A status is reported only for the current
     * link.
     */
    private void end(Link link, ConnectionStatusListener.ConnectionStatus endStatus) {
        boolean wasCurrent;
        synchronized (this) {
            if (link.closed) {
                return;
            }
            link.closed = true;
            wasCurrent = current == link;
            if (wasCurrent) {
                current = null;
            }
        }
        try {
            link.socket.close();
        } catch (IOException ignored) {
        }
        for (Object[] send : new ArrayList<>(link.pending.values())) {
            ((IRongCallback.ISendMessageCallback) send[1]).onError((Message) send[0], ErrorCode.NOT_CONNECTED);
        }
        link.pending.clear();
        if (wasCurrent && endStatus != null) {
            changeStatus(endStatus);
        }
    }

    private void changeStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        ConnectionStatusListener listener = statusListener;
        if (listener != null) {
            listener.onChanged(newStatus);
        }
    }

    /**
     * pushContent and pushData are ignored in this stub, while the RongCloud SDK uses them as the
     * push notification text and payload for a receiver who is offline.
     */
    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        final Link link = current;
        final String uid = UUID.randomUUID().toString();
        message.setUId(uid);
        message.setSentTime(System.currentTimeMillis());
        if (link != null) {
            message.setSenderUserId(link.userId);
        }
        callback.onAttached(message);
        if (link == null || status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            callback.onError(message, ErrorCode.NOT_CONNECTED);
            return;
        }
        link.pending.put(uid, new Object[]{message, callback});
        writer.execute(() -> {
            try {
                link.write(encode(message));
            } catch (Exception e) {
                if (link.pending.remove(uid) != null) {
                    callback.onError(message, ErrorCode.NOT_CONNECTED);
                }
            }
        });
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 IRongCallback.ISendMediaMessageCallback callback) {
        if (message.getContent() instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) message.getContent();
            if (image.getMediaUrl() == null) {
                image.setMediaUrl(image.getLocalPath());
            }
        }
        sendMessage(message, pushContent, pushData, callback);
    }

    private static JSONObject encode(Message message) throws JSONException {
        MessageContent content = message.getContent();
        JSONObject body = new JSONObject();
        String objectName;
        if (content instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) content;
            objectName = "RC:ImgMsg";
            body.put("localPath", text(image.getLocalPath())).put("thumbUri", text(image.getThumUri()))
                    .put("mediaUrl", text(image.getMediaUrl())).put("name", text(image.getName()));
        } else if (content instanceof VoiceMessage) {
            VoiceMessage voice = (VoiceMessage) content;
            objectName = "RC:VcMsg";
            body.put("uri", text(voice.getUri())).put("duration", voice.getDuration());
        } else {
            TextMessage textMessage = (TextMessage) content;
            objectName = "RC:TxtMsg";
            body.put("content", text(textMessage.getContent())).put("extra", text(textMessage.getExtra()));
        }
        UserInfo user = content.getUserInfo();
        Object userJson = user == null ? JSONObject.NULL : new JSONObject().put("id", text(user.getUserId()))
                .put("name", text(user.getName())).put("portrait", text(user.getPortraitUri()));
        return new JSONObject().put("type", "send").put("uid", message.getUId()).put("targetId", message.getTargetId())
                .put("objectName", objectName).put("content", body).put("extra", text(message.getExtra())).put("user", userJson);
    }

    /**
     * A received message's target is the other side of the conversation, its sender.
     */
    private static Message decode(JSONObject json) {
        JSONObject body = json.optJSONObject("content") == null ? new JSONObject() : json.optJSONObject("content");
        String objectName = json.optString("objectName");
        MessageContent content;
        if ("RC:ImgMsg".equals(objectName)) {
            ImageMessage image = ImageMessage.obtain(uri(body, "thumbUri"), uri(body, "localPath"));
            image.setMediaUrl(uri(body, "mediaUrl"));
            image.setName(string(body, "name"));
            content = image;
        } else if ("RC:VcMsg".equals(objectName)) {
            content = VoiceMessage.obtain(uri(body, "uri"), body.optInt("duration"));
        } else {
            TextMessage textMessage = TextMessage.obtain(string(body, "content"));
            textMessage.setExtra(string(body, "extra"));
            content = textMessage;
        }
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            content.setUserInfo(new UserInfo(string(user, "id"), string(user, "name"), uri(user, "portrait")));
        }
        // Every received message is treated here as a private conversation, while in the RongCloud
        // SDK each message carries its own conversation type.
        Message message = Message.obtain(json.optString("senderUserId"), Conversation.ConversationType.PRIVATE, content);
        message.setSenderUserId(json.optString("senderUserId"));
        message.setUId(json.optString("uid"));
        message.setSentTime(json.optLong("sentTime"));
        message.setExtra(string(json, "extra"));
        return message;
    }

    private static Object text(Object value) {
        return value == null ? JSONObject.NULL : value.toString();
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Uri uri(JSONObject json, String key) {
        String value = string(json, key);
        return value == null ? null : Uri.parse(value);
    }

    public interface ConnectionStatusListener {

        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            UNCONNECTED("not connected"),
            CONNECTING("connecting"),
            CONNECTED("connected"),
            NETWORK_UNAVAILABLE("relay not reachable"),
            TIMEOUT("connect timed out"),
            KICKED_OFFLINE_BY_OTHER_CLIENT("logged in elsewhere"),
            TOKEN_INCORRECT("token rejected"),
            CONN_USER_BLOCKED("user blocked");

            private final String message;

            ConnectionStatus(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    public abstract static class OnReceiveMessageWrapperListener {
        /** Returns true once the message is handled. */
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        /** The stand-in keeps no local database, so it never calls this. */
        public abstract void onDatabaseOpened(DatabaseOpenStatus status);
    }

    public enum ConnectionErrorCode {
        TOKEN_INCORRECT, CONN_USER_BLOCKED, NETWORK_UNAVAILABLE
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }

    public enum ErrorCode {
        NOT_CONNECTED("not connected to the relay"),
        NOT_FOUND("unknown target"),
        REJECTED("refused by the relay");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
