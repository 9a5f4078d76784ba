/*
 * Robolectric tests of the chat tab, the one-to-one chat screen and message delivery through the
 * relay. Each test signs members in with TestSupport and launches the app until the shared
 * XmppConnection reports an authenticated login. Where a second client is needed, the test opens
 * its own socket to the relay and speaks its newline-delimited JSON: an auth line answered by
 * auth_ok, then send lines. Before each test the connection singleton is closed, so every wait for
 * a login sees a fresh one. After each test the extra socket is closed.
 */
package com.ixmevex.hoochat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout;

import com.google.android.material.tabs.TabLayout;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.model.chat.ChatStoreHelper;
import com.ixmevex.hoochat.model.chat.XmppConnection;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.voip.api.Conversation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The chat tab, the chat screen, sending and receiving through the relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Shared by every test in the JVM and only ever incremented, so each generated email differs
     * from all earlier ones. Several tests also append it to message uids, which keeps those uids
     * different between tests.
     */
    private static int count;
    /**
     * The second client's socket; relayAs replaces it on each call, and only the socket held here
     * when the test ends is closed by closeOtherSide.
     */
    private Socket otherSide;

    @Before
    public void disconnect() {
        // Runs before each test, so a login left by an earlier test cannot satisfy a later
        // isAuthenticated wait.
        XmppConnection.getInstance().closeConnection(true);
    }

    @After
    public void closeOtherSide() throws Exception {
        // Still null when the test never called relayAs.
        if (otherSide != null) {
            otherSide.close();
        }
    }

    private static String email(String name) {
        // The counter is incremented before it is used: with count at 4 and name "max", the local
        // part becomes chat-max-5.
        return "chat-" + name + "-" + (++count) + "@example.com";
    }

    /** Signs a member in through the launcher and waits for the chat login. */
    private static UserInfo launched(String name) {
        UserInfo me = TestSupport.signedIn(email(name), name, 1);
        // Building the launcher is what leads to the next screen and the chat login; startNext
        // then creates the activity it started.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestSupport.startNext();
        // idleUntil returns when its time runs out; the constant-false waits used as pauses in
        // these tests depend on that. The assert on the next line is what fails the test when the
        // login never happens.
        TestSupport.idleUntil(() -> XmppConnection.getInstance().isAuthenticated(), 10000);
        assertTrue(XmppConnection.getInstance().isAuthenticated());
        return me;
    }

    /** Connects to the relay as another member, as a second client would. */
    private BufferedReader relayAs(UserInfo other) throws Exception {
        // The relay address is "host:port"; for example, "localhost:9000" gives the host localhost
        // and the port 9000.
        otherSide = new Socket(TestSupport.server().relayAddress().split(":")[0],
                Integer.parseInt(TestSupport.server().relayAddress().split(":")[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(otherSide.getInputStream(), StandardCharsets.UTF_8));
        // Authenticates with the other member's imToken. The first line back must be auth_ok, so
        // any later readLine on the returned reader yields relayed traffic rather than the
        // handshake.
        write(new JSONObject().put("type", "auth").put("token", other.imToken));
        assertEquals("auth_ok", new JSONObject(in.readLine()).getString("type"));
        return in;
    }

    private void write(JSONObject json) throws Exception {
        // A new writer for each message, never closed, because closing an OutputStreamWriter
        // closes the socket's stream and with it the socket.
        Writer out = new OutputStreamWriter(otherSide.getOutputStream(), StandardCharsets.UTF_8);
        // The trailing newline frames the message; the relay's replies are also read one line at a
        // time.
        out.write(json + "\n");
        out.flush();
    }

    private void sendFromOther(String uid, String to, String text, JSONObject user) throws Exception {
        // The recipient id goes in with the JSB_HOO_ prefix, the same prefix the relay puts on
        // senderUserId. A null user becomes JSONObject.NULL because org.json drops a key that is
        // put with a plain null; this way the key is always sent.
        write(new JSONObject().put("type", "send").put("uid", uid).put("targetId", "JSB_HOO_" + to)
                .put("objectName", "RC:TxtMsg").put("content", new JSONObject().put("content", text))
                .put("user", user == null ? JSONObject.NULL : user));
    }

    private static SingleChatImActivity openChat(String contactId, String name) {
        // Starts the chat screen for the given contact; startNext then builds the activity that
        // was started.
        SingleChatImActivity.launchToSingleChatIm(RuntimeEnvironment.getApplication(), new Conversation(contactId, name, null));
        return TestSupport.startNext();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Robolectric does not lay out views on its own, and a RecyclerView binds view holders
        // only during layout. The 480 by 2000 pass makes the first rows exist. Without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView list, int position, int id) {
        // Throws a NullPointerException if the row at that position was not laid out.
        return ((TextView) row(list, position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void chatTabListsConversationsNewestFirstWithTheWelcomeTipAndOpensTheChat() {
        UserInfo other = TestSupport.signedIn(email("olivia"), "Olivia", 2);
        String myEmail = email("max");
        UserInfo me = TestSupport.signedIn(myEmail, "Max", 1);
        TestSupport.server().store().like(other.getId(), me.getId());
        // Signs in through the real form instead of launched(), so the login button drives both
        // the session and the chat login.
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        ((CommonInput) sign.findViewById(R.id.email)).setText(myEmail);
        ((CommonInput) sign.findViewById(R.id.password)).setText("secret1");
        sign.findViewById(R.id.btRequest).performClick();
        // Waits for the chat login and for the next activity start together, so startNext has an
        // intent to build.
        TestSupport.idleUntil(() -> XmppConnection.getInstance().isAuthenticated()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        MainActivity main = TestSupport.startNext();
        // Index 3 of the bottom tabs is the chat tab; selecting it before the message arrives lets
        // the badge count it.
        TabLayout.Tab chatTab = ((TabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(3);
        chatTab.select();
        BGABadgeRelativeLayout badge = chatTab.getCustomView().findViewById(R.id.tab_badge);
        TestSupport.server().sendText(other.getId(), me.getId(), "Hello Max");
        RecyclerView list = main.findViewById(R.id.chat_conversation_list);
        // Two rows are expected: the conversation with the new message and the support row with
        // the welcome tip.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2, 10000);

        // Newest first: the conversation that just received a message is at position 0, above the
        // support row.
        assertEquals("Olivia", text(list, 0, R.id.chat_conversation_name));
        assertEquals("Hello Max", text(list, 0, R.id.chat_conversation_message));
        assertEquals(main.getString(R.string.hoo_support), text(list, 1, R.id.chat_conversation_name));
        assertEquals(main.getString(R.string.chat_welcome_tips), text(list, 1, R.id.chat_conversation_message));
        assertTrue(main.findViewById(R.id.chat_contacts_container).isShown());
        // One unread message gives badge text "1".
        assertEquals("1", badge.getBadgeViewHelper().getBadgeText());
        row(list, 0).itemView.performClick();
        // getNextStartedActivity removes the intent from the queue while reading it.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleChatImActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other.getId(), chat.getStringExtra("contactId"));
    }

    @Test
    public void chatScreenSendsTextToTheRelayAndMarksItSent() throws Exception {
        UserInfo other = TestSupport.signedIn(email("olivia"), "Olivia", 2);
        BufferedReader otherInbox = relayAs(other);
        UserInfo me = launched("max");
        TestSupport.server().sendText(other.getId(), me.getId(), "Hello Max");
        // Waits until the message is in the local store, so the chat screen opens with it already
        // as its first row.
        TestSupport.idleUntil(() -> ChatStoreHelper.getInstance().getMessages(other.getId()).size() == 1, 10000);
        SingleChatImActivity chat = openChat(other.getId(), "Olivia");
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        assertEquals("Olivia", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        assertEquals("Hello Max", text(list, 0, R.id.chat_message_text));
        ((TextView) chat.findViewById(R.id.chat_input)).setText("Hi Olivia");
        chat.findViewById(R.id.chat_send).performClick();
        // Waits for a second row and for that row's status to read as sent; the row can appear
        // before its status changes.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2
                && chat.getString(R.string.chat_status_sent).equals(text(list, 1, R.id.chat_message_status)), 10000);

        assertEquals("Hi Olivia", text(list, 1, R.id.chat_message_text));
        assertEquals(chat.getString(R.string.chat_status_sent), text(list, 1, R.id.chat_message_status));
        // Blocks until the relay forwards my message, the first line after auth_ok on this socket.
        JSONObject received = new JSONObject(otherInbox.readLine());
        assertEquals("JSB_HOO_" + me.getId(), received.getString("senderUserId"));
        assertEquals("Hi Olivia", received.getJSONObject("content").getString("content"));
        // Sending keeps the contact name that was passed when the chat was opened.
        assertEquals("Olivia", ChatStoreHelper.getInstance().getConversationById(other.getId()).getContactName());
    }

    @Test
    public void notConnectedMarksTheMessageFailedAndStartsALogin() {
        UserInfo other = TestSupport.signedIn(email("olivia"), "Olivia", 2);
        launched("max");
        SingleChatImActivity chat = openChat(other.getId(), "Olivia");
        // Closes the connection after the screen is built, so the send below happens while logged
        // out.
        XmppConnection.getInstance().closeConnection(true);
        ((TextView) chat.findViewById(R.id.chat_input)).setText("Are you there?");
        chat.findViewById(R.id.chat_send).performClick();
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1
                && chat.getString(R.string.chat_status_failed).equals(text(list, 0, R.id.chat_message_status)), 10000);

        assertEquals(chat.getString(R.string.chat_status_failed), text(list, 0, R.id.chat_message_status));
        // After the failed send the chat login is expected to start again and succeed within ten
        // seconds.
        TestSupport.idleUntil(() -> XmppConnection.getInstance().isAuthenticated(), 10000);
        assertTrue(XmppConnection.getInstance().isAuthenticated());
    }

    @Test
    public void receivedMessageIsStoredOnceAndShowsInTheOpenChat() throws Exception {
        UserInfo other = TestSupport.signedIn(email("olivia"), "Olivia", 2);
        relayAs(other);
        UserInfo me = launched("max");
        SingleChatImActivity chat = openChat(other.getId(), "Olivia");
        // Appending count gives this uid a value that differs between test runs in the same JVM.
        sendFromOther("same-uid-" + count, me.getId(), "Hi from Olivia", null);
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() >= 1, 10000);
        sendFromOther("next-uid-" + count, me.getId(), "Still there?", null);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() >= 2, 10000);
        // A 300 ms pause lets any further delivery arrive before the count is checked to be
        // exactly two.
        TestSupport.idleUntil(() -> false, 300);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hi from Olivia", text(list, 0, R.id.chat_message_text));
        assertEquals("Still there?", text(list, 1, R.id.chat_message_text));
    }

    @Test
    public void unnamedConversationTakesItsNameFromTheMessageOrTheProfile() throws Exception {
        UserInfo other = TestSupport.signedIn(email("olivia"), "Olivia", 2);
        UserInfo third = TestSupport.signedIn(email("nora"), "Nora", 2);
        relayAs(other);
        UserInfo me = launched("max");
        // This message carries its own user object with a name and a portrait, which should name
        // the conversation.
        sendFromOther("named-" + count, me.getId(), "Hi", new JSONObject().put("id", "JSB_HOO_" + other.getId())
                .put("name", "Liv").put("portrait", "http://127.0.0.1/liv.jpg"));
        // Closed here because relayAs replaces otherSide, and closeOtherSide would only close the
        // second socket.
        otherSide.close();
        relayAs(third);
        // No user object: this conversation gets its name from the sender's profile instead.
        sendFromOther("unnamed-" + count, me.getId(), "Hey", null);
        ChatStoreHelper store = ChatStoreHelper.getInstance();
        // Both conversations must exist and have a name; the messages come over two sockets and
        // can be stored in either order.
        TestSupport.idleUntil(() -> store.getConversationById(third.getId()) != null
                && store.getConversationById(third.getId()).getContactName() != null
                && store.getConversationById(other.getId()) != null
                && store.getConversationById(other.getId()).getContactName() != null, 10000);

        assertEquals("Liv", store.getConversationById(other.getId()).getContactName());
        assertEquals("http://127.0.0.1/liv.jpg", store.getConversationById(other.getId()).getIconUrl());
        assertEquals("Nora", store.getConversationById(third.getId()).getContactName());
    }
}
