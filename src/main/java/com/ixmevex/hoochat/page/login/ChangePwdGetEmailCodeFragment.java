/*
 * First step of the forgotten-password flow: the user enters an email, taps SEND on the code field
 * to request a code, then submits the email and code for checking. SEND calls getEmailCode and, on
 * success, starts a 60 s countdown that keeps SEND disabled. The submit button calls
 * verifyEmailByCode, and when a user id comes back, it passes option, email, code and that id to
 * the host activity, which swaps in ChangePwdResetFragment. Both fields share one watcher that
 * decides whether submit is enabled.
 */
package com.ixmevex.hoochat.page.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.utils.RegexValidateUtils;
import com.ixmevex.hoochat.utils.SPUtil;

import org.json.JSONObject;

/**
 * 忘记密码 输入电子邮件验证页面
 */

public class ChangePwdGetEmailCodeFragment extends SignBaseFragment implements View.OnClickListener {

    public String email;
    public String code;
    /**
     * Set in onActivityCreated and used to load the next step when verification succeeds.
     */
    ChangePasswordActivity changePasswordActivity;
    /**
     * Read from the arguments under Constants.DATA_KEY. "changePassword" retitles the page, and
     * the value is passed on to the reset step, which hands it back when the user returns.
     */
    String option;
    private TopBar topBar;
    TextView rightTipsBtn;
    CountDownTimer countDownTimer;

    private CommonInput etEmail;
    private CommonInput etCode;

    /**
     * Shared by both inputs: after any edit, submit is enabled only when checkButtonIsEnabled
     * accepts the input group.
     */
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
        return R.layout.change_password;
    }

    private void countDownTimer() {
        // The countdown runs 60 s and ticks every second, showing whole seconds left. For example,
        // 42500 ms shows "42s". SEND stays disabled until onFinish restores it. The timer is kept so
        // that it is cancelled when the view goes.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                rightTipsBtn.setText((millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish() {
                rightTipsBtn.setText("SEND");
                rightTipsBtn.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        etEmail = bind(R.id.email);
        etCode = bind(R.id.code);
        TextView btNext = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);

        // Arguments must be present; the host passes its intent extras, and the reset step passes
        // a bundle holding only DATA_KEY.
        option = getArguments().getString(Constants.DATA_KEY);

        if ("changePassword".equals(option)) {
            TextView tips = bind(R.id.tips);
            tips.setText("CHANGE PASSWORD");
            etCode.setTitle("Verification Code");
        }

        // The tip view at index 0 of the code input is restyled into the SEND button.
        rightTipsBtn = (TextView) etCode.getTipsBtn(0);
        rightTipsBtn.setText("SEND");
        rightTipsBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        rightTipsBtn.setTextColor(Color.WHITE);
        rightTipsBtn.setBackgroundResource(R.drawable.selector_code);

        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View v) {
            }
        });
        etCode.setOnTipsClickListener(view -> requestGetCode());
        initListener(this, btNext);

        initData();

        // The saved email is filled in before the watchers are attached, so it does not trigger
        // them, and the setEnabled(false) at the end leaves submit disabled whatever text was
        // filled in.
        etEmail.setText(SPUtil.getsLastUserEmail());
        etEmail.setTextWatcher(contentChanged);
        etCode.setTextWatcher(contentChanged);

        // Done on the keyboard submits only while the button is enabled; returning false lets the
        // default editor action run as well.
        etCode.setEditorActionEventListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (bind(R.id.btRequest).isEnabled()) {
                        bind(R.id.btRequest).performClick();
                    }
                }
                return false;
            }
        });

        bind(R.id.btRequest).setEnabled(false);
    }

    /**
     * Checks the email, then disables SEND while the request runs. On success the countdown
     * re-enables it when it finishes; on failure it is re-enabled at once. An empty or malformed
     * email marks the field and shakes the submit button, and no request is sent.
     */
    private void requestGetCode() {
        email = etEmail.getText().toString();
        if (TextUtils.isEmpty(email) || !RegexValidateUtils.checkEmail(email)) {
            etEmail.setErrorHint();
            try {
                bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        rightTipsBtn.setEnabled(false);
        ApiManager.getInstance().getEmailCode(getActivity(), email, data -> {
            if (data.success) {
                countDownTimer();
                showToast("The code has been sent successfully");

            } else {
                rightTipsBtn.setEnabled(true);
            }
        });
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

            email = etEmail.getText().toString();
            code = etCode.getText().toString();

            // Only the email format is checked on the device; the code is sent as typed for the
            // server to judge.
            if (!RegexValidateUtils.checkEmail(email)) {
                etEmail.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // The button is set to idle first and then to indeterminate mode so that it shows a
            // spinner while the request runs; every reply path below sets it to success or error.
            CircularProgressButton button = (CircularProgressButton) v;
            button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            button.setIndeterminateProgressMode(true);
            button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);

            ApiManager.getInstance().verifyEmailByCode(getActivity(), email, code, new ApiManager.ApiHttpClientCallback() {
                @Override
                public void onHttpResponse(ResponseData data) {
                    if (data.success) {
                        JSONObject jsonObject = (JSONObject) data.data;

                        // optString turns a JSON null into the text "null" and a missing key into
                        // "". That is why "null" is tested separately: it means the code was
                        // rejected and gets a toast, while an empty id only shows the error state.
                        final String userid = jsonObject.optString("userid");
                        if ("null".equals(userid)) {
                            showToast("The code is invalid,pls resend");
                            button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                        } else if (!TextUtils.isEmpty(userid)) {
                            button.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);

                            // These keys must match what ChangePwdResetFragment reads: "option",
                            // "email", "code", and the user id under DATA_KEY.
                            Bundle bundle = new Bundle();
                            bundle.putString("option", option);
                            bundle.putString("email", email);
                            bundle.putString("code", code);
                            bundle.putString(Constants.DATA_KEY, userid);

                            changePasswordActivity.loadPasswordFragment(ChangePwdResetFragment.class, bundle);
                        } else {
                            button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                        }
                    } else {
                        button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                    }
                }
            });
        }
    }

    /**
     * Back from this first step closes the whole screen.
     */
    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops onTick from writing to the SEND view after the view is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    
}
