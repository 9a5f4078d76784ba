/*
 * Shows a boost page whose button calls ApiManager.usingBoost behind a progress dialog. On success
 * it sends EVENT_BOOST_INFO_CHANGED locally and closes the host activity. On failure the page
 * stays open and shows the returned message as a toast.
 */
package com.ixmevex.hoochat.page.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.http.ApiManager;

/**
 * CommonActivity page 10: uses the member's boost, then tells the popular lists to reload.
 */
public class BoostFragment extends BaseFragment {

    @Override
    public int getRootLayoutId() {
        return R.layout.pa_fragment_boost;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {
            }
        });
        bind(R.id.pa_boost_now).setOnClickListener(v -> {
            showIosDialog();
            ApiManager.getInstance().usingBoost(getActivity(), data -> {
                // The dialog is closed first, so it goes away on both success and failure.
                closeIosDialog();
                if (data.success) {
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.EVENT_BOOST_INFO_CHANGED));
                    getActivity().finish();
                } else {
                    showToast(data.msg);
                }
            });
        });
    }
}
