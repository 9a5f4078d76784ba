package com.ixmevex.hoochat.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

/**
 * File copies, sizes and the names of new photo and voice files.
 */
public class FileUtils {

    public static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * A new, unique name such as "IMG_20240131-235959_1a2b3c4d.jpg".
     */
    public static String getPhotoFileName() {
        return "IMG_" + CommonUtils.formateDate(new Date()) + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
    }

    public static String getVoiceFileName() {
        return "VOICE_" + CommonUtils.formateDate(new Date()) + "_" + UUID.randomUUID().toString().substring(0, 8) + ".amr";
    }

    /**
     * The app's external files directory, or its internal one when there is no external storage.
     */
    public static String getSDPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }
}
