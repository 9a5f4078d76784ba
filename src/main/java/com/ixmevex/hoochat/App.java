package com.ixmevex.hoochat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixmevex.hoochat.model.chat.XmppConnection;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;
import com.voip.api.MessagingApi;

/**
 * The application object. getInstance() is null until onCreate has run.
 */
public class App extends Application {

    private static App instance;
    public long initTime;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initTime = System.currentTimeMillis();
        MessagingApi.mContext = this;
    }

    /**
     * Clears the stored session, closes chat and opens the login screen as a new task. Reasons: 0
     * rules refused or token rejected by the server, 3 logged in elsewhere, 5 chat token rejected,
     * 9 account blocked, 12 password reset. May be called from any thread.
     */
    public void logout(Context context, int reason) {
        Logger.i("App", "logout, reason=" + reason);
        SPUtil.clearAccount();
        XmppConnection.getInstance().closeConnection(true);
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(this, SignActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }
}
