/*
 * Turns single taps into photo-tap callbacks. Every touch goes to a GestureDetector first. On a
 * tap, the drawable's intrinsic bounds are mapped through the image matrix and shifted by the
 * padding to find where the picture is drawn. A tap inside is reported as fractions of that drawn
 * area, and any other tap as an outside tap.
 */
package com.ixmevex.hoochat.baseui.widget.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that reports single taps inside and outside the drawn image.
 */
public class PhotoView extends AppCompatImageView {

    private PhotoViewAttacher.OnPhotoTapListener photoTapListener;

    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down makes the detector return true, so the rest of the gesture keeps
            // arriving and the tap can be seen.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (photoTapListener == null) {
                return false;
            }
            RectF rect = new RectF();
            if (getDrawable() != null) {
                rect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
                getImageMatrix().mapRect(rect);
                rect.offset(getPaddingLeft(), getPaddingTop());
            }
            // Example: a 100×50 drawable scaled by 2 with 10px padding is drawn at
            // (10,10)-(210,110), so a tap at (110,60) reports 0.5, 0.5. With no drawable the rect
            // stays empty, contains is false, and the tap counts as outside.
            if (rect.contains(e.getX(), e.getY())) {
                photoTapListener.onPhotoTap(PhotoView.this, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
            } else {
                photoTapListener.onOutsidePhotoTap();
            }
            return true;
        }
    });

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
