/*
 * Lazily loads and pages the users who viewed the current user into a single-column list, with a
 * per-user disk cache for the first page, load-more paging and shared empty and no-network
 * overlays. initView binds the views, marks the fragment prepared and calls lazyLoad, whose setup
 * runs once the fragment is prepared and visible. That setup creates the adapter, then calls
 * loadCacheData and fetchData. The paging fields, adapter, refresh layout and the protected load
 * and overlay methods are what WhoILikedFragment overrides, so a subclass keeps this lifecycle
 * while supplying its own data source.
 */
package com.ixmevex.hoochat.page.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.LazyBaseFragment;
import com.ixmevex.hoochat.common.ACache;
import com.ixmevex.hoochat.common.CommonManager;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.utils.AsyncTaskUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.NetUtil;
import com.ixmevex.hoochat.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class WhoViewMeFragment extends LazyBaseFragment {
    /**
     * Shared with subclasses as the paging cursor: the next page to request, reset to 1 for a
     * fresh load and advanced after a full page.
     */
    protected int pageNum = 1;
    /**
     * A response shorter than this ends paging.
     */
    protected int pageSize = 20;

    RecyclerView rcvLive;

    SmartRefreshLayout refersh;
    /**
     * Created in lazyLoad, so it is null before then; subclasses fill this same adapter.
     */
    WhoViewedMeAdapter whoViewedMeAdapter;

    View empty;
    View fl;


    /**
     * Must run after initView and lazyLoad, since it uses refersh and the response callback uses
     * the adapter.
     */
    public void setRefersh() {
        pageNum = 1;
        refersh.setEnableRefresh(false);
        fetchData();
    }

    public static final WhoViewMeFragment newInstance() {
        return new WhoViewMeFragment();
    }

    private boolean isPrepared;
    private boolean mHasLoadedOnce;
    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;

    /**
     * Returns this for chaining; the listener reaches the adapter only in lazyLoad, so it must be
     * set before that runs.
     */
    public WhoViewMeFragment buildViewListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener) {
        this.notifyViewNewLookListener = notifyViewNewLookListener;
        return this;
    }

    @Override
    public void lazyLoad() {
        // Waits until the views are bound and the page is visible, and runs the setup at most
        // once.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        //防止重复加载数据
        mHasLoadedOnce = true;
        showEmptyView(false);
        // A span count of 1 lays the grid out as a single column.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcvLive.setLayoutManager(mGridLayoutManager);
        whoViewedMeAdapter = new WhoViewedMeAdapter(getActivity(), new ArrayList<>());
        rcvLive.setAdapter(whoViewedMeAdapter);
        whoViewedMeAdapter.setNotifyViewNewLookListener(notifyViewNewLookListener);
        whoViewedMeAdapter.setOnItemClickListener((view, i) -> {
        });
        // The cache read and the request run concurrently; the cache is applied only while the
        // adapter is empty, and a successful first page clears and refills the list.
        loadCacheData();
        fetchData();
        refersh.setEnableRefresh(false);
        // Resetting pageNum to 1 makes the next response replace the list instead of appending.
        refersh.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            fetchData();
        });
        // Load-more sends the current pageNum, which the last full page already advanced.
        refersh.setOnLoadMoreListener(refreshLayout -> fetchData());
    }

    /**
     * A missing or empty cache, or a list the server already filled, leaves the adapter
     * untouched. Errors are only logged.
     */
    protected void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            // The key is per user, and subclasses use their own key, so the lists are stored
            // apart.
            String cacheStr = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_who_view_me_list");
            if (TextUtils.isEmpty(cacheStr)) {
                return new ArrayList<CardEntity>();
            } else {
                Gson gson = new Gson();
                List<CardEntity> cacheList = gson.fromJson(cacheStr, new TypeToken<List<CardEntity>>() {
                }.getType());
                return cacheList;
            }
        }, cacheList -> {
            if (!cacheList.isEmpty() && whoViewedMeAdapter.getDatas().isEmpty()) {
                whoViewedMeAdapter.setDatas(cacheList);
                whoViewedMeAdapter.notifyDataSetChanged();
            }
        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG, "loadWhoViewMeCacheDataError:"+Log.getStackTraceString(throwable));
        });
    }

    /**
     * Hides both overlays and requests page pageNum. On success it fills the list, advances or
     * closes paging and caches a non-empty first page; on failure it stops the spinners and shows
     * the no-network view or the server message. The refresh, load-more and reload handlers all
     * reach a subclass's override through dynamic dispatch.
     */
    protected void fetchData() {
        showNoNetworkView(false);

        showEmptyView(false);
        ApiManager.getInstance().whoViewedMe(getActivity(), pageNum + "", pageSize + "", data -> {
            if (data.success) {
                Gson gson = new Gson();
                List<CardEntity> cards = gson.fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                //填充数据
                // The empty view is for an empty first page; an empty later page keeps the list.
                if (cards.size() > 0) {
                    showEmptyView(false);
                } else if (pageNum == 1) {
                    showEmptyView(true);
                }

                // Only a non-empty first page is cached, so an empty reply or a later page never
                // overwrites the stored list.
                boolean cache = false;
                if (pageNum == 1 && !cards.isEmpty()) {
                    cache = true;
                }

                // Page 1 replaces the list; later pages append to it.
                if (pageNum == 1) {
                    whoViewedMeAdapter.getDatas().clear();
                }
                whoViewedMeAdapter.getDatas().addAll(cards);
                // With pageSize 20, a reply of 20 advances pageNum to the next page; a reply of 5
                // closes load-more and keeps pageNum.
                if (cards.size() >= pageSize) {
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                whoViewedMeAdapter.notifyDataSetChanged();
                refersh.finishRefresh();
                // Writes only this response's cards, which are the first page.
                if (cache) {
                    ACache cache1 = ACache.get(getActivity());
                    Gson gson1 = new Gson();
                    cache1.put(SPUtil.getUserID() + "_cache_who_view_me_list", gson1.toJson(cards));
                }
            } else {
                // pageNum is not advanced on failure, so a retry requests the same page.
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                if (!NetUtil.isNetworkAvailable(getActivity())) {
                    showNoNetworkView(true);
                } else {
                    showToast(data.msg);
                }
            }
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_who_view_me;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Set before the lazyLoad call below so the prepared check can pass when the page is
        // already visible.
        isPrepared = true;
        rcvLive = bind(R.id.rcv_view_list);
        refersh = bind(R.id.refersh);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);

        bind(R.id.reload).setOnClickListener(view -> {
            fetchData();
        });
        lazyLoad();

        // A view can have only one parent, so the root view is detached from any parent it still
        // has.
        ViewGroup mViewGroup = (ViewGroup) getRootView().getParent();
        if (mViewGroup != null) {
            mViewGroup.removeView(getRootView());
        }
    }


    /**
     * Shares the empty container with showEmptyView; hiding either state hides the whole
     * container.
     */
    protected void showNoNetworkView(boolean show) {
        if (show) {
            bind(R.id.network_relative).setVisibility(View.VISIBLE);
            bind(R.id.empty_relative).setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    protected void showEmptyView(boolean show) {
        if (show) {
            // The empty state shows no title, only the body text, which a subclass may replace.
            bind(R.id.empty_title).setVisibility(View.GONE);
            bind(R.id.network_relative).setVisibility(View.GONE);
            bind(R.id.empty_relative).setVisibility(View.VISIBLE);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNetworkDisconnected() {
        showNoNetworkView(true);
    }

    @Override
    protected void onNetworkConnected() {
        // An empty list keeps the no-network view after reconnect until a new request hides it;
        // with no adapter yet or with items shown, it is cleared.
        if (null == whoViewedMeAdapter || !whoViewedMeAdapter.getDatas().isEmpty()) {
            showNoNetworkView(false);
        }
    }
}
