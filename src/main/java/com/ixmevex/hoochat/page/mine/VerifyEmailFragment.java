/*
 * Lets the user confirm an email address with a one-time code. The email field is prefilled from
 * stored preferences, the SEND tip inside the code field requests a code and starts a one-minute
 * resend countdown, and the main button submits the email and code for checking. A shared text
 * watcher enables the submit button only while the input group passes its check. When the check
 * succeeds, the stored user record is marked as email-verified, which is the flag the verification
 * settings screen reads. The host activity then finishes once the success dialog closes.
 */
package com.ixmevex.hoochat.page.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.login.SignBaseFragment;
import com.ixmevex.hoochat.utils.RegexValidateUtils;
import com.ixmevex.hoochat.utils.SPUtil;

import org.json.JSONObject;

public class VerifyEmailFragment extends SignBaseFragment implements View.OnClickListener {

    private CommonInput etEmail, etCode;
    private TopBar topBar;

    TextView rightTipsBtn;
    String option;
    public String email;
    public String code;
    CommonActivity commonActivity;
    CountDownTimer countDownTimer;

    /**
     * Both input fields share this watcher, so an edit to either one re-evaluates the whole input
     * group and switches the submit button on or off.
     */
    TextWatcher contentChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean enable = checkButtonIsEnabled(bind(R.id.input_viewgroup));
            bind(R.id.btRequest).setEnabled(enable);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        commonActivity = (CommonActivity) getActivity();
    }

    private void countDownTimer() {
        // The countdown runs 60000 ms with 1000 ms ticks, and the label is the whole seconds left
        // (for example, 42500 ms shows "42s"). SEND is re-enabled only in onFinish, so a resend is
        // blocked for the full minute. The timer is kept so that it is cancelled when the view
        // goes.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                rightTipsBtn.setText(millisUntilFinished / 1000 + "s");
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
        TextView btRequest = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);

        option = getArguments().getString(Constants.DATA_KEY);
        TextView tips = bind(R.id.tips);
        tips.setText("VERIFY EMAIL");
        etCode.setTitle("Verification Code");
        // The code field's first tip button serves as the SEND control. Its text and enabled state
        // are later driven by requestGetCode and the countdown.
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
        etCode.setOnTipsClickListener(v -> requestGetCode());

        initListener(this, btRequest);
        initData();

        // The prefill runs before the watchers are attached, so it does not trigger the button
        // check. With the explicit disable below, the submit button stays off until the user edits
        // a field.
        etEmail.setText(SPUtil.getsLastUserEmail());

        etEmail.setTextWatcher(contentChanged);
        etCode.setTextWatcher(contentChanged);

        bind(R.id.btRequest).setEnabled(false);
    }


    /**
     * The email is read when the request is made and stored in the shared field. A later submit
     * overwrites it again from the input.
     */
    private void requestGetCode() {
        email = etEmail.getText().toString();
        // An empty or malformed address marks the field with an error and shakes the submit
        // button, and no request is sent.
        if (TextUtils.isEmpty(email) || !RegexValidateUtils.checkEmail(email)) {
            etEmail.setErrorHint();
            // The animation is wrapped so that a failure to load or start it only prints a trace
            // instead of aborting the validation path.
            try {
                bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // SEND is disabled before the call so repeated taps cannot fire parallel requests. It is
        // enabled again either by the failure branch here or by the countdown's onFinish.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // Submitting checks only the email format here. The code is passed as typed, and whether
        // it is accepted depends on the server response.
        if (v.getId() == R.id.btRequest) {
            email = etEmail.getText().toString();
            code = etCode.getText().toString();
            if (!RegexValidateUtils.checkEmail(email)) {
                etEmail.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // The clicked view is the progress button. Resetting it to idle and then switching to
            // indeterminate shows a spinner while the request is pending.
            CircularProgressButton cpb = (CircularProgressButton) v;
            cpb.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            cpb.setIndeterminateProgressMode(true);
            cpb.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);

            ApiManager.getInstance().verifiedEmailByCode(getActivity(), email, code, data -> {
                if (data.success) {
                    JSONObject jsonObject = (JSONObject) data.data;
                    String userid = jsonObject.optString("userid");
                    // A userid that reads as the literal text "null" is treated as a rejected
                    // code. The user is told to resend, and the button shows the error state.
                    if ("null".equals(userid)) {
                        showToast("The code is invalid, pls resend");
                        cpb.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                        return;
                    }
                    // Any other non-empty userid counts as success. An empty userid, or a failed
                    // request, only sets the error state and shows no message.
                    if (!TextUtils.isEmpty(userid)) {
                        cpb.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);

                        // Setting this flag in the stored user record makes the settings screen
                        // show the email as verified the next time it builds its view.
                        UserInfo userInfo = SPUtil.getUserInfo();
                        userInfo.iscertifyemail = 1;
                        SPUtil.saveUserInfo(userInfo);

                        // The screen closes once the success dialog is dismissed.
                        DialogManager.showOkDialog(getActivity(), "Verified Success").setOnDismissListener(dialog -> onBackPressed());
                    } else {
                        cpb.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                    }

                } else {
                    cpb.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer only exists after a code was sent successfully, so it can still be null here.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void initData() {

    }

    @Override
    public int getRootLayoutId() {
        // The title and code-field label are set in initView rather than taken from this layout.
        return R.layout.change_password;
    }
}
