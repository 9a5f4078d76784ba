// Stand-in for the maker's messaging SDK (com.voip.api), which no registry serves: upload progress callback.
package com.voip.api;

public interface UploadProgressListener {
    void update(String id, long bytesWritten, long contentLength, boolean done);
}
