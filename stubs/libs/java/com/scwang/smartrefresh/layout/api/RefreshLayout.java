// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh.layout), which no reachable registry serves:
// the layout as its listeners see it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    /** Ends the refresh after delayMs milliseconds. */
    void finishRefresh(int delayMs);
}
