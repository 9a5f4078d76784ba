/*
 * Runs a page's lazyLoad each time it becomes visible, whether the pager sets its user-visible
 * hint or MainActivity calls onHidden, but only once its root view has been built. In create,
 * which BaseFragment runs once right after inflating, it restores saved state and registers a
 * connectivity receiver. onDestroy unregisters that receiver only when a root view exists, which
 * pairs the two calls, and saving is likewise skipped before the view exists.
 */
package com.ixmevex.hoochat.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixmevex.hoochat.utils.NetUtil;

/**
 * A pager page that loads its data when it first becomes visible: lazyLoad() runs whenever the
 * page is shown (the pager's user-visible hint, or onHidden(false) from MainActivity) once its
 * view exists. Saved state is restored before initView, and network changes are reported.
 */
public abstract class LazyBaseFragment extends BaseFragment {

    /**
     * The last visibility reported by either source; it is updated even before the view exists.
     */
    protected boolean isVisible;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity change asks NetUtil again instead of reading the intent, and calls
            // exactly one of the two hooks.
            if (NetUtil.isNetworkAvailable(context)) {
                onNetworkConnected();
            } else {
                onNetworkDisconnected();
            }
        }
    };

    public abstract void lazyLoad();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onVisibilityChanged(isVisibleToUser);
    }

    @Override
    public void onHidden(boolean hidden) {
        super.onHidden(hidden);
        onVisibilityChanged(!hidden);
    }

    private void onVisibilityChanged(boolean visible) {
        isVisible = visible;
        // A hint that arrives before onCreateView only records the flag; lazyLoad then waits for
        // the next time the page is shown.
        if (visible && getRootView() != null) {
            lazyLoad();
        }
    }

    @Override
    public void create(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.create(inflater, container, savedInstanceState);
        // Restored here, before BaseFragment calls initView, so the subclass's restored fields are
        // already set when initView runs.
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
        mContext.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a root view create never ran, so the subclass has built no state to save.
        if (getRootView() != null) {
            onSaveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        if (getRootView() != null) {
            mContext.unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    protected void onSaveState(Bundle outState) {
    }

    protected void onRestoreState(Bundle savedInstanceState) {
    }

    protected void onNetworkConnected() {
    }

    protected void onNetworkDisconnected() {
    }
}
