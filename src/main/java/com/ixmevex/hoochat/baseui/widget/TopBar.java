/*
 * A Toolbar that configures itself in the constructor from XML attributes: the title, a right-hand
 * TextView added as a child, and the back arrow. Both buttons forward taps to one listener read at
 * tap time, so it may be set any time after construction.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixmevex.hoochat.R;

/**
 * Title bar with a back button on the left and a text button on the right. Attributes: hcTitle,
 * hcRightText, hcShowBack (default true), hcShowRight (default false).
 */
public class TopBar extends Toolbar {

    public interface OnTopBarClickListener {
        void onLeftBtnClick(View v);

        void onRightBtnClick(View v);
    }

    private final TextView rightBtn;
    private OnTopBarClickListener onTopBarClickListener;

    public TopBar(Context context) {
        this(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With null attrs, as from the one-argument constructor, each read below gets its default,
        // leaving the title and right text null.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TopBar);
        setTitle(typedArray.getString(R.styleable.TopBar_hcTitle));
        rightBtn = new TextView(context);
        rightBtn.setText(typedArray.getString(R.styleable.TopBar_hcRightText));
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        rightBtn.setPadding(padding, padding, padding, padding);
        rightBtn.setVisibility(typedArray.getBoolean(R.styleable.TopBar_hcShowRight, false) ? View.VISIBLE : View.GONE);
        // Gravity END pins the button to the trailing edge, vertically centred.
        addView(rightBtn, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        setShowBack(typedArray.getBoolean(R.styleable.TopBar_hcShowBack, true));
        typedArray.recycle();

        setNavigationOnClickListener(v -> {
            if (onTopBarClickListener != null) onTopBarClickListener.onLeftBtnClick(v);
        });
        rightBtn.setOnClickListener(v -> {
            if (onTopBarClickListener != null) onTopBarClickListener.onRightBtnClick(v);
        });
    }

    public void setOnTopBarClickListener(OnTopBarClickListener onTopBarClickListener) {
        this.onTopBarClickListener = onTopBarClickListener;
    }

    public void setShowBack(boolean showBack) {
        if (showBack) {
            // The back arrow is AppCompat's drawable; the description gives screen readers a
            // label.
            setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setNavigationContentDescription("Back");
        } else {
            // With no icon the Toolbar drops its navigation button, so onLeftBtnClick can no
            // longer be reached.
            setNavigationIcon(null);
        }
    }

    public void hiddenRightBtn() {
        rightBtn.setVisibility(View.GONE);
    }
}
