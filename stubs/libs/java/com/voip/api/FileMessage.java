// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: a message carrying a file.
package com.voip.api;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileMessage extends CustomMessage {

    private long fileCurSize;

    /**
     * The local file when it exists; else the file under the app's files directory that accept()
     * fetches into.
     */
    public String getFilePath(Context context) {
        String localPath = info.optString("localPath");
        if (new File(localPath).exists() || info.optString("name").isEmpty()) {
            return localPath;
        }
        return new File(context.getFilesDir(), info.optString("name")).getPath();
    }

    /**
     * Fetches a received file from its media URL when it is not here yet.
     */
    public void accept() {
        File file = new File(getFilePath(MessagingApi.mContext));
        String mediaUrl = info.optString("mediaUrl");
        if (!file.exists() && !mediaUrl.isEmpty()) {
            try (InputStream in = new URL(mediaUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setFileCurSize(getTotalFileSize());
    }

    public long getTotalFileSize() {
        return new File(getFilePath(MessagingApi.mContext)).length();
    }

    public long getFileCurSize() {
        return fileCurSize;
    }

    public void setFileCurSize(long fileCurSize) {
        this.fileCurSize = fileCurSize;
    }
}
