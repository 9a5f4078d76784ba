/*
 * Stores each string as UTF-8 in its own file under the cache directory's ACache folder, named by
 * MD5.encode of the key. get hands out one shared instance, and the synchronized put and read let
 * only one of them touch the files at a time.
 */
package com.ixmevex.hoochat.common;

import android.content.Context;

import com.ixmevex.hoochat.utils.MD5;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A small disk cache of strings by key, kept in the app's cache directory. Safe to use from any
 * thread.
 */
public class ACache {

    private static ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context ctx) {
        if (instance == null) {
            // The application context keeps the cache from holding an Activity.
            instance = new ACache(new File(ctx.getApplicationContext().getCacheDir(), "ACache"));
        }
        return instance;
    }

    private File file(String key) {
        return new File(dir, MD5.encode(key));
    }

    /**
     * Replaces the whole file. An I/O error is printed and the write dropped, so callers never see
     * it.
     */
    public synchronized void put(String key, String value) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as the array's JSON text and read back with getAsString.
     */
    public void put(String key, JSONArray value) {
        put(key, value.toString());
    }

    /**
     * null when nothing is stored under key.
     */
    public synchronized String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // An empty file gives an empty string, not null.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
