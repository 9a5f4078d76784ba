/*
 * Shows a page with one button whose tap sends a single ApiManager.normalAccount request behind a
 * blocking dialog. A successful reply moves the user on to MainActivity and closes the host
 * activity; a failed one keeps the page and shows the server's message.
 */
package com.ixmevex.hoochat.page.common;

import android.content.Intent;
import android.os.Bundle;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.http.ApiManager;

/**
 * CommonActivity page 15, shown at login for a hidden account: showing it again opens the main
 * screen.
 */
public class HiddenAccountFragment extends BaseFragment {

    @Override
    public int getRootLayoutId() {
        return R.layout.pa_fragment_hidden_account;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        bind(R.id.pa_hidden_show).setOnClickListener(v -> {
            showIosDialog();
            ApiManager.getInstance().normalAccount(getActivity(), data -> {
                // The dialog is closed before branching, so it is dismissed on both success and
                // failure.
                closeIosDialog();
                if (data.success) {
                    ((BaseActivity) getActivity()).lunchActivity(MainActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().finish();
                } else {
                    showToast(data.msg);
                }
            });
        });
    }
}
