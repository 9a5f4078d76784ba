/*
 * Second step of the forgotten-password flow: the user types a new password twice, and if both
 * entries match, it is sent together with the user id, email and code passed on by
 * ChangePwdGetEmailCodeFragment. A successful change sets reset and calls onBackPressed, which
 * then logs out through App. Before that, back reloads the email-code step with the saved option.
 * Both password fields share one watcher that decides whether submit is enabled, and the host
 * activity reference comes from onActivityCreated.
 */
package com.ixmevex.hoochat.page.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;

/**
 * 忘记密码 修改密码页面
 */
public class ChangePwdResetFragment extends SignBaseFragment implements View.OnClickListener {

    /**
     * Set in onActivityCreated and used by onBackPressed to return to the email-code step.
     */
    ChangePasswordActivity changePasswordActivity;
    String option;
    private TopBar topBar;
    public String password;
    String userId;

    private CommonInput etPassword;
    private CommonInput etPasswordAgain;

    TextWatcher contentChanged = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            boolean isRequest = false;

            if (checkButtonIsEnabled(bind(R.id.input_viewgroup))) {
                isRequest = true;
            }

            bind(R.id.btRequest).setEnabled(isRequest);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changePasswordActivity = (ChangePasswordActivity) getActivity();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.change_password_verify;
    }


    @Override
    public void initView(Bundle savedInstanceState) {//初始化操作
        etPassword = bind(R.id.password);
        etPasswordAgain = bind(R.id.password_again);
        TextView btNext = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);

        // Read under the keys the email-code step writes: "option", and the user id under
        // DATA_KEY.
        option = getArguments().getString("option");
        userId = getArguments().getString(Constants.DATA_KEY);

        if ("changePassword".equals(option)) {
            TextView tips = bind(R.id.tips);
            tips.setText("CHANGE PASSWORD");
        }

        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View v) {
            }
        });
        initListener(this, btNext);

        initData();

        etPassword.setTextWatcher(contentChanged);
        etPasswordAgain.setTextWatcher(contentChanged);

        // Done on the second field's keyboard submits only while the button is enabled.
        etPasswordAgain.setEditorActionEventListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {//软键盘【完成】按钮触发提交
                    if (bind(R.id.btRequest).isEnabled()) {
                        bind(R.id.btRequest).performClick();
                    }
                }
                return false;
            }
        });

        // Submit starts disabled until the watcher accepts the input.
        bind(R.id.btRequest).setEnabled(false);
    }

    private void initData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btRequest) {

            password = etPassword.getText().toString();
            String passwordAgain = etPasswordAgain.getText().toString();

            // Only exact equality is checked here. For example, "abc1" and "abc1 " differ, so the
            // second field is marked and the button shakes without any request.
            if (!password.equals(passwordAgain)) {
                etPasswordAgain.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // Shows a spinner while the change request runs; the reply sets the button to success
            // or error.
            CircularProgressButton button = (CircularProgressButton) v;
            button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            button.setIndeterminateProgressMode(true);
            button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);

            // Email and code come from the arguments, because this page has no fields for them.
            String email = getArguments().getString("email");
            String code = getArguments().getString("code");
            ApiManager.getInstance().changePassword(getActivity(), userId, password, email, code, new ApiManager.ApiHttpClientCallback() {
                @Override
                public void onHttpResponse(ResponseData data) {
                    if (data.success) {
                        button.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                        showToast("set password successfully");
                        // Set before onBackPressed so that the call takes the logout path instead
                        // of reloading the first step.
                        reset = true;

                        onBackPressed();
                    } else {
                        button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                    }
                }
            });
        }
    }

    /**
     * False until the server accepts the new password; it switches onBackPressed from going back a
     * step to logging out.
     */
    boolean reset = false;

    @Override
    public void onBackPressed() {
        if (reset) {
            App.getInstance().logout(getActivity(), 12);
        } else {
            // The option goes under DATA_KEY because the email-code step reads it from there; the
            // typed email and code are not carried back.
            Bundle bundle = new Bundle();
            bundle.putString(Constants.DATA_KEY, option);
            changePasswordActivity.loadPasswordFragment(ChangePwdGetEmailCodeFragment.class, bundle);
        }
    }


}
