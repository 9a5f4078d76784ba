/*
 * Carries the user from login into the main screens and runs several background chores that share
 * one instance. login saves the session, starts the chat login and picks the next screen.
 * checkPayload keeps resending a stored purchase payload every 30 seconds until the server accepts
 * it. uploadLog sends a copy of the log file. checkNewVersion compares the server version with the
 * installed one. getlikeCount fires two requests at once and reports one combined total through
 * fetchTotalCountListener, using likeCount and viewCount as shared state. getCurrentLocation sends
 * the device position to the server and returns it, geocoded, to the caller.
 */
package com.ixmevex.hoochat.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.GuideActivity;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.utils.AsyncTaskUtils;
import com.ixmevex.hoochat.utils.CommonUtils;
import com.ixmevex.hoochat.utils.FileUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.MessageUtils;
import com.ixmevex.hoochat.utils.SPUtil;
import com.voip.api.LocationUtils;
import com.voip.api.LoginApi;
import com.voip.api.MessagingApi;
import com.voip.api.MyLocation;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonManager{
    /**
     * A value of -1 means that list's result has not arrived yet in the current getlikeCount
     * round. Each callback checks whether the other counter is at least 0 before reporting the
     * sum.
     */
    private int likeCount=-1,viewCount=-1;


    /**
     * Saves the user info and access token first, then starts the one-to-one chat login with the
     * account read back from SPUtil, adds the welcome tip and opens the next screen.
     */
    public void login(BaseActivity activity, UserInfo userInfo) {
        SPUtil.saveUserInfo(userInfo);
        SPUtil.saveToken(userInfo.accessToken);

        //这是单聊登录
        LoginApi.login(SPUtil.getAccount());

        MessageUtils.insertWelcomeTips();
        // A hiddenstate of 1 opens CommonActivity with the int 15 under DATA_KEY. Any other value
        // opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
        if (userInfo.hiddenstate == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, 15);
            activity.lunchActivity(CommonActivity.class, bundle);
        } else {
            activity.lunchActivity(MainActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Finishes both the calling activity and a live GuideActivity, so Back from the new screen
        // does not return to the login flow.
        activity.finish();

        if (GuideActivity.instance != null) {
            GuideActivity.instance.finish();
        }
    }

    /**
     * Adds the current account id as "userid" to the stored JSON and resends it. The stored copy
     * is cleared only on success, so a failed send leaves it for the next checkPayload tick.
     * Malformed JSON is printed and left stored.
     */
    private void retryPayload(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            json.put("userid", LoginApi.currentAccount.getId());
            ApiManager.getInstance().googlePlay(App.getInstance(), json.toString(), data -> {
                if (data.success) {
                    SPUtil.clearPayload();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops as soon as the stored payload is empty. Otherwise it resends and schedules itself
     * again on a new Timer, so each external call starts its own 30-second chain, and that chain
     * runs until a successful retry clears the payload.
     */
    public void checkPayload() {
        String payload = SPUtil.getPayload();

        if (!TextUtils.isEmpty(payload)) {
            retryPayload(payload);

            // 30 * 1000 ms is a 30-second delay.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    checkPayload();
                }
            }, 30 * 1000);
        }

    }

    /**
     * Copies the current log to "report-<formatted date>.log" in the same folder and uploads that
     * snapshot instead of the file the logger keeps writing. The callback deletes the copy and
     * calls MessagingApi.uploadLog whether or not the upload succeeded. A failed copy is caught
     * and printed, and nothing is uploaded.
     */
    public void uploadLog() {

        try {
            File currentFile = Logger.getLogFile();
            final File finalLogFile = new File(Logger.getLogFile().getParent() + File.separator + "report-" + CommonUtils.formateDate(new Date()) + ".log");
            FileUtils.copy(currentFile, finalLogFile);

            ApiManager.getInstance().uploadLog(App.getInstance(), finalLogFile, new ApiManager.RequestUploadCallbackListenser() {
                @Override
                public void callback(ResponseData data) {
                    if (finalLogFile != null) {
                        finalLogFile.delete();
                    }
                    MessagingApi.uploadLog();
                }

                @Override
                public void onProgress(final String key, final long current, final long total, boolean completed) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives the combined like and view total from getlikeCount. It must be set before that
     * call, or the total is dropped.
     */
    private fetchTotalCountListener fetchTotalCountListener;

    public void setFetchTotalCountListener(CommonManager.fetchTotalCountListener fetchTotalCountListener) {
        this.fetchTotalCountListener = fetchTotalCountListener;
    }

    public interface fetchTotalCountListener {
        void count(int count);
    }

    /**
     * Calls the listener only on a successful response whose "version" string differs from the
     * installed versionName. The check is plain string inequality, so an older server version also
     * triggers it. Example: server "1.3", installed "1.2.0" gives update(State == 1, "1.3",
     * content). Server "1.2.0", installed "1.2.0" gives no call.
     */
    public void checkNewVersion(CommonManager.OnNewVersionCheckedListener listener) {
        ApiManager.getInstance().getNewVerison(App.getInstance(), new ApiManager.RequestCallbackListenser() {
            @Override
            public void callback(final ResponseData data) {
                if (data.success) {
                    JSONObject object = (JSONObject) data.data;
                    int state = object.optInt("State");
                    String verison = object.optString("version");
                    try {
                        String currentVersionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
                        int currentVersionId = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionCode;
                        if (!verison.equals(currentVersionName)) {
                            String content = object.optString("content");
                            listener.update(state == 1, verison, content);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Resets both counters, then requests page "1" of size "30" of the like list and the viewer
     * list in parallel. Each callback counts entries whose isnew is not 0. Whichever finishes
     * second sees the other counter at 0 or more and reports the sum once. Example: 3 new likes
     * and 2 new views report 5. If either request fails, its counter stays -1 and the listener is
     * not called. Only the first 30 entries of each list are counted.
     */
    public void getlikeCount() {

        likeCount = -1;
        viewCount = -1;
        ApiManager.getInstance().getLikeMeCardsList(App.getInstance(), "1", "30",new ApiManager.RequestCallbackListenser() {
            @Override
            public void callback(ResponseData data) {
                if (data.success) {
                    Gson gson = new Gson();

                    List<CardEntity> cardEntities = gson.fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                    }.getType());

                    // Set to 0 before counting, so a list with no new entries still marks this
                    // result as arrived.
                    likeCount = 0;

                    for (int i = 0; i < cardEntities.size(); i++) {
                        if (cardEntities.get(i).isnew != 0) {
                            likeCount++;
                        }
                    }

                    if(viewCount>=0 && fetchTotalCountListener!=null){
                        fetchTotalCountListener.count(likeCount+viewCount);
                    }
                }

            }
        });
        ApiManager.getInstance().whoViewedMe(App.getInstance(), "1", "30",new ApiManager.RequestCallbackListenser() {
            @Override
            public void callback(ResponseData data) {
                if (data.success) {
                    Gson gson = new Gson();

                    List<CardEntity> cardEntities = gson.fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                    }.getType());

                    viewCount = 0;

                    for (int i = 0; i < cardEntities.size(); i++) {
                        if (cardEntities.get(i).isnew != 0) {
                            viewCount++;
                        }
                    }

                    if(likeCount>=0 && fetchTotalCountListener!=null){
                        fetchTotalCountListener.count(likeCount+viewCount);
                    }
                }

            }
        });
    }

    /**
     * Requests a location fix. A null fix ends the call, and the callback is never invoked. On a
     * fix, it posts the coordinates to the server without using the reply, then geocodes off the
     * main thread. It delivers a map with "latitude", "longitude" and "address", where "address"
     * is the second element of the geocode array. Errors in the background step go to the error
     * handler and the log, and the callback is not called.
     */
    public void getCurrentLocation(final BaseActivity activity, final CommonManager.LocationResultCallback locationResultCallback) {
        MyLocation myLocation = new MyLocation();
        myLocation.getLocation(activity, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                if (location == null) {
                    return;
                }
                try {
                    ApiManager.getInstance().updateLocation(App.getInstance(), location.getLatitude(), location.getLongitude(), data -> {
                    });

                    AsyncTaskUtils.doAsync(() -> {
                        String[] address = LocationUtils.geocodeAddr(App.getInstance(), location.getLatitude(), location.getLongitude());
                        Map<String, Object> info = new HashMap<>();
                        info.put("latitude", location.getLatitude());
                        info.put("longitude", location.getLongitude());
                        info.put("address", address[1]);
                        return info;
                    }, result -> {
                        locationResultCallback.result(result);
                    }, throwable -> {
                        throwable.printStackTrace();
                        Logger.e("CommonManager", "getCurrentLocationError:" + Log.getStackTraceString(throwable));
                    });

                } catch (Exception e) {
                    Logger.e("CommonManager", "getCurrentLocationError erorInfo:" + Log.getStackTraceString(e));
                }
            }
        }, false);
    }

    /**
     * Receives the map built in getCurrentLocation, keyed by "latitude", "longitude" and
     * "address".
     */
    public interface LocationResultCallback {
        void result(Map<String, Object> map);
    }


    /**
     * isForce is true when the server's "State" field is 1.
     */
    public interface OnNewVersionCheckedListener {
        void update(boolean isForce, String verison, String content);
    }

    public interface notifyTotalCountListener {
        void count(int count);
    }

    public interface notifyViewNewLookListener {
        void viewed();
    }

}
