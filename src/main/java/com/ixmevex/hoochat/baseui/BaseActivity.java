package com.ixmevex.hoochat.baseui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.page.common.VipActivity;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;

/**
 * Base of the app's screens: onCreate shows getRootLayoutId(), runs initView and registers the
 * broadcast hooks, which onDestroy unregisters.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected String TAG = getClass().getSimpleName();
    private ProgressDialog iosDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getRootLayoutId());
        initView(savedInstanceState);
        registerBroadcasts();
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcasts();
        closeIosDialog();
        super.onDestroy();
    }

    public abstract int getRootLayoutId();

    public abstract void initView(Bundle savedInstanceState);

    protected void registerBroadcasts() {
    }

    protected void unregisterBroadcasts() {
    }

    public <T extends View> T bind(int id) {
        return findViewById(id);
    }

    public Activity getActivity() {
        return this;
    }

    public void lunchActivity(Class<?> cls) {
        lunchActivity(cls, null);
    }

    public void lunchActivity(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    public void lunchActivity(Class<?> cls, int intentFlags) {
        Intent intent = new Intent(this, cls);
        intent.addFlags(intentFlags);
        startActivity(intent);
    }

    /**
     * May be called from any thread.
     */
    public void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * A progress dialog; showing it again while it shows does nothing.
     */
    public void showIosDialog() {
        if (iosDialog == null) {
            iosDialog = new ProgressDialog(this);
            iosDialog.setMessage("Loading...");
        }
        if (!iosDialog.isShowing()) {
            iosDialog.show();
        }
    }

    /**
     * Safe when no dialog shows.
     */
    public void closeIosDialog() {
        if (iosDialog != null && iosDialog.isShowing()) {
            iosDialog.dismiss();
        }
    }

    /**
     * True for a paid user. Otherwise, with prompt, the membership screen opens.
     */
    public boolean isVip(boolean prompt) {
        if (SPUtil.getUserInfo().ispay != 0) {
            return true;
        }
        if (prompt) {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.GROUPKD_KEY, -1);
            lunchActivity(VipActivity.class, bundle);
        }
        return false;
    }

    public boolean isPopularized(boolean prompt) {
        return isPopularized(prompt, null);
    }

    /**
     * True when the user has bought a boost. Otherwise, with prompt, the membership screen opens
     * in boost mode; from names the screen that asked.
     */
    public boolean isPopularized(boolean prompt, String from) {
        if (SPUtil.getUserInfo().isboostbuy == 1) {
            return true;
        }
        if (prompt) {
            Logger.i(TAG, "no boost, buying one from " + from);
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.GROUPKD_KEY, VipActivity.MODE_POPULARIZE);
            lunchActivity(VipActivity.class, bundle);
        }
        return false;
    }
}
