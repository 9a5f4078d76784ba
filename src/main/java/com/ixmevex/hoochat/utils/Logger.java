/*
 * Thin wrapper over android.util.Log: v and d go only to logcat, while i and e also append a
 * timestamped line, through write, to a file in the app's private storage.
 */
package com.ixmevex.hoochat.utils;

import android.util.Log;

import com.ixmevex.hoochat.App;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes to logcat and appends info and error lines to the app's log file, the file that a log
 * report uploads.
 */
public class Logger {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    /**
     * files/log/hoochat.log inside the app's private storage.
     */
    public static File getLogFile() {
        File dir = new File(App.getInstance().getFilesDir(), "log");
        // Run on every call, so the folder comes back if it was deleted; mkdirs does nothing when
        // it exists.
        dir.mkdirs();
        return new File(dir, "hoochat.log");
    }

    /**
     * Synchronized so lines from different threads are not interleaved in the file.
     */
    private static synchronized void write(String level, String tag, String msg) {
        // Skipped before App has an instance, since getLogFile needs its files directory.
        if (App.getInstance() == null) {
            return;
        }
        // Opened in append mode for each line, so nothing is held open between calls.
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // A failed write goes only to logcat, not back into the file.
            Log.e("Logger", "write log failed", e);
        }
    }
}
