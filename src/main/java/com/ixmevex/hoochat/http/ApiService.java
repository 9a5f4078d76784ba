package com.ixmevex.hoochat.http;

import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * The server's actions. A command may hold slashes (e.g. "register/new"), so it is not encoded.
 */
public interface ApiService {

    @POST("{command}")
    Observable<ResponseBody> commonPost(@Path(value = "command", encoded = true) String command, @Body Map<String, Object> body);

    @POST
    Observable<ResponseBody> uploadFileToS3(@Url String url, @Body MultipartBody body);

    @POST("{command}")
    Observable<ResponseBody> uploadCommonFile(@Path(value = "command", encoded = true) String command, @Body MultipartBody body);
}
