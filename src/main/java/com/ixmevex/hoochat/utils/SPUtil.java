package com.ixmevex.hoochat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.voip.api.Account;

/**
 * The session store: the signed-in user (as UserInfo JSON), the API token and small per-app
 * settings, all in the "user_account_info" preferences.
 */
public class SPUtil {

    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LAST_EMAIL = "last_user_email";
    private static final String KEY_SEARCH_FILTER = "search_condition_filter";
    private static final String KEY_MOMENT_FILTER = "moment_filter";
    private static final String KEY_DISCOVER_TIME = "discover_time";
    private static final String KEY_PAYLOAD = "payload";

    private static SharedPreferences sp() {
        return App.getInstance().getSharedPreferences(Constants.USER_PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return sp().getString(key, "");
    }

    private static void put(String key, String value) {
        sp().edit().putString(key, value).commit();
    }

    /**
     * True once a login or registration has stored both the token and a user with an id.
     */
    public static boolean hasAccount() {
        return !TextUtils.isEmpty(getToken()) && !TextUtils.isEmpty(getUserInfo().getId());
    }

    public static Account getAccount() {
        UserInfo userInfo = getUserInfo();
        return new Account(userInfo.getId(), userInfo.imToken, "");
    }

    /**
     * Never null: without a stored user an empty UserInfo is returned.
     */
    public static UserInfo getUserInfo() {
        UserInfo userInfo = null;
        String json = get(KEY_USER_INFO);
        if (!TextUtils.isEmpty(json)) {
            userInfo = new Gson().fromJson(json, UserInfo.class);
        }
        return userInfo == null ? new UserInfo() : userInfo;
    }

    /**
     * Also remembers the user's email, which the login and verify screens offer again.
     */
    public static void saveUserInfo(UserInfo userInfo) {
        put(KEY_USER_INFO, new Gson().toJson(userInfo));
        if (!TextUtils.isEmpty(userInfo.getEmail())) {
            put(KEY_LAST_EMAIL, userInfo.getEmail());
        }
    }

    public static String getUserID() {
        return getUserInfo().getId();
    }

    public static void saveToken(String token) {
        put(KEY_TOKEN, token);
    }

    public static String getToken() {
        return get(KEY_TOKEN);
    }

    /**
     * Forgets the signed-in user and the token; the last email and the filters stay.
     */
    public static void clearAccount() {
        sp().edit().remove(KEY_USER_INFO).remove(KEY_TOKEN).commit();
    }

    public static String getsLastUserEmail() {
        return get(KEY_LAST_EMAIL);
    }

    public static String getSearchConditionFilter() {
        return get(KEY_SEARCH_FILTER);
    }

    public static void saveSearchConditionFilter(String json) {
        put(KEY_SEARCH_FILTER, json);
    }

    public static String getMomentFilter() {
        return get(KEY_MOMENT_FILTER);
    }

    public static void saveMomentFilter(String json) {
        put(KEY_MOMENT_FILTER, json);
    }

    public static String getDiscoverTime() {
        return get(KEY_DISCOVER_TIME);
    }

    public static void saveDiscoverTime(String millis) {
        put(KEY_DISCOVER_TIME, millis);
    }

    public static String getPayload() {
        return get(KEY_PAYLOAD);
    }

    public static void savePayload(String payload) {
        put(KEY_PAYLOAD, payload);
    }

    public static void clearPayload() {
        sp().edit().remove(KEY_PAYLOAD).commit();
    }

    /**
     * The support account's conversations are the assistant's.
     */
    public static boolean isAssistant(String userId) {
        return MessageUtils.SUPPORT_ID.equals(userId);
    }
}
