/*
 * App-wide static values: intent and bundle keys, chat command strings, event action names, server
 * and SDK keys, page sizes and request codes. Several fields are not final, so code anywhere can
 * change them at runtime, and every reader sees the value current at that moment.
 */
package com.ixmevex.hoochat.common;

public class Constants {
    public static String APP_ID_DINGTALK = "YOUR_DINGTALK_APP_ID";
    public static String APP_ID_QQ = "YOUR_QQ_APP_ID";
    public static String SERVER_HOST = "203.0.113.10";


    public static final String USER_PREF_NAME = "user_account_info";
    /**
     * Bundle key. CommonManager.login stores an int under it when it opens CommonActivity.
     */
    public static String DATA_KEY = "data_key";
    public static String NEWUSER = "ZQNEWUSER";

    public static String CHAT_FLAG = "chat_flag_key";
    public static String LAUNCH_FLAG = "launch_flag";
    public static final int CHOOSE_TAG = 1;
    public static final String dir_synthesized_image = "synthesizedImage";

    /**
     * Command strings carried in chat messages to mark moment tips and like notices.
     */
    public static final String CMD_MOMNET_TIPS = "HOO_moment_send";
    public static final String CMD_MESSAGE_LIKE = "HOO_userlike_send";
    /**
     * Event names used to signal profile, moment comment, network and boost changes across the
     * app.
     */
    public static final String EVENT_PROFILE_INFO_CHANGED = "com.ixmevex.hoo.Profile.profileChanged";
    public static final String EVENT_MOMENT_COMMENT_INFO_CHANGED = "com.ixmevex.hoo.Moment.commentsChanged";
    public static final String EVENT_NETWORK_CHANGED = "com.ixmevex.hoo.network.networkChanged";
    public static final String EVENT_BOOST_INFO_CHANGED = "com.ixmevex.hoo.boost.boostChanged";
    public static String appName = "HooChat";


    /**
     * upload file size max
     */
    public static long MAX_FILE_SEND_LIMITED_SIZE = 20 * 1024 * 1024;


    /**
     * Not final, so this flag is global mutable state that any class may flip.
     */
    public static boolean SHOWBOTTOM = false;


    public static boolean COPY;

    public static String CHAT_TYPE_KEY = "chat_type_key";
    public static String GROUPKD_KEY = "groupkd_key";

    /**
     * live 时 选择多少人
     */
    public static int LIVE_SELECT_SIZE = 2;

    /**
     * 详细价格包里面 普通 付费语音数量
     */
    public static int ORDINARY_GROUP_VOICE_COUNT = 20;

    /**
     * 详细价格包 公司 付费语音数量
     */
    public static int ORGANIZATION_GROUP_VOICE_COUNT = 20;
    /**
     * Item counts per page request.
     */
    public static int HOME_PAGE_SIZE = 10;
    public static int PAGE_SIZE = 15;


    public static final String TERMS_URL = "http://app.example/TERMS_OF_USE.html";
    public static final String PRIVACY_URL = "http://app.example/PrivacyPolicy.html";

    public static int SELECT_PHOTO_CORP_REQUEST_CODE = 16;


    /**
     * Not final, unlike the other SDK keys below, so it can be reassigned at runtime.
     */
    public static String BUGLY_KEY= "YOUR_BUGLY_KEY";
    public static final String BUGLY_PRODUCT_KEY ="YOUR_BUGLY_KEY";
    public static final String BUGLY_STAGE_KEY ="YOUR_BUGLY_STAGE_KEY";
    /**
     * The IM SDK keys come in separate stage and production values, like the crash-reporting keys
     * above.
     */
    public static final String RONG_IM_STAGE_KEY ="YOUR_RONG_IM_STAGE_KEY";
    public static final String RONG_IM_KEY ="YOUR_RONG_IM_KEY";
}
