/*
 * Binds each settings row to onClick, which opens another screen, a web page or a confirm dialog,
 * or calls the server through ApiManager. Server callbacks show data.msg as a toast on failure.
 * The block list is a panel in the same layout: opening it shows the panel and loads the first
 * page into the adapter, and onBackPressed hides it before leaving. Hiding the account restarts
 * the task on another page; deleting it or logging out hands over to App.logout.
 */
package com.ixmevex.hoochat.page.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.H5Activity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.contacts.BlockListAdapter;
import com.ixmevex.hoochat.page.login.ChangePasswordActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Account settings: password, block list, hide or delete the account, feedback, terms, rating and
 * log out. The block list opens over the settings; back closes it first.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shown over the rows by the block list row; its visibility decides what back does.
     */
    View blockPanel;
    /**
     * Starts with an empty list; loadBlockList replaces its data each time the panel opens.
     */
    BlockListAdapter blockListAdapter;

    @Override
    public int getRootLayoutId() {
        return R.layout.pa_activity_setting;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                // Goes through onBackPressed, so the top bar's back button also closes an open
                // block panel first.
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View v) {
            }
        });
        // Every row shares this activity as its click listener and onClick tells them apart by
        // view id, so a new row needs its id here and a branch in onClick.
        int[] rows = {R.id.pa_change_password, R.id.pa_block_list, R.id.pa_hide_account, R.id.pa_feedback, R.id.pa_rate,
                R.id.pa_terms, R.id.pa_privacy, R.id.pa_logout, R.id.pa_delete_account};
        for (int row : rows) {
            bind(row).setOnClickListener(this);
        }
        blockPanel = bind(R.id.pa_block_panel);
        RecyclerView blockRecycler = bind(R.id.pa_block_recycler);
        blockRecycler.setLayoutManager(new LinearLayoutManager(this));
        blockListAdapter = new BlockListAdapter(this, new ArrayList<>());
        blockRecycler.setAdapter(blockListAdapter);
    }

    @Override
    public void onBackPressed() {
        // With the panel open, the first back only hides it and the second leaves the screen.
        if (blockPanel.getVisibility() == View.VISIBLE) {
            blockPanel.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pa_change_password) {
            Bundle bundle = new Bundle();
            bundle.putString(Constants.DATA_KEY, "changePassword");
            lunchActivity(ChangePasswordActivity.class, bundle);
        } else if (id == R.id.pa_block_list) {
            // The panel shows before the request returns, so until then it holds whatever the last
            // load left.
            blockPanel.setVisibility(View.VISIBLE);
            loadBlockList();
        } else if (id == R.id.pa_hide_account) {
            // Nothing is sent until OK is tapped; cancel has no listener and just closes the
            // dialog.
            DialogManager.showOKCancelDialog(this, getString(R.string.pa_hide_account), getString(R.string.pa_hide_account_tips),
                    (dialog, which) -> hideAccount(), null);
        } else if (id == R.id.pa_delete_account) {
            DialogManager.showOKCancelDialog(this, getString(R.string.pa_delete_account), getString(R.string.pa_delete_account_tips),
                    (dialog, which) -> ApiManager.getInstance().deleteAccount(this, data -> {
                        if (data.success) {
                            App.getInstance().logout(this, 0);
                        } else {
                            showToast(data.msg);
                        }
                    }), null);
        } else if (id == R.id.pa_feedback) {
            showFeedbackDialog();
        } else if (id == R.id.pa_rate) {
            DialogManager.rateNow(this);
        } else if (id == R.id.pa_terms) {
            H5Activity.goActivity(this, getString(R.string.pa_terms), Constants.TERMS_URL, null);
        } else if (id == R.id.pa_privacy) {
            H5Activity.goActivity(this, getString(R.string.pa_privacy), Constants.PRIVACY_URL, null);
        } else if (id == R.id.pa_logout) {
            DialogManager.showOKCancelDialog(this, getString(R.string.pa_logout), getString(R.string.pa_logout_tips),
                    (dialog, which) -> App.getInstance().logout(this, 0), null);
        }
    }

    private void loadBlockList() {
        // Asks only for page 1 with PAGE_SIZE entries, so entries past the first page are not
        // loaded.
        ApiManager.getInstance().getblacklist(this, "1", "" + Constants.PAGE_SIZE, data -> {
            if (data.success) {
                // data.data is turned back into JSON text with toString and parsed into the card
                // list.
                List<CardEntity> cards = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                blockListAdapter.setDatas(cards);
                blockListAdapter.notifyDataSetChanged();
                // The empty view follows each result: shown for an empty list, hidden otherwise.
                bind(R.id.pa_block_empty).setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                showToast(data.msg);
            }
        });
    }

    /**
     * A hidden account only sees the hidden-account page (CommonActivity 15), as after a login.
     */
    private void hideAccount() {
        ApiManager.getInstance().hiddenAccount(this, "1", data -> {
            if (data.success) {
                Intent intent = new Intent(this, CommonActivity.class);
                intent.putExtra(Constants.DATA_KEY, 15);
                // NEW_TASK with CLEAR_TASK drops this and every other activity of the task, so
                // back cannot return to the settings.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                showToast(data.msg);
            }
        });
    }

    private void showFeedbackDialog() {
        EditText content = new EditText(this);
        content.setHint(R.string.pa_feedback_hint);
        content.setMinLines(4);
        new AlertDialog.Builder(this).setTitle(R.string.pa_feedback).setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Empty text sends nothing; the button still closes the dialog.
                    if (TextUtils.isEmpty(content.getText())) {
                        return;
                    }
                    // The dialog's title string is sent as the feedback's first text, followed by
                    // what the user typed.
                    ApiManager.getInstance().feedback(this, getString(R.string.pa_feedback), content.getText().toString(), null,
                            new ApiManager.RequestUploadCallbackListenser() {
                                @Override
                                public void callback(ResponseData data) {
                                    // Thanks text on success, the server's message otherwise.
                                    showToast(data.success ? getString(R.string.pa_feedback_thanks) : data.msg);
                                }

                                @Override
                                public void onProgress(String path, long progress, long total, boolean done) {
                                }
                            });
                }).show();
    }
}
