/*
 * Builds and owns the one Retrofit/OkHttp client used for server calls, and turns each call into a
 * method that fills a parameter map, wraps it in a shared request envelope and passes the
 * resulting Observable to parseResponse. The environment (which base URL) and the debug mode are
 * read from the "env_type" preferences when the singleton is built; changing the environment saves
 * it and rebuilds the client. parseResponse subscribes on the io scheduler, unpacks the
 * response/info/content JSON into a ResponseData and hands it to a RequestCallbackListenser,
 * skipping delivery when the calling BaseActivity is finishing or destroyed. An image upload is
 * chained: fetch form fields, post the file to the returned url, then register the returned
 * location.
 */
package com.ixmevex.hoochat.http;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.ImagePhoto;
import com.ixmevex.hoochat.entity.UpgrdeInfo;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.utils.CommonUtils;
import com.ixmevex.hoochat.utils.FileUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.MD5;
import com.ixmevex.hoochat.utils.NetUtil;
import com.ixmevex.hoochat.utils.SPUtil;
import com.ixmevex.hoochat.utils.SSLContextUtils;
import com.voip.api.LoginApi;
import com.voip.api.UploadProgressListener;

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiManager {
    /**
     * Each base URL ends with a slash, which Retrofit.Builder.baseUrl requires; relative endpoint
     * paths are resolved against it.
     */
    private static final String BASE_STAGE_URL = "https://staging.example/v2/";
    private static final String BASE_URL = "https://api.example/v2/"; //正式库

    public static final String BASE_DEV_URL = "http://203.0.113.10:9988/v2/"; //开发接口地址

    /**
     * Tag taken from the runtime class name and used by every log call in this class.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * retrofit and apiService are replaced together by createRetrofit; any Retrofit or ApiService
     * a caller kept from before setEnvType still targets the old base URL.
     */
    private Retrofit retrofit;
    private ApiService apiService;

    //环境
    private EnvType envType;

    //调试模式
    private DebugType debug;

    /**
     * Stored names go through valueOf, so a saved string that is not an exact constant name (for
     * example "product" in lower case) throws IllegalArgumentException. With nothing saved the
     * defaults are PRODUCT and Normal. createRetrofit runs last because getBaseUrl reads envType,
     * which must already be set.
     */
    private ApiManager() {
        SharedPreferences sp = App.getInstance().getSharedPreferences("env_type", Context.MODE_PRIVATE);
        envType = EnvType.valueOf(sp.getString("env_type", "PRODUCT"));
        debug = DebugType.valueOf(sp.getString("debug_type", "Normal"));
        createRetrofit();
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * Builds a service from the current retrofit; a service made before a later setEnvType keeps
     * the base URL it was created with.
     */
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    public DebugType getDebugType() {
        return debug;
    }

    /**
     * Saves the mode by its constant name but does not rebuild the client, since in this class the
     * debug mode only decides whether checkDebugInfo shows toasts.
     */
    public void setDebug(DebugType debug) {
        this.debug = debug;
        App.getInstance().getSharedPreferences("env_type", Context.MODE_PRIVATE).edit().putString("debug_type", this.debug.name()).apply();
    }

    public EnvType getEnvType() {
        return envType;
    }

    /**
     * The field is set before createRetrofit because getBaseUrl reads it; apply writes to disk in
     * the background, but the new value is visible in memory at once, so the next construction
     * reads it.
     */
    public void setEnvType(EnvType envType) {
        this.envType = envType;
        App.getInstance().getSharedPreferences("env_type", Context.MODE_PRIVATE).edit().putString("env_type", this.envType.name()).apply();
        //重新创建Retrofit
        createRetrofit();
    }

    /**
     * Each of these static checks goes through getInstance, so the first call builds the manager.
     * PRODUCT_OLD and CUSTOM count as neither development nor production here.
     */
    public static boolean isDevlopFunction() {
        return IsDev() || IsStage();
    }

    public static boolean isProduct() {
        return ApiManager.getInstance().getEnvType() == EnvType.PRODUCT;
    }

    public static boolean IsStage() {
        return ApiManager.getInstance().getEnvType() == EnvType.TEST;
    }

    public static boolean IsDev() {
        return ApiManager.getInstance().getEnvType() == EnvType.DEV;
    }

    /**
     * Maps the environment to a base URL: PRODUCT to BASE_URL, TEST to BASE_STAGE_URL, DEV to
     * BASE_DEV_URL, CUSTOM to the saved "custom_url". PRODUCT_OLD reaches the final return and
     * also gets BASE_URL, and with no App instance production is chosen. A saved custom URL must
     * end with "/", or Retrofit.Builder.baseUrl in createRetrofit throws IllegalArgumentException.
     */
    public String getBaseUrl() {
        if (App.getInstance()==null) {
            return BASE_URL;
        }
        if (envType == EnvType.PRODUCT) {
            return BASE_URL;
        } else if (envType == EnvType.TEST) {
            return BASE_STAGE_URL;
        } else if (envType == EnvType.DEV) {
            return BASE_DEV_URL;
        } else if (envType == EnvType.CUSTOM) {
            return App.getInstance().getSharedPreferences("env_type", Context.MODE_PRIVATE).getString("custom_url", BASE_URL);
        }
        return BASE_URL;
    }


    /**
     * Constant names are saved as strings, so renaming one makes existing saved values fail
     * valueOf in the constructor.
     */
    public enum EnvType {
        PRODUCT,//正式
        TEST,//测试
        DEV,
        PRODUCT_OLD,
        CUSTOM//自定义
    }

    public enum DebugType {
        Debug, Normal
    }

    /**
     * Builds a new OkHttp client and Retrofit instance for the current base URL and replaces both
     * fields; called from the constructor and from setEnvType. The TLS socket factory, trust
     * manager and hostname verifier come from SSLContextUtils.
     */
    private void createRetrofit() {
        SSLSocketFactory sslSocketFactory = SSLContextUtils.getSSLSocketFactory();

        Logger.i(TAG, FileUtils.getSDPath(App.getInstance()) + "");
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Logger.d("OkHttp", message);
            }
        });
        String lang = Locale.getDefault().getLanguage();
        String versionName = "";
        try {
            versionName = "" + App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
            versionName += ",model=" + Build.MODEL;
            versionName += ",os=" + Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        httpLoggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);

        // HeaderInterceptor is added before LoggingInterceptor, so the logged request already
        // carries the added headers. Connection failures are retried, and each of connect, write
        // and read has a 60 second limit.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new LoggingInterceptor())
                .sslSocketFactory(sslSocketFactory, SSLContextUtils.getTrustManager())
                .hostnameVerifier(SSLContextUtils.getHostnameVerifier())
                .retryOnConnectionFailure(true)
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);

        // Retrofit tries converters in the order added: the scalars converter handles String and
        // primitive bodies, so only other types reach the Gson converter with
        // MyTypeAdapterFactory. The RxJava3 call adapter lets ApiService methods return
        // Observable, which parseResponse depends on.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().registerTypeAdapterFactory(new MyTypeAdapterFactory()).create()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create());
        OkHttpClient okHttpClient = httpClientBuilder.build();
        retrofitBuilder.client(okHttpClient);
        retrofit = retrofitBuilder.build();
        apiService = retrofit.create(ApiService.class);
    }


    /**
     * Receives the parsed result of every request in this class; parseResponse calls it on the
     * main thread unless asked for io-thread delivery.
     */
    public interface RequestCallbackListenser {
        void callback(ResponseData responseData);
    }

    /**
     * Adds per-file upload progress, fed by UploadProgressResponseBody as the multipart body is
     * written.
     */
    public interface RequestUploadCallbackListenser extends RequestCallbackListenser {
        void onProgress(String path, long progress, long total, boolean done);
    }

    /**
     * Its default callback forwards to onHttpResponse, leaving onHttpResponse as the single
     * abstract method, so it can be written as a lambda.
     */
    public interface ApiHttpClientCallback extends RequestCallbackListenser {
        void onHttpResponse(ResponseData data);

        @Override
        default void callback(ResponseData responseData) {
            onHttpResponse(responseData);
        }
    }

    private static volatile ApiManager apiManager;

    /**
     * Every call takes the class lock, so only one instance is built even if threads race on first
     * use. Building reads SharedPreferences through App.getInstance(), so the App instance must
     * exist before the first call.
     */
    public static ApiManager getInstance() {
        synchronized (ApiManager.class) {
            if (apiManager == null) {
                synchronized (ApiManager.class) {
                    if (apiManager == null) {
                        apiManager = new ApiManager();
                    }
                }
            }
            return apiManager;
        }
    }

    /**
     * Builds a one-entry map holding the saved domain under "domain".
     */
    private HashMap<String, String> getParams() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("domain", getDomain());
        return hashMap;
    }

    /**
     * Without an App instance the value is dropped. commit writes to disk before returning; its
     * boolean result is not checked.
     */
    public static void setDomain(String domain) {
        if (App.getInstance()==null) {
            return;
        }
        App.getInstance().getSharedPreferences("api_config", Context.MODE_PRIVATE).edit().putString("api_domain", domain).commit();
    }

    /**
     * Returns the saved domain, or "uc" when none has been saved.
     */
    public static String getDomain() {
        return App.getInstance().getSharedPreferences("api_config", Context.MODE_PRIVATE).getString("api_domain", "uc");
    }

    /**
     * Hashes a fixed prefix joined to the plain password with MD5.encode; login, regist,
     * registUpdateUserProfile and changePassword all send this form, so the server compares hashes
     * made the same way.
     */
    String getPassword(String password) {
        return MD5.encode("PASSWORD_SALT_PLACEHOLDER" + password);
    }

    /**
     * Sends the email and the hashed password under the "userlogin" action; the result arrives on
     * the main thread.
     */
    public void login(Activity activity, String email, String password, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", getPassword(password));
        Observable<ResponseBody> observable = doCommonPost("userlogin", params);
        parseResponse(activity, observable, requestCallbackListenser);
    }

    /**
     * The current account id comes from LoginApi.currentAccount, which must be set before calling
     * this, as for every method below that reads it.
     */
    public void usingBoost(Activity activity, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("using_boost", params);
        parseResponse(activity, observable, requestCallbackListenser, true);
    }

    /**
     * Copies each String entry into a map with Object values and prints each pair to standard
     * output.
     */
    private static Map<String, Object> convertMap(Map<String, String> map) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, String> elem : map.entrySet()) {
            result.put(elem.getKey(), elem.getValue());
            System.out.println("convertMap key= " + elem.getKey() + " and convertMap value= "
                    + elem.getValue());
        }
        return result;
    }


    /**
     * Three steps: ask "getUploadFileParamMap" for an upload url and form fields for this file
     * name, post the file to that url as multipart, then read the Location from the XML reply and
     * register it through uploadFileUrl. Progress reaches onProgress while the file is written;
     * the final result comes from the last step's callback or from the error paths here.
     */
    public void uploadImage(Context context, final String command, final File file, String imageId, final RequestUploadCallbackListenser requestCallbackListenser) {
        Map<String, Object> fileParams = new HashMap<>();
        fileParams.put("fileName", file.getName());
        parseResponse(context, doCommonPost("getUploadFileParamMap", fileParams), new RequestCallbackListenser() {
            @Override
            public void callback(ResponseData responseData) {
                if (responseData.success) {
                    // Expects the content to be a JSON object; parseResponse puts an object there
                    // only when the server's content is one, otherwise this cast throws.
                    JSONObject jsonObject = (JSONObject) responseData.data;
                    String url = jsonObject.optString("url");
                    JSONArray params = jsonObject.optJSONArray("params");
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    // Each element of "params" is a {key, value} pair added as a plain form field,
                    // all of them ahead of the file part added below.
                    for (int i = 0; i < params.length(); i++) {
                        builder.addFormDataPart(params.optJSONObject(i).optString("key"), params.optJSONObject(i).optString("value"));
                    }
                    RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
                    UploadProgressResponseBody uploadProgressResponseBody = new UploadProgressResponseBody(file.getPath(), requestBody, new UploadProgressListener() {
                        @Override
                        public void update(String id, long bytesWritten, long contentLength, boolean done) {
                            requestCallbackListenser.onProgress(id, bytesWritten, contentLength, done);
                        }
                    });
                    // The file part is added last, after all the fields from the server, so it
                    // ends the multipart body.
                    builder.addFormDataPart("file", file.getName(), uploadProgressResponseBody);
                    builder.setType(MultipartBody.FORM);
                    MultipartBody multipartBody = builder.build();
                    // Uploads on the io scheduler and handles the reply on the main thread, so the
                    // callbacks and toasts below run there.
                    apiService.uploadFileToS3(url, multipartBody).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<ResponseBody>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(ResponseBody body) {
                                    try {
                                        // The body can be read only once; the XML string is parsed
                                        // into a DOM with entity references left unexpanded.
                                        String xmlString = body.string();
                                        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                                        builderFactory.setExpandEntityReferences(false);
                                        DocumentBuilder documentBuilder;
                                        documentBuilder = builderFactory.newDocumentBuilder();
                                        Document document = documentBuilder.parse(new ByteArrayInputStream(xmlString.getBytes()));
                                        // Takes the text of the first Location element; if there
                                        // is none, item(0) is null and the resulting exception is
                                        // caught below and reported as a failure.
                                        NodeList nodeList = document.getElementsByTagName("Location");
                                        Node node = nodeList.item(0);
                                        String location = node.getTextContent();
                                        // Success is not reported here: uploadFileUrl registers
                                        // the location and its parseResponse delivers the result
                                        // to the same listener.
                                        uploadFileUrl(context, command, location, imageId, requestCallbackListenser);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // Reuses the ResponseData from the first step, marks it
                                        // failed with the exception message, and delivers it only
                                        // if a BaseActivity context is still alive; any other
                                        // context always gets it.
                                        responseData.success = false;
                                        responseData.msg = "" + ex.getLocalizedMessage();
                                        if (context != null && context instanceof BaseActivity) {
                                            BaseActivity baseActivity = ((BaseActivity) context);
                                            if (baseActivity != null && !baseActivity.isFinishing() && !baseActivity.isDestroyed()) {
                                                requestCallbackListenser.callback(responseData);
                                                checkDebugInfo(responseData.msg);
                                            }
                                        } else {
                                            requestCallbackListenser.callback(responseData);
                                            checkDebugInfo(responseData.msg);
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Turns the throwable into a message with
                                    // HttpErrorException.handErrorMessage and delivers it under
                                    // the same alive-activity rule as the parse failure above.
                                    String errorMsg = HttpErrorException.handErrorMessage(e);
                                    responseData.msg = errorMsg;
                                    responseData.success = false;
                                    Logger.e(TAG, errorMsg);
                                    if (context != null && context instanceof BaseActivity) {
                                        BaseActivity baseActivity = ((BaseActivity) context);
                                        if (baseActivity != null && !baseActivity.isFinishing() && !baseActivity.isDestroyed()) {
                                            requestCallbackListenser.callback(responseData);
                                            checkDebugInfo(responseData.msg);
                                        }
                                    } else {
                                        requestCallbackListenser.callback(responseData);
                                        checkDebugInfo(responseData.msg);
                                    }
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                } else {
                    // When fetching the form fields fails, that failed result goes straight to the
                    // listener and no upload happens.
                    requestCallbackListenser.callback(responseData);
                }
            }
        }, true);
    }


    /**
     * Registers an uploaded file's url under the given command as a multipart form carrying the
     * account id and the url, plus an optional type and updateId.
     */
    private void uploadFileUrl(Context context, String command, String url, String imageId, RequestUploadCallbackListenser requestCallbackListenser) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("id", LoginApi.currentAccount.getId());
        builder.addFormDataPart("url", url);
        String type = null;
        // "upload/publish" sends type 3 and "upload/certify" sends type 2; "upload" and any other
        // command send no type field.
        if (command.equals("upload/publish")) {
            type = "3";
        } else if (command.equals("upload/certify")) {
            type = "2";
        } else if (command.equals("upload")) {
        }
        if (!TextUtils.isEmpty(type)) {
            builder.addFormDataPart("type", type);
        }
        // updateId is sent only when imageId is non-empty, so passing null or "" leaves it out.
        if (!TextUtils.isEmpty(imageId)) {
            builder.addFormDataPart("updateId", imageId);
        }
        builder.setType(MultipartBody.FORM);
        MultipartBody multipartBody = builder.build();
        Observable<ResponseBody> observable = apiService.uploadCommonFile(command, multipartBody);
        parseResponse(context, observable, requestCallbackListenser);
    }

    /**
     * With a file, everything goes as one multipart request to "upload/content" with upload
     * progress; without one, the same fields go as a plain envelope post under "content_to_us".
     * Both read the email from SPUtil.getUserInfo().
     */
    public void feedback(Activity mActivity, String title, String content, File file, RequestUploadCallbackListenser requestCallbackListenser) {
        if (file != null) {//有图片，以文件方式上传
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.addFormDataPart("userid", LoginApi.currentAccount.getId());
            builder.addFormDataPart("title", title);
            builder.addFormDataPart("content", content);
            builder.addFormDataPart("email", SPUtil.getUserInfo().getEmail());
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            UploadProgressResponseBody uploadProgressResponseBody = new UploadProgressResponseBody(file.getPath(), requestBody, new UploadProgressListener() {
                @Override
                public void update(String id, long bytesWritten, long contentLength, boolean done) {
                    requestCallbackListenser.onProgress(id, bytesWritten, contentLength, done);
                }
            });
            builder.addFormDataPart("file", file.getName(), uploadProgressResponseBody);
            builder.setType(MultipartBody.FORM);
            MultipartBody multipartBody = builder.build();
            String command = "upload/content";
            Observable<ResponseBody> observable = apiService.uploadCommonFile(command, multipartBody);
            parseResponse(mActivity, observable, requestCallbackListenser);
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("title", title);
            params.put("content", content);
            params.put("email", SPUtil.getUserInfo().getEmail());
            params.put("userid", LoginApi.currentAccount.getId());
            Observable<ResponseBody> observable = doCommonPost("content_to_us", params);
            parseResponse(mActivity, observable, requestCallbackListenser);
        }
    }

    /**
     * Uploads one file as application/octet-stream to "upload/file" with the account id, reporting
     * progress; the size is only logged and is not checked.
     */
    public void uploadLog(Context mActivity, File file, RequestUploadCallbackListenser requestCallbackListenser) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("id", LoginApi.currentAccount.getId());
        long count = FileUtils.getFileSize(file.getPath());
        Logger.i(TAG, "uploadFileSize=" + count);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        UploadProgressResponseBody uploadProgressResponseBody = new UploadProgressResponseBody(file.getPath(), requestBody, new UploadProgressListener() {
            @Override
            public void update(String id, long bytesWritten, long contentLength, boolean done) {
                requestCallbackListenser.onProgress(id, bytesWritten, contentLength, done);
            }
        });
        builder.addFormDataPart("file", file.getName(), uploadProgressResponseBody);
        builder.setType(MultipartBody.FORM);
        MultipartBody multipartBody = builder.build();
        String command = "upload/file";
        Observable<ResponseBody> observable = apiService.uploadCommonFile(command, multipartBody);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * Sends a post with its content; labels are joined into "title" and photo locations into
     * "imagelist", and each is left out when its list is empty. ltlg, address and weather are not
     * added to the request.
     */
    public void shareMoments(Activity mActivity, String content, String ltlg, String address, String weather, List<ImagePhoto> photos, List<String> labels, RequestCallbackListenser callbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        if (labels.size() > 0) {
            String label = "";
            // Every label gets a leading comma and the first character is then cut: ["a","b"]
            // becomes ",a,b" and then "a,b". The size check above keeps substring off an empty
            // string.
            for (int i = 0; i < labels.size(); i++) {
                label += "," + labels.get(i);
            }
            label = label.substring(1);
            params.put("title", label);
        }
        if (!photos.isEmpty()) {
            // Only each photo's location is sent; the list is turned into one value by
            // CommonUtils.convertImgsToStr.
            List<String> imgs = new ArrayList<>(photos.size());
            int size = photos.size();
            for (int i = 0; i < size; i++) {
                imgs.add(photos.get(i).location);
            }
            params.put("imagelist", CommonUtils.convertImgsToStr(imgs));
        }
        params.put("userid", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("publish", params);
        parseResponse(mActivity, observable, callbackListenser);
    }

    /**
     * Identifies the image by both its id and its stored location.
     */
    public void deleteImage(Activity mActivity, ImagePhoto photo, RequestCallbackListenser callbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", photo.id);
        params.put("location", photo.location);
        Observable<ResponseBody> observable = doCommonPost("deleteImage", params);
        parseResponse(mActivity, observable, callbackListenser);
    }

    public void deletePostMoment(Activity mActivity, String momentId, RequestCallbackListenser callbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", momentId);
        Observable<ResponseBody> observable = doCommonPost("delpublish", params);
        parseResponse(mActivity, observable, callbackListenser);
    }

    /**
     * Pages through the likes of one post, identified by "publishid", with page and page size
     * passed as strings.
     */
    public void queryLikesMoment(Activity mActivity, String momentId, String page, String pageSize, RequestCallbackListenser callbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("publishid", momentId);
        params.put("page", page);
        params.put("pagesize", pageSize);
        Observable<ResponseBody> observable = doCommonPost("getgoods", params);
        parseResponse(mActivity, observable, callbackListenser);
    }

    public void queryMomentDetail(Activity mActivity, String momentId, RequestCallbackListenser callbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", momentId);
        Observable<ResponseBody> observable = doCommonPost("getpublishByid", params);
        parseResponse(mActivity, observable, callbackListenser);
    }

    /**
     * Sends the post id, the page and the current account id under "getcomments".
     */
    public void queryComments(Activity mActivity, String momentId, String page, String pageSize, RequestCallbackListenser callbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("publishid", momentId);
        params.put("page", page);
        params.put("userid", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("getcomments", params);
        parseResponse(mActivity, observable, callbackListenser);
    }

    public void makeComments(Activity mActivity, String momentId, String content, RequestCallbackListenser callbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("publishid", momentId);
        params.put("content", content);
        params.put("userid", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("comment", params);
        parseResponse(mActivity, observable, callbackListenser);
    }

    /**
     * A non-empty momentsId requests that user's posts with page and page size under
     * "getpublishByUserid"; otherwise the general feed under "getpublish" with optional filters
     * and the current user id.
     */
    public void queryMoments(Activity mActivity, String momentsId, int sex, int photo, String tags, String page, String pagesize, RequestCallbackListenser callbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        if (!TextUtils.isEmpty(momentsId)) {
            params.put("id", momentsId);
            params.put("pagesize", pagesize);
            Observable<ResponseBody> observable = doCommonPost("getpublishByUserid", params);
            parseResponse(mActivity, observable, callbackListenser);
        } else {
            // -1 means no filter for sex and photo, and an empty tags string means no title
            // filter; each is then left out of the request.
            if (sex != -1)
                params.put("sex", sex);
            if (photo != -1)
                params.put("imageslist", photo);
            if (!TextUtils.isEmpty(tags))
                params.put("title", tags);
            params.put("userid", LoginApi.currentAccount.getId());
            Observable<ResponseBody> observable = doCommonPost("getpublish", params);
            parseResponse(mActivity, observable, callbackListenser);
        }
    }

    /**
     * Profile edits here and below all use "updateusermessbyid" with the current account id and
     * only the fields they change.
     */
    public void editUserHeadPhoto(Context mActivity, String headUrl, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("images", headUrl);
        Observable<ResponseBody> observable = doCommonPost("updateusermessbyid", params);
        parseResponse(mActivity, observable, listenser);
    }

    /**
     * An empty photos string sends only the id.
     */
    public void editUserMorePhotos(Context mActivity, String photos, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        if (!TextUtils.isEmpty(photos))
            params.put("images", photos);
        Observable<ResponseBody> observable = doCommonPost("updateusermessbyid", params);
        parseResponse(mActivity, observable, listenser);
    }

    public void changeEmail(Context mActivity, String email, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("email", email);
        Observable<ResponseBody> observable = doCommonPost("updateusermessbyid", params);
        parseResponse(mActivity, observable, listenser);
    }

    public void verifyEmailByCode(Context mActivity, String id, String code, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("code", code);
        Observable<ResponseBody> observable = doCommonPost("Verification", params);
        parseResponse(mActivity, observable, listenser);
    }

    /**
     * priceType "1" selects the boost price list; any other value, null included, selects the
     * subscription list.
     */
    public void getPriceList(Context mActivity, String priceType, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("platform", "android");
        String command = "1".equals(priceType) ? "getBoostPriceList" : "getSubscribePriceList";
        Observable<ResponseBody> observable = doCommonPost(command, params);
        parseResponse(mActivity, observable, listenser);
    }

    public void verifiedEmailByCode(Context mActivity, String id, String code, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("code", code);
        Observable<ResponseBody> observable = doCommonPost("Verification_email", params);
        parseResponse(mActivity, observable, listenser);
    }

    /**
     * The email is sent under the key "id".
     */
    public void getEmailCode(Context mActivity, String email, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", email);
        Observable<ResponseBody> observable = doCommonPost("emailsend", params);
        parseResponse(mActivity, observable, listenser);
    }

    /**
     * Here the email goes under "id" and the user id under "userid", unlike most calls, and the
     * new password is hashed with getPassword.
     */
    public void changePassword(Context mActivity, String id, String password, String email, String code, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", email);//邮箱
        params.put("userid", id);//当前UserID
        params.put("code", code);//验证码
        params.put("password", getPassword(password));//新密码，需加密
        Observable<ResponseBody> observable = doCommonPost("changePassword", params);
        parseResponse(mActivity, observable, listenser);
    }

    /**
     * Sends the id plus only the profile fields that are set: empty strings are left out, so this
     * call cannot clear a text field on the server.
     */
    public void editUserProfile(Context mActivity, UserInfo profile, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", profile.getId());
        if (!TextUtils.isEmpty(profile.getNickname()))
            params.put("name", profile.getNickname());
        if (!TextUtils.isEmpty(profile.getAge()))
            params.put("age", profile.getAge());
        // Gender 0 and -1 both mean unset and are not sent; seeking is skipped only when 0.
        if (profile.getGender() != 0 && profile.getGender() != -1)
            params.put("sex", profile.getGender());
        if (!TextUtils.isEmpty(profile.getIcon_url()))
            params.put("images", profile.getIcon_url());
        if (profile.getSeeking() != 0)
            params.put("seeking", profile.getSeeking());
        if (!TextUtils.isEmpty(profile.getIntroduce()))
            params.put("introduce", profile.getIntroduce());
        if (!TextUtils.isEmpty(profile.getAddress()))
            params.put("address", profile.getAddress());
        if (!TextUtils.isEmpty(profile.likeintroduce))
            params.put("likeintroduce", profile.likeintroduce);
        if (!TextUtils.isEmpty(profile.personality))
            params.put("personality", profile.personality);
        if (!TextUtils.isEmpty(profile.interest))
            params.put("interest", profile.interest);
        if (!TextUtils.isEmpty(profile.weight))
            params.put("weight", profile.weight);
        if (!TextUtils.isEmpty(profile.drinking))
            params.put("drinking", profile.drinking);
        if (!TextUtils.isEmpty(profile.height))
            params.put("height", profile.height);
        if (!TextUtils.isEmpty(profile.smoking))
            params.put("smoking", profile.smoking);
        if (!TextUtils.isEmpty(profile.bodytype))
            params.put("bodytype", profile.bodytype);
        if (!TextUtils.isEmpty(profile.birthday)) {
            params.put("birthday", profile.birthday);
        }
        Observable<ResponseBody> observable = doCommonPost("updateusermessbyid", params);
        parseResponse(mActivity, observable, listenser);
    }

    /**
     * "userid" names the viewer and is added only when looking at someone else's profile, so
     * viewing one's own profile sends just "id". The two calls below follow the same rule.
     */
    public void viewUserProfile(Context mActivity, String userid, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", userid);
        if (!userid.equals(LoginApi.currentAccount.getId()))
            params.put("userid", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("getusermessbyid/active", params);
        parseResponse(mActivity, observable, listenser);
    }

    public void viewUserLook(Context mActivity, String userid, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", userid);
        if (!userid.equals(LoginApi.currentAccount.getId()))
            params.put("userid", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("updateisnew_look", params);
        parseResponse(mActivity, observable, listenser);
    }

    public void viewUserLike(Context mActivity, String userid, RequestCallbackListenser listenser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", userid);
        if (!userid.equals(LoginApi.currentAccount.getId()))
            params.put("userid", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("updateisnew", params);
        parseResponse(mActivity, observable, listenser);
    }


    /**
     * Every plain request goes through here: the command is passed to commonPost and also written
     * as the envelope's action by getCommonParams.
     */
    private Observable<ResponseBody> doCommonPost(String command, Map<String, Object> params) {
        return apiService.commonPost(command, getCommonParams(command, params));
    }

    /**
     * Builds {"request":{"common":{"action":command,"reqtime":date},"content":params}}; for
     * example login gives action "userlogin" with content {email, password}. reqtime is the
     * current time formatted by CommonUtils.formateSignDate.
     */
    private HashMap<String, Object> getCommonParams(String command, Map<String, Object> params) {
        HashMap<String, Object> originParams = new HashMap<>();
        HashMap<String, Object> request = new HashMap<>();
        Map<String, Object> common = new HashMap<>();
        common.put("action", command);
        common.put("reqtime", CommonUtils.formateSignDate(new Date()));
        request.put("common", common);
        request.put("content", params);
        originParams.put("request", request);
        // 日志中隐藏密码
        Map<String, Object> loggedContent = params == null ? new HashMap<>() : new HashMap<>(params);
        // The password is masked only in a copy made for logging; the map that is sent keeps the
        // hashed value. Null params send a null content and log an empty map.
        if (loggedContent.containsKey("password")) {
            loggedContent.put("password", "***");
        }
        Logger.i(TAG, "request paramter:" + common + ", content=" + loggedContent);
        return originParams;
    }

    /**
     * Short form that delivers callbacks on the main thread.
     */
    private void parseResponse(Context mActivity, Observable<ResponseBody> observable, RequestCallbackListenser requestCallbackListenser) {
        parseResponse(mActivity, observable, requestCallbackListenser, true);
    }

    /**
     * Registration under the "rongyun" action; false here means the callback runs on an io thread,
     * so UI work in it must be moved to the main thread, and debug toasts are left out.
     */
    public void regist(Activity mActivity, String email, String sex, String seeking, String password, String age, String birthday, String username, RequestCallbackListenser requestCallbackListenser) {
        Logger.i(TAG, "request regist");
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("age", age);
        params.put("name", username);
        params.put("birthday", birthday);
        params.put("platform", "Android");
        params.put("password", getPassword(password));
        params.put("sex", sex);
        params.put("seeking", seeking);
        Observable<ResponseBody> observable = doCommonPost("rongyun", params);
        parseResponse(mActivity, observable, requestCallbackListenser, false);
    }

    /**
     * Third-party sign-in or sign-up by platform name and uid; the callback is also delivered on
     * an io thread.
     */
    public void registOrLoginByOtherPlat(Activity mActivity, String platform, String uid, RequestCallbackListenser requestCallbackListenser) {
        Logger.i(TAG, "request registOrLoginByOtherPlat");
        Map<String, Object> params = new HashMap<>();
        params.put("platform", platform);
        params.put("uid", uid);

        Observable<ResponseBody> observable = doCommonPost("register/new", params);
        parseResponse(mActivity, observable, requestCallbackListenser, false);
    }

    /**
     * Re-sends registration data for an existing user id as a profile update, with the password
     * hashed, and delivers on the main thread.
     */
    public void registUpdateUserProfile(Activity mActivity, String userid, String email, String sex, String seeking, String password, String age, String birthday, String username, RequestCallbackListenser requestCallbackListenser) {
        Logger.i(TAG, "request again");
        Map<String, Object> params = new HashMap<>();
        params.put("id", userid);
        params.put("email", email);
        params.put("age", age);
        params.put("name", username);
        params.put("birthday", birthday);
        params.put("password", getPassword(password));
        params.put("sex", sex);
        params.put("seeking", seeking);
        Observable<ResponseBody> observable = doCommonPost("updateusermessbyid", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }


    /**
     * Only the account id and page are sent; pageSize is taken but not put in the request, as in
     * the other paged list calls below that have it.
     */
    public void whoViewedMe(Context mActivity, String page, String pageSize, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("page", page);
        Observable<ResponseBody> observable = doCommonPost("getuserlistlookme", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void googlePlay(Context mActivity, String payload, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("payload", payload);
        Observable<ResponseBody> observable = doCommonPost("GooglePlay", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void getblacklist(Activity mActivity, String page, String pageSize, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("page", page);
        Observable<ResponseBody> observable = doCommonPost("getblacklist", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * Blocks a user: the current account goes under "id" and the blocked user under "blacklistid".
     */
    public void addBlacklist(Activity mActivity, String id, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("blacklistid", id);
        Observable<ResponseBody> observable = doCommonPost("user/blacklist/add", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * Unblocking puts the current account under "userid" instead of "id".
     */
    public void removeblacklist(Activity mActivity, String id, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", LoginApi.currentAccount.getId());
        params.put("blacklistid", id);
        Observable<ResponseBody> observable = doCommonPost("removeblacklist", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * The reported user goes under "id" and the reason under "tag".
     */
    public void reportUser(Context mActivity, String userId, String reasonId, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", LoginApi.currentAccount.getId());
        params.put("id", userId);
        params.put("tag", reasonId);
        Observable<ResponseBody> observable = doCommonPost("report", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void checkEmailExsit(Activity mActivity, String email, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        Observable<ResponseBody> observable = doCommonPost("emailis", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void popularMemberList(Activity mActivity, String page, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("id", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("getboostlist", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * Coordinates are stored as doubles, longitude under "lng" and latitude under "lat".
     */
    public void updateLocation(Context mActivity, double latitude, double longitude, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", LoginApi.currentAccount.getId());
        params.put("lng", longitude);
        params.put("lat", latitude);
        Observable<ResponseBody> observable = doCommonPost("iprefresh", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void randomMemberList(Activity mActivity, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("getUserId/all", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void saveLikeAll(Activity mActivity, List<CardEntity> datas, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", LoginApi.currentAccount.getId());
        String ids = "";
        // Each id gets a leading comma: users 7 and 9 give ",7,9", which the step below turns into
        // "7,9".
        for (int i = 0; i < datas.size(); i++) {
            ids = ids + "," + datas.get(i).userId;
        }
        // Drops the leading comma; an empty list sends no ids.
        ids = ids.isEmpty() ? ids : ids.substring(1);
        params.put("ids", ids);
        Observable<ResponseBody> observable = doCommonPost("saveLikeall", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void matchLikeEachOhterMemberList(Activity mActivity, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("getMutualliking", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }


    /**
     * The account is chosen by the email saved in SPUtil.getUserInfo(), not by the account id.
     */
    public void deleteAccount(Activity mActivity, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", SPUtil.getUserInfo().getEmail());
        Observable<ResponseBody> observable = doCommonPost("deluser", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void normalAccount(Activity mActivity, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        Observable<ResponseBody> observable = doCommonPost("updateaccounton", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * Sends the current account id with the given tag under "hiddenaccount".
     */
    public void hiddenAccount(Activity mActivity, String tag, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("tag", tag);
        Observable<ResponseBody> observable = doCommonPost("hiddenaccount", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void likeSomeOne(Context mActivity, String userId, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", LoginApi.currentAccount.getId());
        params.put("likeid", userId);
        Observable<ResponseBody> observable = doCommonPost("saveLike", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void likeMoment(Activity mActivity, String id, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", LoginApi.currentAccount.getId());
        params.put("id", id);
        Observable<ResponseBody> observable = doCommonPost("addnum", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void dislikeSomeOne(Context mActivity, String dislikeId, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", LoginApi.currentAccount.getId());
        params.put("dislike", dislikeId);
        Observable<ResponseBody> observable = doCommonPost("saveDisLike", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    public void getLikeMeCardsList(Context mActivity, String page, String pageSize, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("page", page);
        Observable<ResponseBody> observable = doCommonPost("getlikeme", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * Sends this app's version name and code with type "android"; if the package lookup fails, ""
     * and 0 are sent.
     */
    public void getNewVerison(Context mActivity, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        String versionName = "";
        int versionCode = 0;
        try {
            versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
            versionCode = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("version", versionName);
        params.put("versionCode", versionCode);
        params.put("type", "android");
        Observable<ResponseBody> observable = doCommonPost("getversion", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }


    /**
     * Answered by MockData.getTags; no request goes through apiService and there is no
     * activity-alive check.
     */
    public void getTags(BaseActivity mActivity, RequestCallbackListenser requestCallbackListenser) {
        MockData.getTags(requestCallbackListenser);
    }


    public void getILikeCardsList(Activity mActivity, String page, String pageSize, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("page", page);
        Observable<ResponseBody> observable = doCommonPost("getilike", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * photoOnly goes as a boolean under "photo".
     */
    public void getDisoverCardsList(Activity mActivity, boolean photoOnly, RequestCallbackListenser requestCallbackListenser) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", LoginApi.currentAccount.getId());
        params.put("photo", photoOnly);
        Observable<ResponseBody> observable = doCommonPost("getUserId/hoo", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * Adds "id" and "page" to the caller's own map, so that map is changed and an earlier "id" or
     * "page" in it is overwritten.
     */
    public void recommondsCardsList(Activity mActivity, String page, String pageSize, Map<String, Object> params, RequestCallbackListenser requestCallbackListenser) {
        params.put("id", LoginApi.currentAccount.getId());
        params.put("page", page);
        Observable<ResponseBody> observable = doCommonPost("usersearch/currenttime", params);
        parseResponse(mActivity, observable, requestCallbackListenser);
    }

    /**
     * Adds the same headers to every request: token, device uuid, language, app version, OS
     * version, brand and model. The method and body are carried over unchanged.
     */
    class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Builds the Accept-Language value from the default locale, e.g. "en" becomes
            // "en;q=1".
            String lang = Locale.getDefault().getLanguage();
            if (lang == null) {
                lang = "en";
            }
            String versionName = "";
            String versionCode = "";
            try {
                versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
                versionCode = "" + (App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionCode = "";
            }
            Request originalRequest = chain.request();
            Request.Builder requestBuilder = originalRequest.newBuilder();
            // Joining with "" turns a null token into the text "null" in the header rather than
            // leaving the header out.
            String token = SPUtil.getToken();
            // addHeader appends, so a header the request already has gets a second value instead
            // of being replaced.
            Request request = requestBuilder
                    .addHeader("Content-Type", "application/json;charset=UTF-8")
                    .addHeader("token", "" + token)
                    .addHeader("uuid", "" + UpgrdeInfo.getUUID())
                    .addHeader("Accept-Language", lang + ";q=1")
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", "android")
                    .addHeader("versionName", "" + versionName)
                    .addHeader("versionCode", "" + versionCode)
                    .addHeader("systemVersion", "" + Build.VERSION.RELEASE)
                    .addHeader("brand", "" + Build.BRAND)
                    .addHeader("model", "" + Build.MODEL)
                    .method(originalRequest.method(),
                            originalRequest.body())
                    .build();
            return chain.proceed(request);
        }
    }

    /**
     * With no network, forces OkHttp to answer from its cache; the request fails if nothing cached
     * matches.
     */
    class CaheInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (!NetUtil.isNetworkAvailable(App.getInstance())) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();
                Log.d(TAG, "no network");
            }
            return chain.proceed(request);
        }
    }

    /**
     * Logs the url, connection and headers before sending and the response headers with the
     * elapsed time after, while the request itself goes out unchanged.
     */
    class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // 日志中隐藏token
            Headers requestHeaders = request.headers();
            // The token is masked only in a copy of the headers made for the log line; the real
            // request still sends it.
            if (requestHeaders.get("token") != null) {
                requestHeaders = requestHeaders.newBuilder().set("token", "***").build();
            }

            // Elapsed time is the nanoTime difference divided by 1e6, e.g. 2,500,000 ns logs as
            // 2.5ms.
            long t1 = System.nanoTime();
            Logger.i(TAG, String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), requestHeaders));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            Logger.i(TAG, String.format("Received response for %s in %.1fms%n%sconnection=%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers(), chain.connection()));

            return response;
        }
    }

    /**
     * Shows the message as a long toast only in Debug mode; a toast needs a Looper thread, which
     * is why parseResponse calls this only when delivering on the main thread.
     */
    private void checkDebugInfo(String result) {
        if (getDebugType() == DebugType.Debug) {
            Toast.makeText(App.getInstance(), result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Subscribes on io and delivers on the main thread, or on io when inMainThreadCallBack is
     * false. The body is parsed into one ResponseData, which is then passed to the listener unless
     * the context is a BaseActivity that is finishing or destroyed. onComplete does nothing, so
     * the result arrives only from onNext or onError.
     */
    private void parseResponse(Context mActivity, Observable<ResponseBody> observable, RequestCallbackListenser requestCallbackListenser, boolean inMainThreadCallBack) {
        final ResponseData responseData = new ResponseData();
        //默认在主线程回调
        Scheduler callBackScheduler = AndroidSchedulers.mainThread();
        if (!inMainThreadCallBack) {
            callBackScheduler = Schedulers.io();
        }
        Observer<ResponseBody> observer = new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody body) {
                String serverResponse = "";
                try {
                    // The body can be read once; the raw text is also kept in allData for callers.
                    serverResponse = body.string();
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    responseData.allData = serverResponse;
                    // Expects {"response":{"info":{"code":...,"msg":...},"content":...}}; a
                    // missing response or info object causes a NullPointerException that the catch
                    // below reports.
                    JSONObject responseJson = jsonObject.optJSONObject("response");
                    JSONObject infoJson = responseJson.optJSONObject("info");
                    // optInt gives 0 when the code is missing or not numeric, so such replies
                    // count as failures with code "0".
                    int code = infoJson.optInt("code");
                    responseData.code = code + "";
                    // Only code 100000 is success. Content is taken as a JSON object if possible,
                    // else as an array, else as a string, which is "" when absent; e.g.
                    // "content":[1,2] gives a JSONArray.
                    if ("100000".equals(responseData.code)) {
                        responseData.success = true;
                        JSONObject contentJsonObj = responseJson.optJSONObject("content");
                        if (contentJsonObj == null) {
                            JSONArray contentJsonArr = responseJson.optJSONArray("content");
                            if (contentJsonArr == null) {
                                responseData.data = responseJson.optString("content");
                            } else {
                                responseData.data = contentJsonArr;
                            }
                        } else {
                            responseData.data = contentJsonObj;
                        }
                    } else {
                        //非100000错误码
                        if ("401".equals(responseData.code)) {
                            // Code 401 logs the user out through App; the listener still gets the
                            // failed result with the server's message.
                            App.getInstance().logout(App.getInstance(), 0);
                        } else {
                            responseData.msg = infoJson.optString("msg");
                        }
                        responseData.msg = infoJson.optString("msg");
                        // Toasts only when on the main thread.
                        if (inMainThreadCallBack) {
                            checkDebugInfo(responseData.msg);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure leaves success unset here and puts the exception message in
                    // msg; the listener still receives the result below.
                    e.printStackTrace();
                    responseData.msg = "" + e.getLocalizedMessage();
                    if (inMainThreadCallBack) {
                        checkDebugInfo(responseData.msg);
                    }
                }
                Logger.i(TAG, "获取服务器请求结果：" + serverResponse);
                // Activities that are finishing or destroyed get no callback at all; other
                // contexts, and null, always get one.
                if (mActivity != null && mActivity instanceof BaseActivity) {
                    BaseActivity baseActivity = ((BaseActivity) mActivity);
                    if (baseActivity != null && !baseActivity.isFinishing() && !baseActivity.isDestroyed()) {
                        // An exception thrown by the listener is caught and logged; the
                        // ResponseData is marked failed afterwards, but the listener is not called
                        // again.
                        try {
                            requestCallbackListenser.callback(responseData);
                        } catch (Exception e) {
                            e.printStackTrace();
                            responseData.success = false;
                            responseData.msg = Log.getStackTraceString(e);
                            Logger.i(TAG, "parse error for response:" + responseData.msg);
                            if (inMainThreadCallBack) {
                                checkDebugInfo(responseData.msg);
                            }
                        }
                    }
                } else {
                    try {
                        requestCallbackListenser.callback(responseData);
                    } catch (Exception e) {
                        e.printStackTrace();
                        responseData.success = false;
                        responseData.msg = Log.getStackTraceString(e);
                        Logger.i(TAG, "parse error for response:" + responseData.msg);
                        if (inMainThreadCallBack) {
                            checkDebugInfo(responseData.msg);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                // Network and HTTP errors become a message via
                // HttpErrorException.handErrorMessage; success is not set to true on this path.
                String errorMsg = HttpErrorException.handErrorMessage(t);
                responseData.msg = errorMsg;
                Logger.e(TAG, errorMsg);
                if (mActivity != null && mActivity instanceof BaseActivity) {
                    BaseActivity baseActivity = ((BaseActivity) mActivity);
                    if (baseActivity != null && !baseActivity.isFinishing() && !baseActivity.isDestroyed()) {
                        // On the io-delivery path the callback and toast are moved to the UI
                        // thread with runOnUiThread, so for a live BaseActivity error results
                        // always arrive on the main thread.
                        if (!inMainThreadCallBack) {
                            baseActivity.runOnUiThread(() -> {
                                requestCallbackListenser.callback(responseData);
                                checkDebugInfo(responseData.msg);
                            });
                        } else {
                            requestCallbackListenser.callback(responseData);
                            checkDebugInfo(responseData.msg);
                        }
                    }
                } else {
                    // Without a BaseActivity the callback runs on the delivery scheduler's thread,
                    // and the toast is shown only when that thread is the main one.
                    requestCallbackListenser.callback(responseData);
                    if (inMainThreadCallBack) {
                        checkDebugInfo(responseData.msg);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        };
        // The request always runs on the io scheduler, whichever thread calls this method.
        Scheduler subscribeScheduler = Schedulers.io();
        observable.subscribeOn(subscribeScheduler)
                .observeOn(callBackScheduler)
                .subscribe(observer);
    }


}
