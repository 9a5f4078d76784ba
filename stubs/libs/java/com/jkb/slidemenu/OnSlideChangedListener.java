// Stand-in for SlideMenuLayout (com.jkb.slidemenu), which no reachable registry serves.
package com.jkb.slidemenu;

public interface OnSlideChangedListener {
    void onSlideChanged(SlideMenuLayout slideMenuLayout, boolean showing, boolean isLeft);
}
