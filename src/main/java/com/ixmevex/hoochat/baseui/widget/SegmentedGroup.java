/*
 * Styles a RadioGroup's buttons as joined segments; nothing runs on its own, so updateBackground
 * must be called after the buttons are in place. Each button gets a StateListDrawable of two
 * outlined GradientDrawables, filled with the primary colour when checked and see-through
 * otherwise, plus text that is white when checked and primary when not.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixmevex.hoochat.R;

/**
 * RadioGroup drawn as a row of joined segments; the checked one is filled.
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives each RadioButton its segment look; the outer segments get the rounded corners.
     */
    public void updateBackground() {
        int color = getResources().getColor(R.color.color_primary);
        float radius = 6 * getResources().getDisplayMetrics().density;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (!(getChildAt(i) instanceof RadioButton)) continue;
            RadioButton button = (RadioButton) getChildAt(i);
            // Corners go by the child's index among all children: with three buttons, index 0 gets
            // the left corners, index 2 the right ones, index 1 none, and a lone button gets both.
            float left = i == 0 ? radius : 0, right = i == count - 1 ? radius : 0;
            // setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and
            // bottom-left, so left rounds both left corners.
            float[] radii = {left, left, right, right, right, right, left, left};
            StateListDrawable background = new StateListDrawable();
            // Checked comes first because a StateListDrawable uses the first matching entry, and
            // the empty state set matches anything.
            background.addState(new int[]{android.R.attr.state_checked}, segment(radii, color, color));
            background.addState(new int[]{}, segment(radii, color, Color.TRANSPARENT));
            button.setBackground(background);
            // Drops the radio circle so only the segment shows.
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Color.WHITE, color}));
        }
    }

    private GradientDrawable segment(float[] radii, int strokeColor, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        // A one-dp outline, e.g. 2 px at density 2.
        drawable.setStroke((int) getResources().getDisplayMetrics().density, strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }
}
