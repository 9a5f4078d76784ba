/*
 * Hosts the sign-in flow in one container and holds, in public fields, the signup and login data
 * its fragments fill in. initView picks the first fragment from the launch extras: the
 * seeking-gender signup step when sign_up is true, a photo upload step when DATA_KEY is
 * uploadPhoto, and the login form otherwise. register chains account creation, by email or through
 * a third-party platform, into a profile photo upload and head-photo update; uploadPhotoOnly marks
 * that the account already exists. login calls the API and hands the session to CommonManager.
 * Results of register and login reach their callbacks through runOnUiThread.
 */
package com.ixmevex.hoochat.page.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.common.CommonManager;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.utils.MessageUtils;
import com.ixmevex.hoochat.utils.SPUtil;
import com.voip.api.LoginApi;

import java.io.File;

import org.json.JSONObject;

public class SignActivity extends BaseActivity {
    /**
     * The fragment currently in the container; back presses are forwarded to it.
     */
    public SignBaseFragment signFragment;
    /**
     * These fields are written by the fragments or preloaded from the sign_up extras, and read by
     * register and login.
     */
    public String nickname;
    public String email;
    public String gender;
    public String age;
    public String birthday;
    public String seekGender;
    public String password;
    public String imgLocalPath;
    public String uid;
    public String platform;

    /**
     * Set when opened for uploadPhoto or after a successful registration; register then skips
     * account creation and only uploads the photo.
     */
    private boolean uploadPhotoOnly;

    @Override
    public void onBackPressed() {
        if (signFragment != null)
            signFragment.onBackPressed();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        FragmentTransaction transaction = null;
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        Bundle extraBundle = getIntent().getExtras();
        if (extraBundle != null) {
            String dataKey = extraBundle.getString(Constants.DATA_KEY);
            boolean toSignUp = extraBundle.getBoolean("sign_up");
            // A sign_up launch may carry a third-party profile. headUrl becomes imgLocalPath, the
            // file register uploads, and a non-empty platform makes requestRegister use the
            // platform route.
            if (toSignUp) {
                nickname = extraBundle.getString("userName");
                birthday = extraBundle.getString("birthday");
                email = extraBundle.getString("email");
                imgLocalPath = extraBundle.getString("headUrl");
                uid = extraBundle.getString("uid");
                platform = extraBundle.getString("platform");
                signFragment = (SignBaseFragment) Fragment.instantiate(this, SignupSeekingGenderFragment.class.getName(), extraBundle);
                transaction.replace(R.id.container, signFragment, "SignupFragment");
                transaction.commit();
            } else if ("uploadPhoto".equals(dataKey)) {
                uploadPhotoOnly = true;

                // The dialog only informs; its OK button has no listener.
                new AlertDialog.Builder(this).setTitle("Upload Photo").setMessage(
                                "You need to upload your profile picture before using other features of our app.")
                        .setCancelable(true).setPositiveButton(getString(R.string.ok), null).create().show();
                // Goes through loadSigninFragment so signFragment is set and back presses reach
                // the upload step.
                loadSigninFragment(new UploadPhotoFragment());
            } else {
                signFragment = (SignBaseFragment) Fragment.instantiate(this, LoginFragment.class.getName(), extraBundle);
                transaction.replace(R.id.container, signFragment, "LoginFragment");
                transaction.commit();
            }
        } else {
            // Without extras the login fragment gets null arguments.
            signFragment = (SignBaseFragment) Fragment.instantiate(this, LoginFragment.class.getName(), extraBundle);
            transaction.replace(R.id.container, signFragment, "LoginFragment");
            transaction.commit();
        }

    }


    FragmentManager fragmentManager;


    public void loadSigninFragment(SignBaseFragment fragment) {
        FragmentTransaction transaction = null;
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        signFragment = fragment;
        // The SignupFragment tag is reused for any fragment loaded here; replace removes the
        // previous one from the container.
        transaction.replace(R.id.container, signFragment, "SignupFragment");
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Sets the uploaded image location as the head photo. The caller is notified on the UI thread;
     * on success the location is also written to the cached UserInfo, MainActivity opens with
     * CLEAR_TOP and this activity finishes.
     */
    private void updateImageProfile(String imgUrl, ApiManager.RequestCallbackListenser callbackListenser) {
        ApiManager.getInstance().editUserHeadPhoto(getActivity(), imgUrl,
                new ApiManager.RequestCallbackListenser() {
                    @Override
                    public void callback(ResponseData data) {
                        SignActivity.this.runOnUiThread(() -> {
                            callbackListenser.callback(data);
                        });
                        if (data.success) {
                            UserInfo userInfo = SPUtil.getUserInfo();
                            userInfo.setIcon_url(imgUrl);
                            SPUtil.saveUserInfo(userInfo);
                            lunchActivity(MainActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            finish();
                        }
                    }
                });
    }

    private void requestRegister(ApiManager.RequestCallbackListenser callbackListenser) {
        //----是否根据不同的平台进行注册 ---- 根据平台如果未绑定则进行绑定否则进行登陆
        if (TextUtils.isEmpty(platform)) {
            ApiManager.getInstance()
                    .regist(getActivity(), email, gender, seekGender, password, age, birthday,
                            nickname, callbackListenser);
        } else {
            ApiManager.getInstance().registOrLoginByOtherPlat(getActivity(), platform, uid, data -> {
                if (data.success) {
                    UserInfo userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                    ApiManager.getInstance()
                            .registUpdateUserProfile(getActivity(), userInfo.getId(), email,
                                    gender, seekGender, password, age, birthday, nickname,
                                    data1 -> {
                                        if (data1.success){
                                            callbackListenser.callback(data);
                                        } else {
                                            callbackListenser.callback(data1);
                                        }
                                    });
                } else {
                    callbackListenser.callback(data);
                }
            });

        }
    }

    public void register(ApiManager.RequestCallbackListenser callbackListenser) {
        if (uploadPhotoOnly) {
            ApiManager.getInstance().uploadImage(this, "upload", new File(imgLocalPath), "ismain", new ApiManager.RequestUploadCallbackListenser() {
                @Override
                public void callback(ResponseData data) {
                    if (data.success) {
                        JSONObject ob = (JSONObject) data.data;
                        String location = ob.optString("location");
                        // An empty location or the literal "1" counts as failure: success is
                        // forced to false before the caller is told.
                        if (!TextUtils.isEmpty(location) && !location.equals("1")) {
                            updateImageProfile(location, callbackListenser);
                        } else {
                            data.success = false;
                            runOnUiThread(() -> {
                                callbackListenser.callback(data);
                            });
                        }
                    } else {
                        runOnUiThread(() -> {
                            callbackListenser.callback(data);
                        });
                    }
                }

                @Override
                public void onProgress(String url, long count, long total, boolean last) {

                }
            });

        } else {
            // On success it sets uploadPhotoOnly, saves the token and user info, logs LoginApi in
            // with the saved account, inserts the welcome tips, then calls register again, which
            // now takes the upload branch. Example: a fresh email signup makes two passes, create
            // then upload.
            requestRegister(data -> {
                if (data.success) {
                    uploadPhotoOnly = true;
                    UserInfo userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                    userInfo.setEmail(email);
                    // Integer.parseInt throws NumberFormatException on a null or non-numeric
                    // value, so gender and seekGender must hold digit strings by this point.
                    userInfo.setGender(Integer.parseInt(gender));
                    userInfo.setSeeking(Integer.parseInt(seekGender));
                    userInfo.setAge(age);
                    userInfo.setNickname(nickname);
                    SPUtil.saveToken(userInfo.accessToken);
                    SPUtil.saveUserInfo(userInfo);
                    LoginApi.login(SPUtil.getAccount());
                    MessageUtils.insertWelcomeTips();
                    register(callbackListenser);
                } else {
                    runOnUiThread(() -> {
                        callbackListenser.callback(data);
                    });
                    showToast(data.msg);

                }
            });

        }
    }

    public void login(ApiManager.RequestCallbackListenser callbackListenser) {
        // Sends the email and password that LoginFragment copied into this activity.
        ApiManager.getInstance().login(getActivity(), email, password, new ApiManager.RequestCallbackListenser() {
            @Override
            public void callback(ResponseData data) {
                // The caller is notified on the UI thread before the session is handled here. On
                // success the parsed UserInfo goes to CommonManager.login; on failure logs are
                // uploaded only in Debug mode.
                runOnUiThread(() -> {
                    callbackListenser.callback(data);
                });
                if (data.success) {
                    UserInfo userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                    new CommonManager().login(SignActivity.this, userInfo);
                } else {
                    if (ApiManager.getInstance().getDebugType() == ApiManager.DebugType.Debug) {
                        new CommonManager().uploadLog();
                    }
                }
            }
        });

    }
}
