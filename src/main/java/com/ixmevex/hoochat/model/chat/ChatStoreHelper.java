/*
 * Keeps chat data in SQLite in three tables: conversations unique per owner and contact, messages
 * pointing at a conversation row, and room members. Reads join each message to its conversation,
 * so a parsed message knows whether it belongs to a group. Conversation reads also attach the
 * message count and the newest message. Queries scoped to "the signed-in user" read the owner from
 * LoginApi at call time. Some write paths broadcast through MessagingApi and some don't: the
 * two-argument status update, the global id update and the member insert send nothing.
 */
package com.ixmevex.hoochat.model.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmevex.hoochat.App;
import com.voip.api.Conversation;
import com.voip.api.CustomMessage;
import com.voip.api.GroupConversation;
import com.voip.api.LoginApi;
import com.voip.api.Message;
import com.voip.api.MessagingApi;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The local chat store: the conversations and messages of each signed-in user, in SQLite. Every
 * stored message, received status and conversation change is announced through the MessagingApi
 * broadcasts. All methods are synchronized, so any thread may call them.
 */
public class ChatStoreHelper extends SQLiteOpenHelper {

    /**
     * Columns by index: 0 message key, 1 conversation key, 2 JSON body, 3 status, 4 is_sender, 5
     * time, 6 the conversation's is_group. Callers append the condition and any ORDER BY or LIMIT.
     */
    private static final String MESSAGE_QUERY = "SELECT m.key_id, m.conversation_id, m.body, m.status, m.is_sender, m.time, c.is_group"
            + " FROM message m JOIN conversation c ON c.key_id = m.conversation_id WHERE ";
    /**
     * Columns by index: 0 key, 1 contact id, 2 name, 3 icon url, 4 is_group, 5 topic, 6 message
     * count, 7 newest time. last_time is NULL when there are no messages, and SQLite sorts NULL
     * lowest, so such conversations come last under DESC.
     */
    private static final String CONVERSATION_QUERY = "SELECT key_id, contact_id, contact_name, icon_url, is_group, topic,"
            + " (SELECT COUNT(*) FROM message WHERE conversation_id = conversation.key_id),"
            + " (SELECT MAX(time) FROM message WHERE conversation_id = conversation.key_id) AS last_time FROM conversation WHERE ";

    /**
     * Shared helper, kept only while it was built with the current App object.
     */
    private static ChatStoreHelper instance;
    private final Context context;

    private ChatStoreHelper(Context context) {
        // Database file hoo_chat.db at schema version 1. The null factory gives the default
        // cursors.
        super(context, "hoo_chat.db", null, 1);
        this.context = context;
    }

    /**
     * The store of the running application.
     */
    public static synchronized ChatStoreHelper getInstance() {
        // If App.getInstance() now returns a different object than this helper was built with, a
        // new helper is made, so the helper is not tied to an old context.
        if (instance == null || instance.context != App.getInstance()) {
            instance = new ChatStoreHelper(App.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE pair gives one row per owner and contact. The CONFLICT_IGNORE inserts rely on
        // it so that creating a conversation twice is harmless.
        db.execSQL("CREATE TABLE conversation (key_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id TEXT NOT NULL,"
                + " contact_id TEXT NOT NULL, contact_name TEXT, icon_url TEXT, is_group INTEGER NOT NULL, topic TEXT,"
                + " UNIQUE (owner_id, contact_id))");
        // uuid is UNIQUE, so storing a second message with the same uuid makes insertOrThrow in
        // createNewMsg throw. SQLite still accepts many rows with a NULL uuid.
        db.execSQL("CREATE TABLE message (key_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER NOT NULL,"
                + " sender_id TEXT, uuid TEXT UNIQUE, body TEXT NOT NULL, kind INTEGER NOT NULL, status INTEGER NOT NULL,"
                + " is_sender INTEGER NOT NULL, time INTEGER NOT NULL, global_id TEXT)");
        // The composite key lets insertGroupMember ignore a member that is already recorded.
        db.execSQL("CREATE TABLE group_member (room_id TEXT NOT NULL, jid TEXT NOT NULL, PRIMARY KEY (room_id, jid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }

    /**
     * Read on every call, so each query follows whichever account is current at that moment.
     */
    private static String owner() {
        return LoginApi.currentAccount.getId();
    }

    /**
     * Stores a message of the given owner, creating its conversation when there is none. The
     * message is the owner's own when the sender is the owner. kind: 1 chat message, 2 tips; extra
     * is not used.
     */
    public synchronized Message createNewMsg(String conversationId, String senderId, String ownerId, String uuid,
                                             String messageJson, int kind, Object extra) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues conversation = new ContentValues();
        conversation.put("owner_id", ownerId);
        conversation.put("contact_id", conversationId);
        conversation.put("is_group", 0);
        // Creates a one-to-one conversation when none exists. If the row already exists, the
        // insert is ignored and its group flag, name, icon and topic stay as they were.
        db.insertWithOnConflict("conversation", null, conversation, SQLiteDatabase.CONFLICT_IGNORE);
        long conversationKey;
        // The key is looked up rather than taken from the insert, because an ignored insert
        // returns -1 instead of the existing row id.
        try (Cursor c = db.rawQuery("SELECT key_id FROM conversation WHERE owner_id = ? AND contact_id = ?",
                new String[]{ownerId, conversationId})) {
            c.moveToFirst();
            conversationKey = c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationKey);
        values.put("sender_id", senderId);
        values.put("uuid", uuid);
        values.put("body", messageJson);
        values.put("kind", kind);
        // Each new message starts at status 1. The chat screen shows 2 as failed, 3 as sent and
        // anything else as sending.
        values.put("status", 1);
        // Owner "a" storing a message from "a" marks it as the owner's own; a message from "b" is
        // stored as received.
        values.put("is_sender", ownerId.equals(senderId) ? 1 : 0);
        // Local clock at storage time. updateMsgStatus can replace it later.
        values.put("time", System.currentTimeMillis());
        long keyId = db.insertOrThrow("message", null, values);
        // Read back through the shared query, so the broadcast carries the parsed message with its
        // key, conversation and chat type filled in.
        Message message = queryMessages("m.key_id = ?", String.valueOf(keyId)).get(0);
        MessagingApi.sendMessageStatusChangeBroadcast(message);
        return message;
    }

    /** The message with this key id or uuid (key id -1: by uuid alone), or null. */
    public synchronized Message getMessageByKeyIdOrUUId(long keyId, String uuid) {
        // With a uuid, the OR matches either column. Passing -1 as the key matches no row, because
        // autoincrement keys start at 1, which leaves the uuid alone to decide.
        List<Message> messages = uuid == null ? queryMessages("m.key_id = ?", String.valueOf(keyId))
                : queryMessages("m.key_id = ? OR m.uuid = ?", String.valueOf(keyId), uuid);
        return messages.isEmpty() ? null : messages.get(0);
    }

    /** The messages with a contact, oldest first. */
    public synchronized List<Message> getMessages(String contactId) {
        // The key id breaks ties between messages stored in the same millisecond.
        return queryMessages("c.owner_id = ? AND c.contact_id = ? ORDER BY m.time, m.key_id", owner(), contactId);
    }

    /** Sets the status and, when time > 0, the message time, then announces it. */
    public synchronized void updateMsgStatus(long keyId, int status, Object extra, long time) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // A time of 0 or less leaves the stored time unchanged.
        if (time > 0) {
            values.put("time", time);
        }
        updateMessage(keyId, values);
        // Read back so the broadcast carries the new status. If the key matched no row, nothing is
        // broadcast.
        Message message = getMessageByKeyIdOrUUId(keyId, null);
        if (message != null) {
            MessagingApi.sendMessageStatusChangeBroadcast(message);
        }
    }

    /** Sets the status only; the caller announces it. */
    public synchronized void updateMsgStatus(long keyId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        updateMessage(keyId, values);
    }

    public synchronized void updateMsgGlobalId(long keyId, String globalMsgId) {
        ContentValues values = new ContentValues();
        values.put("global_id", globalMsgId);
        updateMessage(keyId, values);
    }

    private void updateMessage(long keyId, ContentValues values) {
        getWritableDatabase().update("message", values, "key_id = ?", new String[]{String.valueOf(keyId)});
    }

    /**
     * Parses each row's JSON body through parseMessageInfo, which picks the concrete message type.
     * The row's own columns then overwrite the key, conversation, status, sender flag and time.
     * Chat type is 2 for a group conversation and 1 otherwise.
     */
    private List<Message> queryMessages(String where, String... args) {
        List<Message> messages = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(MESSAGE_QUERY + where, args)) {
            while (c.moveToNext()) {
                CustomMessage message;
                try {
                    message = MessagingApi.parseMessageInfo(c.getString(2));
                } catch (JSONException e) {
                    // A stored body that fails to parse aborts the whole query with an unchecked
                    // exception; the row is not skipped.
                    throw new IllegalStateException(e);
                }
                message.setKeyId(c.getLong(0));
                message.setConversationId(c.getLong(1));
                message.setStatus(c.getInt(3));
                message.setIsSender(c.getInt(4) != 0);
                message.setTime(c.getLong(5));
                message.setChatType(c.getInt(6) != 0 ? 2 : 1);
                messages.add(message);
            }
        }
        return messages;
    }

    /** The signed-in user's conversation with this contact or room, or null. */
    public synchronized Conversation getConversationById(String id) {
        // Scoped to the signed-in owner, because the same contact id can exist once per owner.
        List<Conversation> conversations = queryConversations("owner_id = ? AND contact_id = ?", owner(), id);
        return conversations.isEmpty() ? null : conversations.get(0);
    }

    public synchronized Conversation getConversationByKeyId(long keyId) {
        // Matches the row key alone, whatever its owner.
        List<Conversation> conversations = queryConversations("key_id = ?", String.valueOf(keyId));
        return conversations.isEmpty() ? null : conversations.get(0);
    }

    /** The signed-in user's conversations, the one with the newest message first. */
    public synchronized List<Conversation> getConversations() {
        // The key id orders conversations with equal newest times, the more recently created one
        // first.
        return queryConversations("owner_id = ? ORDER BY last_time DESC, key_id DESC", owner());
    }

    private List<Conversation> queryConversations(String where, String... args) {
        List<Conversation> conversations = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(CONVERSATION_QUERY + where, args)) {
            while (c.moveToNext()) {
                // Group rows are built from the contact id and topic; other rows from the contact
                // id, name and icon.
                Conversation conversation = c.getInt(4) != 0 ? new GroupConversation(c.getString(1), c.getString(5))
                        : new Conversation(c.getString(1), c.getString(2), c.getString(3));
                conversation.setKeyId(c.getLong(0));
                conversation.setMsgCount(c.getInt(6));
                // One extra query per conversation for its newest message, using the getMessages
                // order reversed with LIMIT 1.
                List<Message> last = queryMessages("m.conversation_id = ? ORDER BY m.time DESC, m.key_id DESC LIMIT 1",
                        String.valueOf(conversation.getKeyId()));
                conversation.setLastMessage(last.isEmpty() ? null : last.get(0));
                conversations.add(conversation);
            }
        }
        return conversations;
    }

    public synchronized void updateConversationInfo(String conversationId, String contactName, String portraitUrl) {
        ContentValues values = new ContentValues();
        values.put("contact_name", contactName);
        values.put("icon_url", portraitUrl);
        updateConversation(conversationId, values);
    }

    public synchronized void createConversationById(String id, boolean isGroup, String topic) {
        ContentValues values = new ContentValues();
        values.put("owner_id", owner());
        values.put("contact_id", id);
        values.put("is_group", isGroup ? 1 : 0);
        values.put("topic", topic);
        // Ignored if the owner already has this id, so an existing conversation keeps its group
        // flag and topic. The change broadcast is sent either way.
        getWritableDatabase().insertWithOnConflict("conversation", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        MessagingApi.sendConversationChangeBroadcast(id);
    }

    public synchronized void updateConversationTopicById(String id, String topic) {
        ContentValues values = new ContentValues();
        values.put("topic", topic);
        updateConversation(id, values);
    }

    private void updateConversation(String id, ContentValues values) {
        // Touches only the signed-in owner's row. The broadcast goes out even when no row matched.
        getWritableDatabase().update("conversation", values, "owner_id = ? AND contact_id = ?", new String[]{owner(), id});
        MessagingApi.sendConversationChangeBroadcast(id);
    }

    /** The member's jid when it is recorded in the room, else null. */
    public synchronized String getGroupMembersByUserId(String roomId, String jid) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT jid FROM group_member WHERE room_id = ? AND jid = ?",
                new String[]{roomId, jid})) {
            // Returns the jid as stored, or null when the pair isn't recorded.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public synchronized void insertGroupMember(String roomId, String jid) {
        ContentValues values = new ContentValues();
        values.put("room_id", roomId);
        values.put("jid", jid);
        getWritableDatabase().insertWithOnConflict("group_member", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
