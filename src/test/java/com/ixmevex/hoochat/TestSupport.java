package com.ixmevex.hoochat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ResponseData;
import com.ixmevex.hoochat.model.chat.XmppConnection;
import com.ixmevex.hoochat.utils.SPUtil;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import standin.server.StandInServer;

/** Starts the stand-in server once, points the app at it as a run does, and drives the paused main looper. */
public final class TestSupport {
    private static StandInServer server;

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            System.setProperty("hoochat.relay", server.relayAddress());
        }
        return server;
    }

    /**
     * Stores CUSTOM and the stand-in's base URL in the app's env_type preferences. An earlier test's requests may
     * still be under way: they are let finish and their callbacks run first (a late answer such as a reset
     * password's log-out must not reach this test's session), and the activities they started are dropped. The IM
     * client's connection is static and would outlive an earlier test, so it is closed, as a log-out does.
     */
    public static void pointAtServer() {
        Dispatcher calls = ((OkHttpClient) ApiManager.getInstance().getRetrofit().callFactory()).dispatcher();
        idleUntil(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0, 10000);
        idleUntil(() -> false, 100);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
        XmppConnection.getInstance().closeConnection(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("env_type", Context.MODE_PRIVATE).edit()
                .putString("env_type", "CUSTOM").putString("custom_url", server().baseUrl()).commit();
        ApiManager.getInstance().setEnvType(ApiManager.EnvType.CUSTOM);
    }

    /** Points the app at a loopback port where nothing listens, so that its requests fail until pointAtServer. */
    public static void pointAtNothing() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("env_type", Context.MODE_PRIVATE).edit()
                .putString("custom_url", "http://127.0.0.1:" + port + "/v2/").commit();
        ApiManager.getInstance().setEnvType(ApiManager.EnvType.CUSTOM);
    }

    /** Scrolls a list to its end, as a user does to load the next page, and idles until the app has applied the answer. */
    public static void loadMore(RecyclerView list) {
        AtomicBoolean changed = new AtomicBoolean();
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed.set(true);
            }
        };
        list.getAdapter().registerAdapterDataObserver(observer);
        scrollToEnd(list);
        idleUntil(changed::get, 10000);
        list.getAdapter().unregisterAdapterDataObserver(observer);
    }

    /** Asks for the next page while the server is unreachable (the app toasts the failure), then again with it back. */
    public static void loadMoreAfterAFailure(RecyclerView list) throws IOException {
        pointAtNothing();
        ShadowToast.reset();
        scrollToEnd(list);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        pointAtServer();
        loadMore(list);
    }

    /** Scrolls a list up a little and then to its end, which asks for the next page again. */
    public static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
    }

    /**
     * Registers a member through the app's own sign-up call and stores the session as a login does (SPUtil), so a
     * following launch of WelcomeActivity finds a stored account. Password "secret1", seeking the other gender.
     */
    public static UserInfo signedIn(String email, String nickname, int gender) {
        pointAtServer();
        AtomicReference<ResponseData> result = new AtomicReference<>();
        ApiManager.getInstance().regist(null, email, "" + gender, gender == 1 ? "2" : "1", "secret1", "25",
                "2000-01-01", nickname, result::set);
        idleUntil(() -> result.get() != null, 10000);
        if (!result.get().success) {
            throw new IllegalStateException(result.get().msg);
        }
        UserInfo user = new Gson().fromJson(result.get().data.toString(), UserInfo.class);
        SPUtil.saveUserInfo(user);
        SPUtil.saveToken(user.accessToken);
        return user;
    }

    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the app asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Taps a view that opens the app's gallery (MediaPicker on PictureSelector), then hands the result listener the
     * app gave the library a picture file made here, as the library does after a pick. The library ignores a tap
     * within 600 ms of its last one, a time it keeps across the tests of one JVM, so that guard is reset.
     */
    public static void pickPicture(View trigger) throws Exception {
        Field lastTap = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        trigger.performClick();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(file.getAbsolutePath());
        media.setRealPath(file.getAbsolutePath());
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Collections.singletonList(media)));
        lastTap.setLong(null, 0);
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
