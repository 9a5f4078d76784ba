package com.ixmevex.hoochat.baseui.widget.photoview;

import android.view.View;

/**
 * Tap callbacks of PhotoView.
 */
public class PhotoViewAttacher {

    public interface OnPhotoTapListener {
        /**
         * A tap on the shown image; x and y are fractions (0 to 1) of the image's width and height.
         */
        void onPhotoTap(View view, float x, float y);

        /**
         * A tap on the view outside the shown image.
         */
        void onOutsidePhotoTap();
    }
}
