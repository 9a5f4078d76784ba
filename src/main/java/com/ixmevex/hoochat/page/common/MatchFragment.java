/*
 * Shows the matched member from the CardEntity passed in the fragment arguments, with their name
 * and avatar. It offers two exits, and both finish the host activity: a chat button turns the card
 * into a conversation and opens SingleChatImActivity, and a back button just closes.
 */
package com.ixmevex.hoochat.page.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.utils.ImageUtils;

/**
 * CommonActivity page 12: the liked member liked back. Opens a chat with them or goes back.
 */
public class MatchFragment extends BaseFragment {

    @Override
    public int getRootLayoutId() {
        return R.layout.pa_fragment_match;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The arguments must carry the card under GROUPKD_KEY; if they don't, the reads below
        // fail.
        CardEntity card = getArguments().getParcelable(Constants.GROUPKD_KEY);
        TextView name = bind(R.id.pa_match_name);
        name.setText(card.name);
        // The thumbnail is used when present; an empty or null thumb falls back to the full avatar
        // URL.
        String thumbUrl = TextUtils.isEmpty(card.thumb) ? card.avatar : card.thumb;
        ImageUtils.loadThumbnail(mContext, bind(R.id.pa_match_avatar), thumbUrl, -1, card.name);
        bind(R.id.pa_match_chat).setOnClickListener(v -> {
            SingleChatImActivity.launchToSingleChatIm(getActivity(), CardEntity.ConvertCardToConversation(card));
            // The host is finished after the chat starts, so pressing back in the chat skips this
            // page.
            getActivity().finish();
        });
        bind(R.id.pa_match_back).setOnClickListener(v -> getActivity().finish());
    }
}
