package com.ixmevex.hoochat.page.common;

import android.os.Bundle;

import com.ixmevex.hoochat.baseui.BaseFragmentActivity;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.page.mine.VerifyEmailFragment;
import com.ixmevex.hoochat.page.mine.VerifyPhotoFragment;
import com.ixmevex.hoochat.page.mine.VerifySettingFragment;
import com.ixmevex.hoochat.page.moment.FragmentMoment;

/**
 * Hosts one page chosen by the int under DATA_KEY. The launch extras become the page's
 * arguments.
 */
public class CommonActivity extends BaseFragmentActivity {

    @Override
    public void initView(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        Class<?> page;
        switch (extras.getInt(Constants.DATA_KEY)) {
            case 1:
                page = VerifyPhotoFragment.class;
                break;
            case 2:
                page = VerifySettingFragment.class;
                break;
            case 3:
                page = VerifyEmailFragment.class;
                break;
            case 10:
                page = BoostFragment.class;
                break;
            // 11: the moments of one user, GROUPKD_KEY = user id
            case 11:
                page = FragmentMoment.class;
                break;
            // 12: a match, GROUPKD_KEY = the liked CardEntity
            case 12:
                page = MatchFragment.class;
                break;
            case 15:
                page = HiddenAccountFragment.class;
                break;
            default:
                finish();
                return;
        }
        setFragment(page, extras);
    }
}
