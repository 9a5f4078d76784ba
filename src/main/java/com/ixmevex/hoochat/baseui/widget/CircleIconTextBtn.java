/*
 * Builds a vertical, centred pair in code: an ImageView from hcIcon, sized to a 48 dp square,
 * above a TextView from hcTitle. setTitle and setTextColor change only the text.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.hoochat.R;

/**
 * Round icon with a title under it. Attributes: hcIcon, hcTitle.
 */
public class CircleIconTextBtn extends LinearLayout {

    private final TextView titleView;

    public CircleIconTextBtn(Context context) {
        this(context, null);
    }

    public CircleIconTextBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIconTextBtn);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(typedArray.getResourceId(R.styleable.CircleIconTextBtn_hcIcon, 0));
        // Converts 48 dp to pixels: at density 2.0 the icon is 96 by 96 pixels, and at 2.625 the
        // product 126.0 is cast to 126, since the cast drops any fraction.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        addView(iconView, new LayoutParams(size, size));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(typedArray.getString(R.styleable.CircleIconTextBtn_hcTitle));
        addView(titleView);
        // Recycled only after both attributes have been read, because the TypedArray cannot be
        // used afterwards.
        typedArray.recycle();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTextColor(int color) {
        titleView.setTextColor(color);
    }
}
