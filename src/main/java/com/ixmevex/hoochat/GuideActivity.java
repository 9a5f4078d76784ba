/*
 * Starts sign-in or sign-up in SignActivity from three buttons, and runs a Facebook login through
 * FacebookLoginManager: initView hands it facebookListener, onActivityResult passes results on to
 * it, and onDestroy releases it. A successful login opens SignActivity in sign-up mode, with the
 * platform's details in the extras.
 */
package com.ixmevex.hoochat;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Profile;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.page.login.FacebookLoginManager;
import com.ixmevex.hoochat.page.login.LoginResult;
import com.ixmevex.hoochat.page.login.SignActivity;

/**
 * First screen without an account: sign in, sign up, or sign up through another platform.
 */
public class GuideActivity extends BaseActivity {

    /**
     * The guide while it is alive; login and sign-up finish it once an account exists.
     */
    public static GuideActivity instance;

    /**
     * A Facebook login opens the sign-up steps with the platform details as SignActivity reads
     * them.
     */
    FacebookLoginManager.OnLoginSuccessListener facebookListener = new FacebookLoginManager.OnLoginSuccessListener() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("sign_up", true);
            bundle.putString("userName", loginResult.userName);
            bundle.putString("birthday", loginResult.birthday);
            bundle.putString("uid", loginResult.accessToken.getUserId());
            bundle.putString("platform", "facebook");
            // The Facebook SDK's current profile can be null, and then no headUrl is sent at all;
            // when there is one, the picture is asked for at 200 by 200.
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                bundle.putString("headUrl", profile.getProfilePictureUri(200, 200).toString());
            }
            lunchActivity(SignActivity.class, bundle);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            showToast(error.getMessage());
        }
    };

    @Override
    public int getRootLayoutId() {
        return R.layout.pa_activity_guide;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        instance = this;
        bind(R.id.pa_sign_in).setOnClickListener(v -> lunchActivity(SignActivity.class));
        bind(R.id.pa_sign_up).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // Only the sign_up flag goes along here; unlike the Facebook path, no platform, uid,
            // name or birthday is put in the bundle.
            bundle.putBoolean("sign_up", true);
            lunchActivity(SignActivity.class, bundle);
        });
        bind(R.id.pa_other_login).setOnClickListener(v -> DialogManager.showOtherLoginDialog(this));
        // Registers facebookListener with the manager; onActivityResult feeds the manager and
        // onDestroy releases it again.
        FacebookLoginManager.getInstance().initFaceBook(this, facebookListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login comes back as this activity's result, so it is passed to the manager
        // after the base class has seen it.
        FacebookLoginManager.getInstance().setOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FacebookLoginManager.getInstance().destroy();
        // The static is cleared only while it still points here, so destroying an older guide does
        // not drop the reference held for a newer one.
        if (instance == this) {
            instance = null;
        }
    }
}
