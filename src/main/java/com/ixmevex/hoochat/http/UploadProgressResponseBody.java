/*
 * Wraps a RequestBody so that writing it reports progress. The content type and length come from
 * the wrapped body. writeTo passes the wrapped body's bytes through a counting sink, which calls
 * the listener after each chunk with the path, the bytes written so far and the total.
 */
package com.ixmevex.hoochat.http;

import com.voip.api.UploadProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps the body of an uploaded file and reports the bytes written to the listener.
 */
public class UploadProgressResponseBody extends RequestBody {
    private final String path;
    private final RequestBody delegate;
    private final UploadProgressListener listener;

    public UploadProgressResponseBody(String path, RequestBody delegate, UploadProgressListener listener) {
        this.path = path;
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing and compared with the running count. For a 300-byte file
        // written as chunks of 200 and then 100, the listener gets (200, 300, false) and then
        // (300, 300, true).
        final long total = contentLength();
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                listener.update(path, written, total, written == total);
            }
        });
        delegate.writeTo(progressSink);
        // The Okio buffer holds bytes until it is flushed. Without this, the last partial chunk
        // would reach neither the real sink nor the listener.
        progressSink.flush();
    }
}
