/*
 * Stand-in for the app's backend (not the real server): the chat relay that the IM client stand-in
 * connects to. TCP, one JSON object per line (UTF-8). A client authenticates with its IM token,
 * sends to a target's relay id ("JSB_HOO_<user id>") and receives what others sent, queued while
 * it is offline. A second connection of the same user kicks the older one.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ChatRelay {
    static final String PREFIX = "JSB_HOO_";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final Store store;
    private final ServerSocket serverSocket;
    private final Map<String, Client> online = new HashMap<>();
    private final Map<String, List<JsonObject>> queued = new HashMap<>();

    private class Client {
        final Socket socket;
        final Writer out;
        String relayId;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(JsonObject message) {
            try {
                out.write(GSON.toJson(message) + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    ChatRelay(Store store, int port) throws IOException {
        this.store = store;
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "chat-relay");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Client c : online.values()) c.close();
            online.clear();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "chat-relay-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            client = new Client(socket);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JsonObject m = JsonParser.parseString(line).getAsJsonObject();
                String type = Store.str(m, "type");
                if ("auth".equals(type)) auth(client, Store.str(m, "token"));
                else if ("send".equals(type) && client.relayId != null) route(client, m);
                else client.send(reply("error", Store.str(m, "uid"), "NOT_AUTHORIZED"));
            }
        } catch (Exception ignored) {
            // a closed or broken connection ends this client
        } finally {
            if (client != null) {
                synchronized (this) {
                    if (client.relayId != null && online.get(client.relayId) == client) online.remove(client.relayId);
                }
                client.close();
            }
        }
    }

    private void auth(Client client, String token) {
        Store.User user = store.userByImToken(token);
        if (user == null || user.banned) {
            client.send(reply("auth_fail", null, user == null ? "TOKEN_INCORRECT" : "CONN_USER_BLOCKED"));
            client.close();
            return;
        }
        client.relayId = PREFIX + user.id;
        JsonObject ok = new JsonObject();
        ok.addProperty("type", "auth_ok");
        ok.addProperty("userId", client.relayId);
        client.send(ok);
        List<JsonObject> pending;
        synchronized (this) {
            Client older = online.put(client.relayId, client);
            if (older != null && older != client) {
                JsonObject kicked = new JsonObject();
                kicked.addProperty("type", "kicked");
                older.send(kicked);
                older.close();
            }
            pending = queued.remove(client.relayId);
        }
        if (pending != null) for (JsonObject m : pending) client.send(m);
    }

    private void route(Client from, JsonObject m) {
        String target = Store.str(m, "targetId");
        String uid = Store.str(m, "uid");
        if (target == null || !target.startsWith(PREFIX) || store.user(target.substring(PREFIX.length())) == null) {
            from.send(reply("error", uid, "NOT_FOUND"));
            return;
        }
        long sentTime = System.currentTimeMillis();
        JsonObject message = new JsonObject();
        message.addProperty("type", "message");
        message.addProperty("uid", uid);
        message.addProperty("senderUserId", from.relayId);
        message.addProperty("targetId", target);
        message.addProperty("sentTime", sentTime);
        message.addProperty("objectName", Store.str(m, "objectName"));
        message.add("content", m.get("content"));
        message.add("extra", m.get("extra"));
        message.add("user", m.get("user"));
        deliver(target, message);
        JsonObject ack = reply("ack", uid, null);
        ack.addProperty("sentTime", sentTime);
        from.send(ack);
    }

    private void deliver(String target, JsonObject message) {
        Client to;
        synchronized (this) {
            to = online.get(target);
            if (to == null) queued.computeIfAbsent(target, k -> new ArrayList<>()).add(message);
        }
        if (to != null) to.send(message);
    }

    /** A text message from one member to another, routed like a client's send. */
    void sendText(String fromUserId, String toUserId, String text) {
        JsonObject content = new JsonObject();
        content.addProperty("content", text);
        content.add("extra", null);
        JsonObject message = new JsonObject();
        message.addProperty("type", "message");
        message.addProperty("uid", UUID.randomUUID().toString());
        message.addProperty("senderUserId", PREFIX + fromUserId);
        message.addProperty("targetId", PREFIX + toUserId);
        message.addProperty("sentTime", System.currentTimeMillis());
        message.addProperty("objectName", "RC:TxtMsg");
        message.add("content", content);
        message.add("extra", null);
        Store.User sender = store.user(fromUserId);
        if (sender != null) {
            JsonObject user = new JsonObject();
            user.addProperty("id", PREFIX + fromUserId);
            user.addProperty("name", sender.get("nickname"));
            user.addProperty("portrait", sender.get("icon_url"));
            message.add("user", user);
        } else {
            message.add("user", null);
        }
        deliver(PREFIX + toUserId, message);
    }

    private static JsonObject reply(String type, String uid, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        if (uid != null) o.addProperty("uid", uid);
        if (code != null) o.addProperty("code", code);
        return o;
    }
}
