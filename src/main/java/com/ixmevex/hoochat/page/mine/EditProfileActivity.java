/*
 * Loads the stored UserInfo and hands the same object to an editor fragment and a preview
 * fragment. Both sit in one container, and a radio group switches which one is visible. Every edit
 * is passed on to the preview, and Save goes through saveProfile, which writes the profile locally
 * only after the server accepts it.
 */
package com.ixmevex.hoochat.page.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.utils.SPUtil;

/**
 * Edits the stored profile in EditProfileFragment, with PreviewProfileFragment showing every change
 * on the Preview tab. Save sends the edited profile, stores it and announces the change.
 */
public class EditProfileActivity extends BaseActivity {
    EditProfileFragment editProfileFragment;
    PreviewProfileFragment previewProfileFragment;

    @Override
    public void initView(Bundle savedInstanceState) {
        UserInfo userInfo = SPUtil.getUserInfo();
        editProfileFragment = EditProfileFragment.newInstance(userInfo);
        previewProfileFragment = PreviewProfileFragment.newInstance(userInfo);
        // Both fragments are added once and then only hidden or shown, so switching tabs keeps
        // unsaved edits.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.pb_edit_profile_container, editProfileFragment)
                .add(R.id.pb_edit_profile_container, previewProfileFragment)
                .hide(previewProfileFragment)
                .commit();
        // Every edit is pushed to the preview.
        editProfileFragment.setRefreshInfo(previewProfileFragment::refreshInfo);
        RadioGroup tabs = bind(R.id.pb_edit_profile_tabs);
        tabs.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the preview tab shows the editor.
            boolean preview = checkedId == R.id.pb_edit_profile_preview;
            getSupportFragmentManager().beginTransaction()
                    .hide(preview ? editProfileFragment : previewProfileFragment)
                    .show(preview ? previewProfileFragment : editProfileFragment)
                    .commit();
        });
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {
                saveProfile();
            }
        });
    }

    /**
     * Nothing edited means nothing to send, and the page just closes.
     */
    private void saveProfile() {
        // A null result stands for no edits.
        UserInfo userInfo = editProfileFragment.getEditUserInfo();
        if (userInfo == null) {
            finish();
            return;
        }
        // The blocking dialog stays up until the reply, which prevents a second save while one is
        // in flight.
        showIosDialog();
        ApiManager.getInstance().editUserProfile(this, userInfo, data -> {
            closeIosDialog();
            if (!data.success) {
                showToast(data.msg);
                return;
            }
            // The profile is stored only after a successful reply, so a failed save leaves the
            // stored profile as it was. It is stored before the broadcast so that receivers
            // reading SPUtil see the new values.
            SPUtil.saveUserInfo(userInfo);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.EVENT_PROFILE_INFO_CHANGED));
            finish();
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.pb_activity_edit_profile;
    }
}
