// Stand-in for SlideMenuLayout (com.jkb.slidemenu), which no reachable registry serves. Its first child is the
// content; its second, the right menu, is shown over the content's right side or hidden.
package com.jkb.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuLayout extends FrameLayout {

    private final List<OnSlideChangedListener> listeners = new ArrayList<>();
    private boolean contentToggle;

    public SlideMenuLayout(Context context) {
        this(context, null);
    }

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View menu = getRightMenu();
        if (menu != null) {
            ((LayoutParams) menu.getLayoutParams()).gravity = Gravity.END;
            menu.setVisibility(GONE);
        }
    }

    private View getRightMenu() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private boolean isRightOpen() {
        return getRightMenu() != null && getRightMenu().getVisibility() == VISIBLE;
    }

    /** With content toggle on, a touch on the content closes an open menu. */
    public void setContentToggle(boolean contentToggle) {
        this.contentToggle = contentToggle;
    }

    public void addOnSlideChangedListener(OnSlideChangedListener listener) {
        listeners.add(listener);
    }

    public void toggleRightSlide() {
        showRight(!isRightOpen());
    }

    public void closeRightSlide() {
        showRight(false);
    }

    private void showRight(boolean show) {
        View menu = getRightMenu();
        if (menu == null || isRightOpen() == show) {
            return;
        }
        // The menu just switches between shown and hidden here, with no slide animation or
        // dragging, unlike the library, which moves the menu into place with a slide.
        menu.setVisibility(show ? VISIBLE : GONE);
        for (OnSlideChangedListener listener : listeners) {
            listener.onSlideChanged(this, show, false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (contentToggle && isRightOpen() && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() < getRightMenu().getLeft()) {
            closeRightSlide();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
