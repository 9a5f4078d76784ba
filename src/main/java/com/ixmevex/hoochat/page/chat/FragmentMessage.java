/*
 * Shows the signed-in user's conversations below an embedded contacts fragment and mirrors that
 * fragment's counts on the host's tab badge. The list is loaded from ChatStoreHelper in initView
 * and reloaded in full on each message status or conversation change broadcast while the receiver
 * is registered. Tapping a row opens the chat with that conversation's contact.
 */
package com.ixmevex.hoochat.page.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.model.chat.ChatStoreHelper;
import com.ixmevex.hoochat.page.contacts.FragmentContacts;
import com.ixmevex.hoochat.utils.BasisTimesUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.MessageUtils;
import com.voip.api.Conversation;
import com.voip.api.MessagingApi;

import java.util.ArrayList;

/**
 * The chat tab: who liked me, who viewed me and who I liked above the conversations, newest first.
 * The number of new likes and views is the tab's badge; it drops by one when a new card is viewed.
 */
public class FragmentMessage extends BaseFragment {

    private BaseRecyclerAdapter<Conversation, RecyclerViewHolder> conversationAdapter;
    /**
     * Last total reported by the contacts fragment, less one per new card viewed, and never below
     * zero.
     */
    private int newCount;

    /**
     * Any matching broadcast reloads the whole list, whichever conversation changed.
     */
    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConversations();
        }
    };

    @Override
    public int getRootLayoutId() {
        return R.layout.chat_fragment_message;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Looked up first, so a recreated fragment reuses the child the fragment manager restored
        // instead of adding a second one in the same container.
        FragmentContacts contacts = (FragmentContacts) getChildFragmentManager().findFragmentById(R.id.chat_contacts_container);
        if (contacts == null) {
            contacts = new FragmentContacts();
            getChildFragmentManager().beginTransaction().replace(R.id.chat_contacts_container, contacts).commit();
        }
        // Both listeners are set whether the child is new or restored, so the badge follows either
        // one.
        contacts.setNotifyTotalCountListener(count -> {
            newCount = count;
            updateBadge();
        });
        contacts.setNotifyViewNewLookListener(() -> {
            // For example, a badge of 1 drops to 0 on a view, and a further view keeps it at 0.
            newCount = Math.max(0, newCount - 1);
            updateBadge();
        });

        RecyclerView conversationList = bind(R.id.chat_conversation_list);
        conversationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        conversationAdapter = new BaseRecyclerAdapter<Conversation, RecyclerViewHolder>(getActivity(), new ArrayList<>()) {
            @Override
            public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
                return new RecyclerViewHolder(context, itemView);
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position, Conversation item) {
                holder.getTextView(R.id.chat_conversation_name).setText(item.getContactName());
                ImageUtils.loadThumbnail(mContext, holder.getImageView(R.id.chat_conversation_icon), item.getIconUrl(), -1, item.getContactName());
                boolean hasMessage = item.getLastMessage() != null;
                holder.getTextView(R.id.chat_conversation_message).setText(hasMessage ? MessageUtils.getDisplayText(mContext, item.getLastMessage()) : "");
                // The newest message time, in milliseconds, is passed as a string. Without a
                // message, both the text and the time are blank.
                holder.getTextView(R.id.chat_conversation_time).setText(hasMessage ? BasisTimesUtils.getTimeStateNew(String.valueOf(item.getLastMessage().getTime())) : "");
            }

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.chat_item_conversation;
            }
        };
        // The position indexes the adapter's current list, which loadConversations replaces in
        // place.
        conversationAdapter.setOnItemClickListener((view, position) ->
                SingleChatImActivity.launchToSingleChatIm(getActivity(), conversationAdapter.getDatas().get(position)));
        conversationList.setAdapter(conversationAdapter);
        loadConversations();
    }

    private void updateBadge() {
        // Only a MainActivity host shows the badge. Under any other host the count is still
        // tracked but not displayed.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateBadge(this, newCount);
        }
    }

    private void loadConversations() {
        // Cleared and refilled in place, because the adapter holds this same list object.
        conversationAdapter.getDatas().clear();
        conversationAdapter.getDatas().addAll(ChatStoreHelper.getInstance().getConversations());
        conversationAdapter.notifyDataSetChanged();
    }

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        // Both message status and conversation changes alter what the rows show, so both actions
        // are registered.
        IntentFilter filter = new IntentFilter(MessagingApi.ACTION_MESSAGE_STATUS_CHANGED);
        filter.addAction(MessagingApi.ACTION_CONVERSATION_CHANGED);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(chatReceiver, filter);
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(chatReceiver);
    }
}
