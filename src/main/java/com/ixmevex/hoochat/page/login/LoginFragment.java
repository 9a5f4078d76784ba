/*
 * Drives the login screen inside SignActivity. It binds the email and password inputs and enables
 * the request button only while the input group passes checkButtonIsEnabled. On click it checks
 * the email format and a non-empty password, then hands both to the host's login call and shows
 * the result on the circular progress button. It also wires a developer bar: rapid taps on the
 * welcome text reveal an environment switcher, and a debug switch writes to the ApiManager
 * singleton. Picking an environment asks for confirmation, stores it and exits the process after a
 * second.
 */
package com.ixmevex.hoochat.page.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ApiManager.DebugType;
import com.ixmevex.hoochat.http.ApiManager.EnvType;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.utils.RegexValidateUtils;
import com.ixmevex.hoochat.utils.SPUtil;

public class LoginFragment extends SignBaseFragment implements View.OnClickListener {
    public String email;
    public String password;
    private CommonInput etEmail, etPassword;
    private TopBar topBar;
    /**
     * Host captured in onAttach; onClick writes the credentials into it before calling its login
     * method.
     */
    private SignActivity activity;
    /**
     * Environment switcher container; its visibility also gates the email-based environment
     * shortcut in onClick.
     */
    View envChange;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any host other than
        // SignActivity.
        activity = (SignActivity) context;
    }

    @Override
    public void onBackPressed() {
        // Back does not pop the fragment: it restarts the package's launch activity with CLEAR_TOP
        // and finishes the host, leaving the sign-in flow.
        PackageManager pm = getActivity().getPackageManager();
        Intent mStartActivity = pm.getLaunchIntentForPackage(getActivity().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
        getActivity().finish();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        etEmail = bind(R.id.email);
        etPassword = bind(R.id.password);
        TextView btRequest = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        // Done on the password keyboard clicks the request button only while it is enabled, so an
        // incomplete form can't submit; returning false keeps the default IME handling.
        etPassword.setEditorActionEventListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {//点击手机上的键盘回车事件
                if (bind(R.id.btRequest).isEnabled()) {
                    bind(R.id.btRequest).performClick();
                }
            }
            return false;
        });
        // The password field's tip link opens ChangePasswordActivity in forgot-password mode
        // through the DATA_KEY extra.
        etPassword.setOnTipsClickListener(view2 -> {
            Bundle bundle = new Bundle();
            bundle.putString(Constants.DATA_KEY, "forgotPassword");
            lunchActivity(ChangePasswordActivity.class, bundle);
        });
        initListener(this, new View[]{btRequest});
        initData();
        // The last email is filled in before the watchers are attached, so it does not fire
        // afterTextChanged, and the button stays disabled by the explicit call below until the
        // user edits a field.
        etEmail.setText(SPUtil.getsLastUserEmail());
        etEmail.setTextWatcher(contentChanged);
        etPassword.setTextWatcher(contentChanged);
        // Sign up relaunches SignActivity with sign_up true, which routes it to
        // SignupSeekingGenderFragment, and finishes the current host.
        bind(R.id.sign_up).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("sign_up",true);
            lunchActivity(SignActivity.class,bundle);
            getActivity().finish();
        });
        bind(R.id.btRequest).setEnabled(false);

        // Must be bound before initDevBar, which reads and sets its visibility.
        envChange = bind(R.id.btn_change);
        initDevBar();
    }


    private void initDevBar() {
        // Hidden only in PRODUCT; INVISIBLE keeps its layout space, so the bar can be revealed
        // later without shifting the layout.
        if (ApiManager.getInstance().getEnvType() == ApiManager.EnvType.PRODUCT) {
            envChange.setVisibility(View.INVISIBLE);
        } else {
            envChange.setVisibility(View.VISIBLE);
        }
        // Rapid taps on the welcome text reveal the environment switcher
        bind(R.id.welcome_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap after a gap of more than a second only restarts the streak at
                // zero, and each later tap within a second adds one. Example: seven quick taps
                // give counts 0 to 6, the fifth and sixth toast 2 and 1 remaining, and the seventh
                // reveals the switcher.
                if (System.currentTimeMillis() - clickTime > 1000) {
                    clickTime = System.currentTimeMillis();
                    funnyCount = 0;
                    return;
                }

                clickTime = System.currentTimeMillis();
                funnyCount++;

                if (funnyCount > 3) {
                    if (funnyCount >= 6) {
                        envChange.setVisibility(View.VISIBLE);
                    } else if (6 - funnyCount > 0) {
                        showToast("Having an environment in test mode ,you need to click " + (6 - funnyCount));
                    }
                }

            }
        });


        Switch show_debug = bind(R.id.show_debug);

        // The state is set before the listener is attached, so this initial setChecked does not
        // call setDebug; a DebugType other than these two leaves the layout default.
        if (ApiManager.getInstance().getDebugType() == DebugType.Normal) {
            show_debug.setChecked(false);
        } else if (ApiManager.getInstance().getDebugType() == DebugType.Debug) {
            show_debug.setChecked(true);
        }
        show_debug.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ApiManager.getInstance().setDebug(DebugType.Debug);
            } else {
                ApiManager.getInstance().setDebug(DebugType.Normal);
            }
        });


        TextView view = bind(R.id.btn_change_env);
        // The label shows the current EnvType constant name.
        view.setText(ApiManager.getInstance().getEnvType().name());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title suffix stays empty if the type matches none of the three checks.
                String env = "";
                if (ApiManager.getInstance().getEnvType() == EnvType.TEST) {
                    env = "测试环境";
                } else if (ApiManager.getInstance().getEnvType() == EnvType.PRODUCT) {
                    env = "生产环境";
                } else if (ApiManager.getInstance().getEnvType() == EnvType.DEV) {
                    env = "开发环境";
                }
                // Choosing an item only dismisses the list and opens the confirmation dialog;
                // nothing changes until that dialog is confirmed.
                new AlertDialog.Builder(getContext()).setTitle("当前环境:" + env).setItems(
                        new CharSequence[]{"生产环境", "测试环境",
                                "开发环境",}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0://生产环境
                                        showResetAppDialog(EnvType.PRODUCT);
                                        break;
                                    case 1://测试环境
                                        showResetAppDialog(EnvType.TEST);
                                        break;
                                    case 2://开发环境
                                        showResetAppDialog(EnvType.DEV);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /**
     * Only the confirm button stores the environment in ApiManager, shows a toast and schedules
     * the exit; the cancel button just dismisses and leaves the environment unchanged.
     */
    private void showResetAppDialog(EnvType envType) {
        new AlertDialog.Builder(getContext()).setTitle("提示").setMessage("切换环境将会重启app,确定要切换吗？").setNegativeButton("确定",
                (dialog12, which) -> {
                    dialog12.dismiss();
                    ApiManager.getInstance().setEnvType(envType);
                    if (envType == EnvType.TEST) {
                        ApiManager.getInstance().setEnvType(EnvType.TEST);
                        showToast("已经切换到测试环境");
                        resetApp();
                    } else if (envType == EnvType.PRODUCT) {
                        ApiManager.getInstance().setEnvType(EnvType.PRODUCT);
                        showToast("已经切换到生产环境");
                        resetApp();
                    } else if (envType == EnvType.DEV) {
                        ApiManager.getInstance().setEnvType(EnvType.DEV);
                        showToast("已经切换到开发环境");
                        resetApp();
                    }

                }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();

    }

    private void resetApp() {
        // The one-second delay gives the toast time to appear before System.exit(0) ends the
        // process.
        new Handler().postDelayed(() -> {
            System.exit(0);
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        // Only the request button is registered through initListener; the id check keeps any other
        // view off this path.
        if (v.getId() == R.id.btRequest) {

            email = etEmail.getText().toString();
            password = etPassword.getText().toString();

            // The environment shortcut runs before validation, only while the environment switcher
            // is shown (a non-production environment, or revealed by the hidden taps). An email
            // containing 666666, 777777 or 888888 picks PRODUCT, TEST or DEV, checked in that
            // order, even if the address is then rejected.
            if (!TextUtils.isEmpty(email) && envChange.getVisibility() == View.VISIBLE) {
                if (email.contains("666666")) {
                    ApiManager.getInstance().setEnvType(EnvType.PRODUCT);
                } else if (email.contains("777777")) {
                    ApiManager.getInstance().setEnvType(EnvType.TEST);
                } else if (email.contains("888888")) {
                    ApiManager.getInstance().setEnvType(EnvType.DEV);
                }
            }
            // An invalid email shows the field's error hint, shakes the button and returns, so the
            // password is not checked; an animation failure only logs.
            if (!RegexValidateUtils.checkEmail(email)) {
                etEmail.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (TextUtils.isEmpty(password)) {
                etPassword.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Copied into the host because SignActivity.login sends its own email and password
                // fields.
                activity.email = email;
                activity.password = password;
                CircularProgressButton cpBtn = (CircularProgressButton) v;
                // The button goes through idle into indeterminate progress while the request runs;
                // the callback below sets success or error.
                cpBtn.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                cpBtn.setIndeterminateProgressMode(true);
                cpBtn.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
                activity.login(new ApiManager.RequestCallbackListenser() {
                    @Override
                    public void callback(ResponseData data) {
                        // SignActivity posts this callback through runOnUiThread, so the button is
                        // updated on the main thread.
                        if (data.success) {
                            //----更新登陆按钮
                            cpBtn.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                        } else {
                            cpBtn.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                            showToast("The email and password doesn't match. Please correct and try again.");
                        }
                    }
                });
            }
        }
    }

    private void initData() {
    }

    TextWatcher contentChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit in either field recomputes enablement from the whole input group, so the
            // button reflects both fields' current contents.
            boolean isEnabled = checkButtonIsEnabled(bind(R.id.input_viewgroup));
            bind(R.id.btRequest).setEnabled(isEnabled);
        }
    };

    /**
     * Time of the last welcome-text tap; it starts at 0, so the first tap always counts as a gap.
     */
    long clickTime;
    /**
     * Taps counted in the current rapid streak.
     */
    int funnyCount = 0;
}
