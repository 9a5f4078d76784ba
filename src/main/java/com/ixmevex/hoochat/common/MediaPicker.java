/*
 * Wraps PictureSelector's image gallery. pickMedia builds a selector for the activity that is
 * limited to images, capped at maxCount picks and preloaded with the earlier selection.
 * GlideEngine draws every picture the gallery shows with Glide.
 */
package com.ixmevex.hoochat.common;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.util.ArrayList;

/**
 * Opens PictureSelector's gallery; the picked items come back to the listener on the main thread.
 */
public class MediaPicker {

    public enum PickEnum {
        CHOOSE_IMAGE
    }

    public static void pickMedia(Activity activity, PickEnum type, int maxCount, ArrayList<LocalMedia> selected,
                                 OnResultCallbackListener<LocalMedia> listener) {
        // Same as the full overload with the camera cell off.
        pickMedia(activity, false, type, maxCount, selected, listener);
    }

    /**
     * displayCamera puts a camera cell first in the gallery.
     */
    public static void pickMedia(Activity activity, boolean displayCamera, PickEnum type, int maxCount,
                                 ArrayList<LocalMedia> selected, OnResultCallbackListener<LocalMedia> listener) {
        // selected marks those items as already picked when the gallery opens, and the result goes
        // to listener through forResult.
        PictureSelector.create(activity)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(new GlideEngine())
                .isDisplayCamera(displayCamera)
                .setMaxSelectNum(maxCount)
                .setSelectedData(selected)
                .forResult(listener);
    }

    /**
     * Draws the gallery's pictures with Glide.
     */
    private static class GlideEngine implements ImageEngine {
        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            // Loads the whole picture; Glide sizes it to the target view.
            Glide.with(context).load(url).into(imageView);
        }

        @Override
        public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
            // override makes Glide decode at the given size instead of the full image.
            Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView);
        }

        @Override
        public void loadAlbumCover(Context context, String url, ImageView imageView) {
            // Covers and grid cells are cropped to fill their views, cutting the overflow.
            Glide.with(context).load(url).centerCrop().into(imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).centerCrop().into(imageView);
        }

        @Override
        public void pauseRequests(Context context) {
            // These let the gallery hold Glide's loads for this context and start them again.
            Glide.with(context).pauseRequests();
        }

        @Override
        public void resumeRequests(Context context) {
            Glide.with(context).resumeRequests();
        }
    }
}
