/*
 * Custom-drawn switch: onMeasure asks for 52 by 30 dp and onDraw paints a pill track, green when
 * opened and grey otherwise, with a white knob at the matching end. The shown state changes only
 * when setOpened is called, which redraws.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two-state switch. A click does not flip it: it asks the listener (toggleToOn when off,
 * toggleToOff when on), which sets the state with setOpened.
 */
public class SwitchView extends View {

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean opened;
    private OnStateChangedListener onStateChangedListener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the view handle taps, so a release reaches performClick even with no
        // OnClickListener set.
        setClickable(true);
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // Still fires any OnClickListener and the accessibility click event before the listener is
        // asked.
        super.performClick();
        if (onStateChangedListener != null) {
            if (opened) {
                onStateChangedListener.toggleToOff(this);
            } else {
                onStateChangedListener.toggleToOn(this);
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the preferred size unless the parent's spec limits it, e.g. 104 by 60
        // px at density 2 under wrap_content.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight(), width = getWidth(), radius = height / 2;
        paint.setColor(opened ? Color.parseColor("#FF4CD964") : Color.parseColor("#FFCCCCCC"));
        canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
        paint.setColor(Color.WHITE);
        // At 104 by 60 px the radius is 30, so the knob centre sits at x 74 when opened and 30
        // when not, drawn with radius 27 to leave a 3 px rim.
        canvas.drawCircle(opened ? width - radius : radius, radius, radius - 3, paint);
    }
}
