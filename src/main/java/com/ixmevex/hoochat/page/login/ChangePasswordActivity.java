package com.ixmevex.hoochat.page.login;

import android.os.Bundle;

import com.ixmevex.hoochat.baseui.BaseFragmentActivity;

/**
 * 忘记密码-修改密码页面
 */
public class ChangePasswordActivity extends BaseFragmentActivity {

    public String email;
    public String password;
    public SignBaseFragment signFragment;

    /**
     * Back presses go to the current step fragment. signFragment is set only when extras were
     * present or when a step has since been loaded; without one, back closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (signFragment != null)
            signFragment.onBackPressed();
        else
            super.onBackPressed();

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            signFragment = (SignBaseFragment) setFragment(ChangePwdGetEmailCodeFragment.class, extras);
        }

    }

    /**
     * Each step replaces signFragment, so back presses always reach the visible step.
     */
    public void loadPasswordFragment(Class<?> className, Bundle bundle) {
        signFragment = (SignBaseFragment) setFragment(className, bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
