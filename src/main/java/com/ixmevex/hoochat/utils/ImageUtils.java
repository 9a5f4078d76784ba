/*
 * Static helpers that load pictures into ImageViews with Glide, cropping each picture to its view
 * and adding placeholders, rounded corners or a blur. BlurTransformation plugs into Glide's
 * transform chain and supplies the equality and cache key that Glide uses to cache its output. The
 * rest are small helpers for views, picked media and user photos.
 */
package com.ixmevex.hoochat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.entity.UserInfo;
import com.luck.picture.lib.entity.LocalMedia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Image loading through Glide, and small image helpers.
 */
public class ImageUtils {

    /**
     * Dims the view while it is pressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void buttonEffect(View view) {
        // Replaces any touch listener the view already has.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(0.6f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false;
        });
    }

    public static boolean checkHasHeadPhoto(UserInfo userInfo) {
        return !TextUtils.isEmpty(userInfo.getIcon_url());
    }

    public static int getDefaultContactImageResource(String userId) {
        // Every user id gets the same default head.
        return R.drawable.base_default_head;
    }

    /**
     * The file path of a picked picture, for reading and compressing it.
     */
    public static String getMediaPathByLocalMedia(LocalMedia media) {
        // Uses the real path, falling back to getPath when the real path is empty.
        return TextUtils.isEmpty(media.getRealPath()) ? media.getPath() : media.getRealPath();
    }

    public static void loadImageWithLocalMedia(LocalMedia media, ImageView imageView) {
        Glide.with(imageView).load(media.getPath()).centerCrop().into(imageView);
    }

    /**
     * defaultResId -1 shows the default head while loading and when url is empty or fails.
     */
    public static void loadThumbnail(Context context, ImageView imageView, String url, int defaultResId, String name) {
        int res = defaultResId == -1 ? R.drawable.base_default_head : defaultResId;
        Glide.with(context).load(url).placeholder(res).error(res).centerCrop().into(imageView);
    }

    public static void loadRoundImage(Context context, ImageView imageView, int radiusPx, String url) {
        // CenterCrop comes before RoundedCorners, so the corners are cut from the cropped picture
        // that fills the view.
        Glide.with(context).load(url).transform(new CenterCrop(), new RoundedCorners(radiusPx)).into(imageView);
    }

    public static void loadRoundImage(Context context, ImageView imageView, int placeholderResId, int radiusPx, String url) {
        Glide.with(context).load(url).placeholder(placeholderResId)
                .transform(new CenterCrop(), new RoundedCorners(radiusPx)).into(imageView);
    }

    /**
     * A blurred, rounded picture (locked content for non-paid users).
     */
    public static void loadBlurImage(Context context, ImageView imageView, int radiusPx, String url) {
        // Cropped, then blurred, then rounded: rounding last keeps the corners clean instead of
        // blurring them.
        Glide.with(context).load(url)
                .transform(new CenterCrop(), new BlurTransformation(), new RoundedCorners(radiusPx)).into(imageView);
    }

    /**
     * Blurs by shrinking the picture to a sixteenth of its size and scaling it back up.
     */
    private static class BlurTransformation extends BitmapTransformation {
        private static final String ID = "com.ixmevex.hoochat.utils.ImageUtils.Blur";

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // E.g. 1080x720 shrinks to 67x45 and is scaled back with filtering. Math.max keeps
            // each side at least 1 px for pictures under 16 px, since a zero size makes
            // createScaledBitmap throw.
            Bitmap small = Bitmap.createScaledBitmap(toTransform, Math.max(1, toTransform.getWidth() / 16),
                    Math.max(1, toTransform.getHeight() / 16), true);
            // The output keeps the input's size, not outWidth by outHeight.
            return Bitmap.createScaledBitmap(small, toTransform.getWidth(), toTransform.getHeight(), true);
        }

        @Override
        public boolean equals(Object o) {
            // All instances blur the same way, so any two are equal and Glide can reuse cached
            // results.
            return o instanceof BlurTransformation;
        }

        @Override
        public int hashCode() {
            return ID.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // ID's bytes make up the disk cache key, so a changed blur needs a new ID or old
            // cached pictures keep being served.
            messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        }
    }
}
