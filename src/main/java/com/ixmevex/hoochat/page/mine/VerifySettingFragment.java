/*
 * Shows the current email and photo verification status from the stored user record and opens the
 * matching verification screen when a row is tapped. The record is read once in initView, so both
 * status labels and both click checks use that snapshot.
 */
package com.ixmevex.hoochat.page.mine;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.widget.SettingItemView;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.utils.SPUtil;

public class VerifySettingFragment extends BaseFragment {

    TopBar topBar;

    @Override
    public void initView(Bundle savedInstanceState) {

        topBar = bind(R.id.topBar);

        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });

        SettingItemView verifyItemEmail = bind(R.id.verify_item_email);
        UserInfo userInfo = SPUtil.getUserInfo();

        SettingItemView verifyItemPhoto = bind(R.id.verify_item_photo);

        // A verified email hides the row's enter indicator, and its click handler below then does
        // nothing.
        if (userInfo.iscertifyemail == 1) {
            verifyItemEmail.setContentWithColor("Verified", Color.GREEN);
            verifyItemEmail.setHideEnter(true);
        } else {
            verifyItemEmail.setContentWithColor("Not Verified", Color.LTGRAY);
        }

        // Photo status maps 0 to not verified, 1 to pending, 2 to verified and 3 to failed. Any
        // other value leaves the row's default text. Only states 0 and 3 keep the enter indicator
        // and open the upload screen.
        if (userInfo.iscertify == 0) {
            verifyItemPhoto.setContentWithColor("Not Verified", Color.LTGRAY);
        }
        if (userInfo.iscertify == 1) {
            verifyItemPhoto.setContentWithColor("Pending approval", Color.BLUE);
            verifyItemPhoto.setHideEnter(true);
        }

        if (userInfo.iscertify == 2) {
            verifyItemPhoto.setContentWithColor("Verified", Color.GREEN);
            verifyItemPhoto.setHideEnter(true);
        }
        if (userInfo.iscertify == 3) {
            verifyItemPhoto.setContentWithColor("Verification failed", Color.RED);
        }

        // An account without an email hides the email row entirely, whatever its verification flag
        // says.
        if (TextUtils.isEmpty(userInfo.getEmail())) {
            verifyItemEmail.setVisibility(View.GONE);
        }

        bind(R.id.verify_item_email).setOnClickListener(v -> {
            // The value under DATA_KEY is passed to CommonActivity in the bundle. The email row
            // sends 3 and the photo row sends 1.
            if (userInfo.iscertifyemail == 0) {
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, 3);
                lunchActivity(CommonActivity.class, bundle);
            }
        });

        bind(R.id.verify_item_photo).setOnClickListener(v -> {
            if (userInfo.iscertify == 0 || userInfo.iscertify == 3) {
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, 1);
                lunchActivity(CommonActivity.class, bundle);
            }
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.verify_setting;
    }
}
