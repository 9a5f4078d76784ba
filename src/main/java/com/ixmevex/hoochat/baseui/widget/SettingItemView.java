/*
 * Builds the settings row in code as a horizontal LinearLayout of three TextViews: title, content
 * and a "  >" arrow. Title and content start from the XML attributes; afterwards only the content
 * and the arrow's visibility can change.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.hoochat.R;

/**
 * Settings row: title, content and an enter arrow. Attributes: hcTitle, hcContent.
 */
public class SettingItemView extends LinearLayout {

    private final TextView contentView;
    private final TextView enterView;

    public SettingItemView(Context context) {
        this(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp on every side, e.g. 24 px at density 2.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView);
        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setText(typedArray.getString(R.styleable.SettingItemView_hcTitle));
        // Zero width with weight 1 makes the title take all spare width, pushing content and arrow
        // to the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        contentView = new TextView(context);
        contentView.setText(typedArray.getString(R.styleable.SettingItemView_hcContent));
        addView(contentView);
        enterView = new TextView(context);
        enterView.setText("  >");
        addView(enterView);
        // Hands the TypedArray back once every attribute has been read; it must not be used after
        // this.
        typedArray.recycle();
    }

    public void setContentWithColor(String content, int color) {
        contentView.setText(content);
        contentView.setTextColor(color);
    }

    /**
     * The shown content, or null when there is none.
     */
    public String getContent() {
        String content = contentView.getText().toString();
        // An empty text, including one never set, comes back as null, so callers test for null
        // rather than an empty string.
        return TextUtils.isEmpty(content) ? null : content;
    }

    public void setHideEnter(boolean hideEnter) {
        enterView.setVisibility(hideEnter ? View.GONE : View.VISIBLE);
    }
}
