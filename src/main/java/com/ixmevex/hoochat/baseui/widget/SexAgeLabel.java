/*
 * Draws the label in code: each setter stores its value and calls refresh, which rebuilds both the
 * text and a fresh rounded background from the two fields.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Small label with the gender sign and the age: blue for men (1), pink for women (2), grey
 * otherwise.
 */
public class SexAgeLabel extends AppCompatTextView {

    private int sexFlag;
    private String age;

    public SexAgeLabel(Context context) {
        this(context, null);
    }

    public SexAgeLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        // Horizontal padding is 8 dp, vertical none.
        setPadding(2 * padding, 0, 2 * padding, 0);
        // Runs with sexFlag 0 and age null, so a new label starts blank and grey.
        refresh();
    }

    public void setSexFlag(int sexFlag) {
        this.sexFlag = sexFlag;
        refresh();
    }

    public void setAge(String age) {
        this.age = age;
        refresh();
    }

    private void refresh() {
        // For example sexFlag 1 with age "25" gives "♂ 25" on blue; sexFlag 2 with a null age
        // gives "♀ " on pink.
        String sign = sexFlag == 1 ? "\u2642 " : sexFlag == 2 ? "\u2640 " : "";
        setText(sign + (age == null ? "" : age));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        background.setColor(sexFlag == 1 ? Color.parseColor("#FF3F7FD9") : sexFlag == 2 ? Color.parseColor("#FFE8508A") : Color.GRAY);
        setBackground(background);
    }
}
