/*
 * Shows a one-to-one chat with the contact named by the launch extras. The message list is read
 * from ChatStoreHelper for that contact and reloaded, then scrolled to the newest message, on
 * every message status broadcast. Sending writes the message to the store before delivery, so it
 * shows at once as sending. If the conversation has no name yet, the extras' name and icon are
 * copied into it.
 */
package com.ixmevex.hoochat.page.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.model.chat.ChatStoreHelper;
import com.ixmevex.hoochat.model.chat.XmppConnection;
import com.ixmevex.hoochat.utils.MessageUtils;
import com.voip.api.Conversation;
import com.voip.api.FileMessage;
import com.voip.api.LoginApi;
import com.voip.api.Message;
import com.voip.api.MessagingApi;
import com.voip.api.TextMessage;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The chat with one contact: its messages, oldest first, and a text input. A text is stored, then
 * sent through XmppConnection; the store's broadcasts show its status and new messages.
 */
public class SingleChatImActivity extends BaseActivity {

    /**
     * Extra keys written by launchToSingleChatIm and read back in initView; the two must match.
     */
    private static final String EXTRA_CONTACT_ID = "contactId";
    private static final String EXTRA_CONTACT_NAME = "contactName";
    private static final String EXTRA_ICON_URL = "iconUrl";

    private String contactId;
    private String contactName;
    private String iconUrl;
    private RecyclerView messageList;
    private EditText input;
    private BaseRecyclerAdapter<Message, RecyclerViewHolder> messageAdapter;

    /**
     * Any status broadcast, even one for a message in another chat, reloads this contact's list.
     */
    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    public static void launchToSingleChatIm(Context context, Conversation conversation) {
        Intent intent = new Intent(context, SingleChatImActivity.class);
        intent.putExtra(EXTRA_CONTACT_ID, conversation.getContactId());
        intent.putExtra(EXTRA_CONTACT_NAME, conversation.getContactName());
        intent.putExtra(EXTRA_ICON_URL, conversation.getIconUrl());
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK; Android throws without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.chat_activity_single;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Each value is null if the launcher did not supply it.
        contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);
        contactName = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
        iconUrl = getIntent().getStringExtra(EXTRA_ICON_URL);
        TextView title = bind(R.id.chat_title);
        title.setText(contactName);
        bind(R.id.chat_back).setOnClickListener(v -> finish());
        input = bind(R.id.chat_input);
        bind(R.id.chat_send).setOnClickListener(v -> send());

        messageList = bind(R.id.chat_message_list);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageAdapter = new BaseRecyclerAdapter<Message, RecyclerViewHolder>(this, new ArrayList<>()) {
            @Override
            public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
                return new RecyclerViewHolder(context, itemView);
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position, Message item) {
                // Only text and file messages are bubbles: the user's own at the end, the
                // contact's at the start. Any other type, such as a tip, is centred with the tip
                // background.
                boolean chat = item instanceof TextMessage || item instanceof FileMessage;
                ((LinearLayout) holder.getView(R.id.chat_message_root)).setGravity(
                        !chat ? Gravity.CENTER_HORIZONTAL : item.isSender() ? Gravity.END : Gravity.START);
                TextView text = holder.getTextView(R.id.chat_message_text);
                text.setText(MessageUtils.getDisplayText(mContext, item));
                text.setBackgroundResource(!chat ? R.color.chat_tip_background
                        : item.isSender() ? R.color.chat_bubble_mine : R.color.chat_bubble_other);
                TextView status = holder.getTextView(R.id.chat_message_status);
                // The status line shows only for the user's own messages.
                status.setVisibility(item.isSender() ? View.VISIBLE : View.GONE);
                // Status 2 shows failed, 3 shows sent, and any other value, including the initial
                // 1, shows sending.
                status.setText(item.getStatus() == 2 ? R.string.chat_status_failed
                        : item.getStatus() == 3 ? R.string.chat_status_sent : R.string.chat_status_sending);
            }

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.chat_item_message;
            }
        };
        messageList.setAdapter(messageAdapter);
        loadMessages();
    }

    /**
     * An empty text sends nothing. A new conversation takes the contact's name and portrait.
     */
    private void send() {
        // Trimmed first, so input made only of spaces counts as empty and sends nothing.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        String me = LoginApi.currentAccount.getId();
        // The same uuid is stored with the row and sent with the message, which links the two.
        String uuid = UUID.randomUUID().toString();
        String messageBody = TextMessage.getTextJson(text, new Message.Options());
        ChatStoreHelper store = ChatStoreHelper.getInstance();
        // Sender and owner are both the current user, so the row is the user's own. This call also
        // creates the conversation if needed and sends the status broadcast that reloads the list.
        store.createNewMsg(contactId, me, me, uuid, messageBody, 1, null);
        // The conversation exists at this point because createNewMsg just created or found it, so
        // the lookup does not return null.
        if (TextUtils.isEmpty(store.getConversationById(contactId).getContactName())) {
            store.updateConversationInfo(contactId, contactName, iconUrl);
        }
        // The input is cleared only after the message has been stored.
        input.setText("");
        XmppConnection.getInstance().sendSingleMessage(contactId, uuid, messageBody);
    }

    /**
     * Reloads from the store in full, replacing the adapter's list in place.
     */
    private void loadMessages() {
        messageAdapter.getDatas().clear();
        messageAdapter.getDatas().addAll(ChatStoreHelper.getInstance().getMessages(contactId));
        messageAdapter.notifyDataSetChanged();
        if (messageAdapter.getItemCount() > 0) {
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        // Only status changes are registered here; conversation changes don't alter this screen's
        // message list.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter(MessagingApi.ACTION_MESSAGE_STATUS_CHANGED));
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
    }
}
