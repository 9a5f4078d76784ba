package com.ixmevex.hoochat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixmevex.hoochat.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks pictures before upload and reads their size.
 */
public class BitmapUtils {

    private static final int MAX_SIDE = 1280;

    /**
     * Writes srcPath as a JPEG of at most 1280 px a side into the app's cache directory under
     * targetFileName and returns the new file's path.
     */
    public static String compressImage(String srcPath, String targetFileName) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + srcPath);
        }
        File target = new File(App.getInstance().getCacheDir(), targetFileName);
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            bitmap.recycle();
        }
        return target.getAbsolutePath();
    }

    /**
     * {"w": width, "h": height} of the picture at path; empty when it cannot be read.
     */
    public static JSONObject getImgInfo(String path) {
        JSONObject info = new JSONObject();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        try {
            if (options.outWidth > 0 && options.outHeight > 0) {
                info.put("w", options.outWidth);
                info.put("h", options.outHeight);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
