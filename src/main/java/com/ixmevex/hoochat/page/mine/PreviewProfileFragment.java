/*
 * Shows a read-only preview of a profile by handing a UserInfo to ProfileCommonLayout. The user
 * arrives as a serializable argument through newInstance and can be replaced later through
 * refreshInfo.
 */
package com.ixmevex.hoochat.page.mine;

import android.os.Bundle;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.widget.ProfileCommonLayout;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;

public class PreviewProfileFragment extends BaseFragment {

    private UserInfo userInfo;
    private ProfileCommonLayout profileCommonLayout;

    @Override
    public int getRootLayoutId() {
        return R.layout.edit_preview_profile;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        profileCommonLayout = bind(R.id.detail_profile_container);
        userInfo = (UserInfo)getArguments().getSerializable(Constants.DATA_KEY);
        profileCommonLayout.refreshUserInfo(userInfo);

    }
    /**
     * If the layout is not bound yet, the user is only kept in the field. initView then shows the
     * user from the arguments rather than this one.
     */
    public void refreshInfo(UserInfo userInfo){
        if (null == profileCommonLayout){
            this.userInfo = userInfo;
            return;
        }
        profileCommonLayout.refreshUserInfo(userInfo);

    }
    public static PreviewProfileFragment newInstance(UserInfo userInfo) {
        Bundle args = new Bundle();
        args.putSerializable(Constants.DATA_KEY, userInfo);
        PreviewProfileFragment fragment = new PreviewProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
