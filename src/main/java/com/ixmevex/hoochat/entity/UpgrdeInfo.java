package com.ixmevex.hoochat.entity;

import android.content.Context;

import com.ixmevex.hoochat.App;

/**
 * Device information sent with every request.
 */
public class UpgrdeInfo {

    /**
     * The device id that WelcomeActivity stores on the first launch.
     */
    public static String getUUID() {
        return App.getInstance().getSharedPreferences("device_info", Context.MODE_PRIVATE).getString("deviceId", "");
    }
}
