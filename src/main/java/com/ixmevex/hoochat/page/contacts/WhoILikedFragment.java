/*
 * Shows the cards the current user has liked, reusing the parent's list, adapter, paging cursor
 * and empty and no-network views while swapping the data source, the cache key and the empty text.
 * The parent's lazyLoad calls loadCacheData and then fetchData, and dynamic dispatch runs these
 * overrides in their place, as it does for the reload, refresh and load-more handlers. The cached
 * first page is read off the main thread and applied only while the adapter is still empty. Each
 * successful, non-empty first page replaces the list and rewrites this fragment's own per-user
 * cache entry.
 */
package com.ixmevex.hoochat.page.contacts;

import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.common.ACache;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.utils.AsyncTaskUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.NetUtil;
import com.ixmevex.hoochat.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

public class WhoILikedFragment extends WhoViewMeFragment {

    @Override
    protected void showEmptyView(boolean show) {
        // The parent sets visibility first; the text is then set on both show and hide, and on
        // hide the container is already GONE.
        super.showEmptyView(show);
        TextView tv = bind(com.ixmevex.hoochat.R.id.empty_content);
        tv.setText("You didn't like anyone Go to Discover or Search page and like someone");
    }

    @Override
    protected void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            // Prefixing the user ID keeps one cached list per account, and the key differs from
            // the parent's so the two lists are stored apart.
            String cacheStr = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_who_i_like_list");
            if (TextUtils.isEmpty(cacheStr)) {
                return new ArrayList<CardEntity>();
            } else {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass carries the generic List<CardEntity> type, so
                // Gson builds CardEntity elements rather than maps.
                List<CardEntity> cacheList = gson.fromJson(cacheStr, new TypeToken<List<CardEntity>>() {
                }.getType());
                return cacheList;
            }
        }, cacheList -> {
            // A missing or empty cache leaves the adapter as it is, and so does a list the
            // server already filled.
            if (!cacheList.isEmpty() && whoViewedMeAdapter.getDatas().isEmpty()) {
                whoViewedMeAdapter.setDatas(cacheList);
                whoViewedMeAdapter.notifyDataSetChanged();
            }
        }, throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG, "loadWhoILikeCacheDataError:"+Log.getStackTraceString(throwable));
        });
    }

    @Override
    protected void fetchData() {
        showEmptyView(false);
        showNoNetworkView(false);
        // pageNum is the next page to ask for; the parent's refresh paths reset it to 1 before
        // calling here.
        ApiManager.getInstance().getILikeCardsList(getActivity(), pageNum + "", pageSize + "", data -> {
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
                // Page 1 replaces the shown list; later pages append to it.
                if (pageNum == 1) {
                    whoViewedMeAdapter.getDatas().clear();
                }
                whoViewedMeAdapter.getDatas().addAll(cards);
                // A full page, e.g. 20 items with pageSize 20, advances pageNum and keeps
                // load-more open; a short page such as 7 closes paging and leaves pageNum
                // unchanged.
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
                if (cache) {
                    ACache cache1 = ACache.get(getActivity());
                    Gson gson1 = new Gson();
                    cache1.put(SPUtil.getUserID() + "_cache_who_i_like_list", gson1.toJson(cards));
                }
            } else {
                // On failure pageNum is not advanced, so the next load-more or reload asks for the
                // same page again.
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
}
