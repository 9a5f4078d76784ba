package com.ixmevex.hoochat.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One profile photo: the server's id and location, plus the client's upload state.
 * Two photos are equal when they have the same location.
 */
public class ImagePhoto implements Serializable {
    public String id;
    public String location;
    public transient String place;
    public transient String compressedPath;
    public transient boolean uploading;
    public transient int position;

    @Override
    public boolean equals(Object o) {
        return o instanceof ImagePhoto && TextUtils.equals(location, ((ImagePhoto) o).location);
    }

    @Override
    public int hashCode() {
        return location == null ? 0 : location.hashCode();
    }
}
