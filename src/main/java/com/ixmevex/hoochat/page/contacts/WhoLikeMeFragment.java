/*
 * Lazily loads and pages the users who liked the current user into a two-column grid, with a
 * per-user disk cache for the first page and shared empty and no-network overlays. initView binds
 * the views, marks the fragment prepared and calls lazyLoad, whose setup runs once the fragment is
 * both prepared and visible. That setup creates the adapter, starts the cache read and then makes
 * the first request through initRecommendData. pageNum is the shared paging cursor: setRefersh and
 * the refresh listener reset it to 1, and each full page advances it. The adapter's VIP flag is
 * updated after every successful load and on each resume, and non-VIP users see a tips view.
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

public class WhoLikeMeFragment extends LazyBaseFragment {
    RecyclerView rcvLive;
    /**
     * Next page to request, starting at 1; reset for a fresh load and advanced only after a full
     * page.
     */
    private int pageNum = 1;
    /**
     * A response with fewer items than this ends paging.
     */
    private int pageSize = 20;
    SmartRefreshLayout refersh;
    LikeCardsAdapter cardsAdapter;

    View empty;
    View fl;

    /**
     * Restarts from page 1 and disables pull-to-refresh. It uses refersh and, in the response,
     * cardsAdapter, so it must be called only after initView and lazyLoad have set them.
     */
    public void setRefersh() {
        pageNum = 1;
        refersh.setEnableRefresh(false);
        initRecommendData();
    }

    public static final WhoLikeMeFragment newInstance() {
        return new WhoLikeMeFragment();
    }

    /**
     * Set in initView once views are bound; lazyLoad does nothing until it is true.
     */
    private boolean isPrepared;
    /**
     * Makes lazyLoad's setup run at most once, even when visibility changes again.
     */
    private boolean mHasLoadedOnce;
    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;

    /**
     * Returns this for chaining; the listener is handed to the adapter inside lazyLoad, so it must
     * be set before that runs.
     */
    public WhoLikeMeFragment buildViewListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener) {
        this.notifyViewNewLookListener = notifyViewNewLookListener;
        return this;
    }

    @Override
    public void lazyLoad() {
        // isVisible comes from the base class; setup waits until the views exist and the page is
        // shown.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        //防止重复加载数据
        mHasLoadedOnce = true;
        showEmptyView(false);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), 2);
        rcvLive.setLayoutManager(mGridLayoutManager);
        cardsAdapter = new LikeCardsAdapter(getActivity(), new ArrayList<>());
        rcvLive.setAdapter(cardsAdapter);
        cardsAdapter.setNotifyViewNewLookListener(notifyViewNewLookListener);
        cardsAdapter.setOnItemClickListener((view, i) -> {
        });
        // The cache read and the request run concurrently; the cache is applied only if the
        // adapter is still empty, and a successful first page clears and refills the list
        // whichever arrives first.
        loadCacheData();
        initRecommendData();
        refersh.setEnableRefresh(false);
        // Resetting pageNum to 1 makes the next response replace the list instead of appending.
        refersh.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            initRecommendData();
        });
        // Load-more sends pageNum as it stands, which the previous full page already advanced.
        refersh.setOnLoadMoreListener(refreshLayout -> {
            initRecommendData();
        });
    }

    /**
     * Reads the cached list off the main thread and shows it only if it is non-empty and the
     * server has not filled the grid first. A read or parse error is logged and the grid stays as
     * it was.
     */
    protected void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            // The key is per user, so accounts sharing the device keep separate cached lists.
            String cacheStr = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_who_like_me_list");
            if (TextUtils.isEmpty(cacheStr)) {
                return new ArrayList<CardEntity>();
            } else {
                Gson gson = new Gson();
                List<CardEntity> cacheList = gson.fromJson(cacheStr, new TypeToken<List<CardEntity>>() {
                }.getType());
                return cacheList;
            }
        }, cacheList -> {
            if (!cacheList.isEmpty() && cardsAdapter.getDatas().isEmpty()) {
                cardsAdapter.setDatas(cacheList);
                cardsAdapter.notifyDataSetChanged();
            }
        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG, "loadWhoLikeMeCacheDataError:"+ Log.getStackTraceString(throwable));
        });
    }

    /**
     * Requests page pageNum and on success parses data.data as a JSON array of cards into the
     * adapter; on failure it stops both spinners and shows the no-network view or the server's
     * message.
     */
    private void initRecommendData() {
        // Hides the overlay container before the request so an old empty or no-network state is
        // not left on screen while loading.
        showEmptyView(false);
        ApiManager.getInstance().getLikeMeCardsList(getActivity(), pageNum + "", pageSize + "", data -> {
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
                // replaces the stored list.
                boolean cache = false;
                if (pageNum == 1 && !cards.isEmpty()) {
                    cache = true;
                }
                if (pageNum == 1) {
                    cardsAdapter.getDatas().clear();
                }
                cardsAdapter.getDatas().addAll(cards);
                // With pageSize 20, a reply of 20 items advances pageNum to the next page; a reply
                // of 7 closes load-more and leaves pageNum as it was.
                if (cards.size() >= pageSize) {
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                // The VIP flag is pushed before the notify so the redrawn items reflect the
                // current status.
                cardsAdapter.setVip(isVip(false));
                cardsAdapter.notifyDataSetChanged();
                refersh.finishRefresh();
                if (cache) {
                    ACache cache1 = ACache.get(getActivity());
                    Gson gson1 = new Gson();
                    cache1.put(SPUtil.getUserID() + "_cache_who_like_me_list", gson1.toJson(cards));
                }
            } else {
                // pageNum is not advanced on failure, so reload or load-more retries the same
                // page.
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
    public void onResume() {
        super.onResume();
        // cardsAdapter stays null until lazyLoad has run, so the VIP refresh is skipped before
        // then.
        if (null != cardsAdapter) {
            cardsAdapter.setVip(isVip(false));
            cardsAdapter.notifyDataSetChanged();
        }
        // The tips view is shown to non-VIP users and hidden for VIP users on every resume.
        if (!isVip(false)) {
            bind(R.id.who_like_tips).setVisibility(View.VISIBLE);
        } else {
            bind(R.id.who_like_tips).setVisibility(View.GONE);
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_like;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Set before the lazyLoad call below so the prepared check can pass when the page is
        // already visible.
        isPrepared = true;
        rcvLive = bind(R.id.rcv_live);
        refersh = bind(R.id.refersh);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);

        // Reload retries the current pageNum rather than resetting to page 1.
        bind(R.id.reload).setOnClickListener(view -> {
            initRecommendData();
        });
        lazyLoad();

        // An Android view can have only one parent, so the root view is taken off any parent it is
        // still attached to.
        ViewGroup mViewGroup = (ViewGroup) getRootView().getParent();
        if (mViewGroup != null) {
            mViewGroup.removeView(getRootView());
        }
    }


    /**
     * Empty and no-network states share the one empty container; showing picks the inner layout,
     * and hiding either one hides the whole container.
     */
    private void showNoNetworkView(boolean show) {
        if (show) {
            bind(R.id.network_relative).setVisibility(View.VISIBLE);
            bind(R.id.empty_relative).setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    private void showEmptyView(boolean show) {
        if (show) {
            empty.setVisibility(View.VISIBLE);
            bind(R.id.network_relative).setVisibility(View.GONE);
            bind(R.id.empty_relative).setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNetworkDisconnected() {
        showNoNetworkView(true);
    }

    /**
     * On reconnect the overlay is cleared only when there is no adapter yet or the list has items;
     * an empty list keeps the no-network view until a new request hides it.
     */
    @Override
    protected void onNetworkConnected() {
        if (null == cardsAdapter || !cardsAdapter.getDatas().isEmpty()) {
            showNoNetworkView(false);
        }
    }
}
