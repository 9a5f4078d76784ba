/*
 * Lazily created singleton around the Facebook SDK login: its constructor sets the app id,
 * initializes the SDK and logs the signing hash keys. initFaceBook has to run before faceBookLogin
 * so that a CallbackManager is registered, and the host activity must pass its results to
 * setOnActivityResult, which forwards them to that manager. On success a Graph "me" request runs,
 * and the listener then gets a LoginResult built from the token, the granted and denied
 * permissions, and the profile name.
 */
package com.ixmevex.hoochat.page.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Facebook 登陆注册 临时管理类
 */

public class FacebookLoginManager {

    private static FacebookLoginManager sInstance;
    /**
     * Null until the first initFaceBook call; until then, setOnActivityResult drops any results.
     */
    private CallbackManager mFaceBookCallBack;
    /**
     * Shared by destroy and the latest initFaceBook; it starts tracking only after a login
     * succeeds.
     */
    ProfileTracker profileTracker;

    public void destroy() {
        profileTracker.stopTracking();
    }

    /**
     * Caller-supplied handler; success is reported only after the follow-up Graph request
     * completes.
     */
    public interface OnLoginSuccessListener {
        void onSuccess(LoginResult loginResult);

        void onCancel();

        void onError(FacebookException error);
    }

    /**
     * Errors during SDK setup are caught and printed, so getInstance still returns an instance.
     */
    private FacebookLoginManager() {
        try {
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            FacebookSdk.sdkInitialize(App.getInstance());
            printHashKey(App.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the Base64 form of a SHA digest of each signing certificate. Base64.DEFAULT ends the
     * string with a line break.
     */
    public static void printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(
                    pContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i("facebook", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("facebook", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("facebook", "printHashKey()", e);
        }
    }

    /**
     * The null check is repeated inside the class lock so that only one thread builds the
     * instance.
     */
    public static FacebookLoginManager getInstance() {
        if (sInstance == null) {
            synchronized (FacebookLoginManager.class) {
                if (sInstance == null) {
                    sInstance = new FacebookLoginManager();
                }
            }
        }
        return sInstance;
    }

    public void faceBookLogin(Context pMe) {
        // The context is cast to Activity, so any other Context type throws ClassCastException.
        LoginManager.getInstance().logInWithReadPermissions((Activity) pMe, Arrays.asList("public_profile", "email"));
    }

    public void initFaceBook(Context pMe, final OnLoginSuccessListener pListener) {
        // Each call makes a new CallbackManager and registers a new callback. Results then go to
        // the listener from the latest call. The tracker of an earlier call is stopped first.
        mFaceBookCallBack = CallbackManager.Factory.create();
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
         profileTracker = new ProfileTracker() {

            @Override
            protected void onCurrentProfileChanged(Profile currentProfile, Profile newProfile) {
            }
        };
        if (mFaceBookCallBack != null) {
            // The callback is tied to the CallbackManager made just above, so it fires only for
            // results fed to that manager.
            LoginManager.getInstance().registerCallback(mFaceBookCallBack, new FacebookCallback<com.facebook.login.LoginResult>() {
                @Override
                public void onSuccess(final com.facebook.login.LoginResult loginResult) {
                    profileTracker.startTracking();
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Logger.v("facebook", response.toString());
                            // object is null when the request failed; the login still goes on.
                            Logger.v("facebook object", String.valueOf(object));

                            String email = object == null ? null : object.optString("email");
                            String birthday = null;
                            String userName = null;

                            // The name comes from the SDK's current profile, which can still be
                            // null right after login; in that case userName stays null.
                            if (Profile.getCurrentProfile() != null) {
                                userName = Profile.getCurrentProfile().getName();
                            }

                            Logger.i("facebook", "get userName:" + userName + ";email:" + email + ";birthday="
                                    + birthday);

                            // The listener gets this package's LoginResult, filled from the SDK
                            // result; birthday is still null at this point.
                            if (loginResult != null) {
                                if (pListener != null) {
                                    LoginResult rResult = new LoginResult(loginResult.getAccessToken(), loginResult.getRecentlyGrantedPermissions(), loginResult.getRecentlyDeniedPermissions());
                                    rResult.birthday = birthday;
                                    rResult.userName = userName;
                                    pListener.onSuccess(rResult);
                                }
                            }
                        }
                    });
                    // The request runs asynchronously; the listener is called from onCompleted,
                    // not from here.
                    request.executeAsync();


                }

                @Override
                public void onCancel() {
                    if (pListener != null) {
                        pListener.onCancel();
                    }
                }

                @Override
                public void onError(FacebookException pFacebookException) {
                    if (pListener != null) {
                        pListener.onError(pFacebookException);
                    }
                }
            });
        }
    }


    /**
     * The host activity's onActivityResult must call this for the registered login callback to
     * fire.
     */
    public void setOnActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
        if (mFaceBookCallBack != null) {
            mFaceBookCallBack.onActivityResult(pRequestCode, pResultCode, pData);
        }
    }
}
