/*
 * Shows the home screen: a grid of recommended member cards with pull-to-refresh and paging, a row
 * of up to four popular members, and a right slide-out filter panel. initView binds the views and
 * listeners, then calls lazyLoad. When its checks pass, lazyLoad shows any cards cached for the
 * current user and then requests the first recommended page and the popular list.
 * initRecommendData rebuilds the request conditions from the saved filter string before every
 * request. pageNum is shared by refresh, load-more and filter changes, and it decides whether a
 * response replaces or extends the card list. The first page of each list is cached per user and
 * read back by loadCacheData on the next load.
 */
package com.ixmevex.hoochat.page.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.LazyBaseFragment;
import com.ixmevex.hoochat.baseui.widget.CommonRecyclerView;
import com.ixmevex.hoochat.common.ACache;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.common.CountryCodeChooseActivity;
import com.ixmevex.hoochat.utils.AsyncTaskUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.NetUtil;
import com.ixmevex.hoochat.utils.SPUtil;
import com.jkb.slidemenu.OnSlideChangedListener;
import com.jkb.slidemenu.SlideMenuLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends LazyBaseFragment {

    SmartRefreshLayout refersh;
    CommonRecyclerView rcvLive;
    /**
     * Set in initView; until then lazyLoad returns without doing any work.
     */
    private boolean isPrepared;
    /**
     * Set on the first lazyLoad call that passes its checks, so the adapters and listeners are
     * wired up only once.
     */
    private boolean mHasLoadedOnce;
    SlideMenuLayout slideMenuLayout;
    ImageView menu;
    View fl;
    View filter;
    RecyclerView recentlyListView;
    PopularMemberAdapter popularMemberAdapter;
    /**
     * Next page to request from the recommend list. Refresh and filter changes reset it to 1, and
     * it advances only when a full page comes back.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    CardsStackAdapter cardsAdapter;
    /**
     * Column count of the card grid, either 1 or 2; the span lookup reads it to decide how wide
     * the banner item is.
     */
    private int currentSpanCount = 2;
    /**
     * Full popular list from the last successful response, before it is cut to four items; it is
     * handed to the view-all screen.
     */
    private List<CardEntity> popularCacheList = new ArrayList<>();

    /**
     * Reloads from the first page, so the response clears the card list instead of appending to
     * it.
     */
    public void setRefersh() {
        pageNum = 1;
        initRecommendData();
    }

    public static final HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * The lookup belongs to a single layout manager, so it is set again each time a new manager
     * replaces the old one.
     */
    private void setSpanSizeLookup(GridLayoutManager gridLayoutManager) {
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the VIP banner spans the whole row in the two-column layout
                if (cardsAdapter.getItemViewType(position) == CardsStackAdapter.VIP_BANNER_ITEM) {
                    if (currentSpanCount == 2) {
                        return 2;
                    } else if (currentSpanCount == 1) {
                        return 1;
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }
        });
    }

    @Override
    public void lazyLoad() {
        // A call made while the fragment is hidden or before initView does nothing, and a later
        // call can still load.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }

        mHasLoadedOnce = true;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), currentSpanCount);
        rcvLive.setLayoutManager(gridLayoutManager);
        setSpanSizeLookup(gridLayoutManager);
        rcvLive.setAdapter(cardsAdapter);

        cardsAdapter.setOnItemClickListener((view, position) -> {
        });
        recentlyListView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        popularMemberAdapter = new PopularMemberAdapter(getActivity(), new ArrayList<CardEntity>());
        recentlyListView.setAdapter(popularMemberAdapter);
        // The cache reads run in the background and the network request starts right after them,
        // so the two race; the checks in the cache callbacks decide which result is kept.
        loadCacheData();
        initRecommendData();
        refersh.setEnableRefresh(true);
        refersh.setOnRefreshListener(refreshLayout -> {
            // Popular members are fetched again on refresh only if none are shown yet, either from
            // the cache or from an earlier call.
            if (popularMemberAdapter.getDatas().isEmpty()) {
                loadPopularMembers();
            }
            pageNum = 1;
            initRecommendData();
        });
        // Load-more uses pageNum as the last full page left it, so it asks for the next page.
        refersh.setOnLoadMoreListener(refreshLayout -> {
            initRecommendData();
        });
        loadPopularMembers();
    }

    /**
     * Reads the two per-user cache entries written by initRecommendData and loadPopularMembers. A
     * missing or empty entry gives an empty list, which the callbacks ignore. A parse error goes
     * to the error callback and leaves the shown lists unchanged.
     */
    private void loadCacheData() {
        //recommend
        AsyncTaskUtils.doAsync(() -> {
            String cacheJson = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_recommend_list");
            if (TextUtils.isEmpty(cacheJson)) {
                return new ArrayList<CardEntity>();
            } else {
                Gson gson = new Gson();
                return gson.fromJson(cacheJson, new TypeToken<List<CardEntity>>() {
                }.getType());
            }
        }, set -> {
            // With no cached cards the progress bar stays until the network response hides it. A
            // list the server already filled is not replaced by the older cache.
            if (!set.isEmpty() && cardsAdapter.getDatas().isEmpty()) {
                bind(R.id.progressbar).setVisibility(View.GONE);
                cardsAdapter.setDatas(set);
                cardsAdapter.notifyDataSetChanged();
            }
        }, e -> {
            e.printStackTrace();
            Logger.e(TAG, "loadRecommendsCacheDataError:" + Log.getStackTraceString(e));
        });
        //Popular
        AsyncTaskUtils.doAsync(() -> {
            String cacheJson = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_popular_list");
            if (TextUtils.isEmpty(cacheJson)) {
                return new ArrayList<CardEntity>();
            } else {
                Gson gson = new Gson();
                return gson.fromJson(cacheJson, new TypeToken<List<CardEntity>>() {
                }.getType());
            }
        }, set -> {
            if (!set.isEmpty() && popularMemberAdapter.getDatas().isEmpty()) {
                popularMemberAdapter.setDatas(set);
                popularMemberAdapter.notifyDataSetChanged();
            }
        }, e -> {
            e.printStackTrace();
            Logger.e(TAG, "loadPopularCacheDataError:" + Log.getStackTraceString(e));
        });
    }

    /**
     * Asks for page "1" of the popular members, and only a successful response changes anything.
     * The full list is kept for the view-all screen and the first four are shown: a list of 7
     * shows 4, a list of 3 shows all 3. The shown items are then cached as JSON.
     */
    private void loadPopularMembers() {
        ApiManager.getInstance().popularMemberList(getActivity(), "1", data -> {
            if (data.success) {
                Gson gson = new Gson();
                popularCacheList = gson.fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                List<CardEntity> items = popularCacheList;
                if (items.size() > 4) {
                    items = items.subList(0, 4);
                }
                popularMemberAdapter.setDatas(items);
                popularMemberAdapter.notifyDataSetChanged();
                // The cache holds only the shown items, so a start from the cache shows the same
                // row.
                ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_popular_list", gson.toJson(new ArrayList<CardEntity>(items)));
            }
        });
    }

    /**
     * Flips the card grid between one and two columns, keeping the current mode as a Boolean in
     * the menu icon's tag. The tag starts as null, which counts as two columns, so the first call
     * (made at the end of initView) switches to the single-column Recommend style. Each switch
     * builds a new GridLayoutManager with the matching span count and redraws all cards.
     */
    private void switchMenuGirdLayout() {
        Boolean isSingleColumn = (Boolean) menu.getTag();
        if (isSingleColumn == null) {
            isSingleColumn = false;
        }
        isSingleColumn = !isSingleColumn;
        menu.setTag(isSingleColumn);
        GridLayoutManager gridLayoutManager;
        if (isSingleColumn) {
            cardsAdapter.setItemHeightStyle(CardsStackAdapter.ViewMode.Recommend);
            menu.setImageResource(R.mipmap.switch_menu);
            currentSpanCount = 1;
            gridLayoutManager = new GridLayoutManager(getActivity(), currentSpanCount);
        } else {
            cardsAdapter.setItemHeightStyle(CardsStackAdapter.ViewMode.Normal);
            menu.setImageResource(R.mipmap.switch_menu_multi);
            currentSpanCount = 2;
            gridLayoutManager = new GridLayoutManager(getActivity(), currentSpanCount);
        }
        rcvLive.setLayoutManager(gridLayoutManager);
        setSpanSizeLookup(gridLayoutManager);
        cardsAdapter.notifyDataSetChanged();
    }

    /**
     * Request filters sent with every recommend call; they are rebuilt from the saved filter
     * string and kept between calls.
     */
    private Map<String, Object> conditions = new HashMap<>();

    /**
     * Builds the conditions and the filter label, then requests page pageNum. Example: a saved
     * filter of {"seeking":"2","startage":"25"} gives the label "Female, 25~99" and the conditions
     * seeking 2, startage 25 and endage 99. An empty saved string only resets the label and leaves
     * conditions as last built. A parse error is logged, and the request is still sent with
     * whatever conditions holds at that point.
     */
    private void initRecommendData() {
        bind(R.id.refersh).setVisibility(View.VISIBLE);
        String data = SPUtil.getSearchConditionFilter();//init filter data
        try {
            if (!TextUtils.isEmpty(data)) {
                conditions.clear();
                JSONObject json = new JSONObject(data);
                String seeking = json.optString("seeking", null);
                conditions.put("seeking", json.optString("seeking", null));
                TextView labelTtv = bind(R.id.filter_label);
                String startAge = json.optString("startage", null);
                // A missing age key falls back to 18 or 99, matching the default label range.
                if (startAge == null) {
                    startAge = "18";
                }
                String endAge = json.optString("endage", null);
                if (endAge == null) {
                    endAge = "99";
                }
                if ("1".equals(seeking)) {
                    labelTtv.setText("Male, " + startAge + "~" + endAge);
                } else if ("2".equals(seeking)) {
                    labelTtv.setText("Female, " + startAge + "~" + endAge);
                } else {
                    labelTtv.setText("Male & Female, " + startAge + "~" + endAge);
                }
                conditions.put("startage", startAge);
                conditions.put("endage", endAge);
                conditions.put("province", json.optString("province", null));
                conditions.put("country", json.optString("country", null));
                conditions.put("type", json.optString("type", null));
                conditions.put("photo", json.optBoolean("photoOnly"));
                // A type of "3" is sent as null, the same value a missing type produces.
                if ("3".equals(conditions.get("type"))) {
                    conditions.put("type", null);
                }
                conditions.put("city", json.optString("city", null));
            } else {
                TextView labelTtv = bind(R.id.filter_label);
                labelTtv.setText("Male & Female, 18~99");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "parse search config has error:" + Log.getStackTraceString(e) + ";searchConfig=" + data);
        }
        ApiManager.getInstance().recommondsCardsList(getActivity(), pageNum + "", pageSize + "", conditions, response -> {
            // The progress bar and network banner are hidden on every response, success or
            // failure; a failure while offline shows the banner again.
            bind(R.id.progressbar).setVisibility(View.GONE);
            bind(R.id.network_relative).setVisibility(View.GONE);
            if (response.success) {
                JSONObject obj = (JSONObject) response.data;
                JSONArray jsonArray = obj.optJSONArray("list");
                Gson gson = new Gson();
                List<CardEntity> items = gson.fromJson(jsonArray.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                // Only an empty first page shows the empty view; an empty later page keeps the list.
                if (items.isEmpty() && pageNum == 1) {
                    showEmptyInfo();
                }
                // Only a non-empty first page is cached, so an empty result never replaces an
                // earlier cache.
                boolean needSaveCache = false;
                if (pageNum == 1 && !items.isEmpty()) {
                    needSaveCache = true;
                }
                // Page 1 replaces the list; later pages are appended below what is already shown.
                if (pageNum == 1) {
                    cardsAdapter.getDatas().clear();
                }
                cardsAdapter.getDatas().addAll(items);
                // For non-VIP users, a placeholder card with userId "-1" is added after the first
                // page's cards, and later pages are appended after it.
                if (pageNum == 1 && !items.isEmpty() && !isVip(false)) {
                    CardEntity r = new CardEntity();
                    r.userId = "-1";
                    cardsAdapter.getDatas().add(r);
                }
                // A full page means more may follow. For example, 20 cards move pageNum from 1 to
                // 2 for the next load-more, while 12 cards mark the list as finished and leave
                // pageNum unchanged.
                if (items.size() >= pageSize) {
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                refersh.finishRefresh(true);
                cardsAdapter.notifyDataSetChanged();
                // The raw JSON array is stored under the per-user key that loadCacheData reads.
                if (needSaveCache) {
                    ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_recommend_list", jsonArray);
                }
            } else {
                // A failure leaves pageNum and the list unchanged, so a retry asks for the same
                // page.
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                if (NetUtil.isNetworkAvailable(getActivity())) {
                    showToast(response.msg);
                } else {
                    bind(R.id.network_relative).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hides the refresh layout and the network banner and gives the list its empty view;
     * initRecommendData shows the refresh layout again before the next request.
     */
    private void showEmptyInfo() {
        bind(R.id.refersh).setVisibility(View.GONE);
        bind(R.id.network_relative).setVisibility(View.GONE);
        rcvLive.setEmptyView(bind(R.id.empty_relative));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 16 is the one lunchCountrCodeUI uses below; the chosen country name is
        // passed on to the filter panel.
        if (resultCode == Activity.RESULT_OK && requestCode == 16) {
            String result = data.getStringExtra("country_name_result");
            filterManager.countryChoose(result);
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Set before lazyLoad is called below, so that its first check can pass.
        isPrepared = true;
        //init some views
        rcvLive = bind(R.id.rcv_live);
        slideMenuLayout = bind(R.id.drawer_layout);
        recentlyListView = bind(R.id.recently_members);
        refersh = bind(R.id.refersh);
        menu = bind(R.id.switch_menu);
        filter = bind(R.id.filter_slide);
        fl = bind(R.id.fl);
        TextView filterLabel = bind(R.id.filter_label);
        filterLabel.setOnClickListener(v -> {
            showFilterLayout();
        });
        bind(R.id.modify).setOnClickListener(v -> {
            showFilterLayout();
        });
        bind(R.id.reload).setOnClickListener(v -> {
            bind(R.id.network_relative).setVisibility(View.GONE);
            initRecommendData();
        });
        // Created here because lazyLoad and switchMenuGirdLayout both use it later in this method.
        cardsAdapter = new CardsStackAdapter(getActivity(), new ArrayList<CardEntity>());
        menu.setOnClickListener(view -> {
            switchMenuGirdLayout();
        });
        slideMenuLayout.setContentToggle(true);
        slideMenuLayout.addOnSlideChangedListener(new OnSlideChangedListener() {
            @Override
            public void onSlideChanged(SlideMenuLayout slideMenuLayout, boolean showing, boolean isLeft) {

            }
        });
        filterManager = new FilterManager(bind(R.id.search_setting));
        // A changed filter closes the panel and reloads from page 1; VIP-only actions, including
        // opening the country picker, go through isVip(true).
        filterManager.setOnFilterSettingChangedLister(new FilterManager.OnFilterSettingChangedLister() {
            @Override
            public void filterChanged() {
                bind(R.id.refersh).setVisibility(View.VISIBLE);
                slideMenuLayout.closeRightSlide();
                setRefersh();
            }

            @Override
            public boolean CheckVip() {
                return isVip(true);
            }

            @Override
            public void lunchCountrCodeUI() {
                if (!isVip(true)) {
                    return;
                }
                Intent picker = new Intent(getActivity(), CountryCodeChooseActivity.class);
                startActivityForResult(picker, 16);
            }
        });
        filter.setOnClickListener(v -> {
            showFilterLayout();
        });
        bind(R.id.view_all).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // Passes the full popular list, not just the four shown items; it stays empty until a
            // popular request succeeds.
            bundle.putParcelableArrayList(Constants.DATA_KEY, (ArrayList<? extends Parcelable>) popularCacheList);
            lunchActivity(PopularViewAllActivity.class, bundle);
        });
        // switchMenuGirdLayout runs after lazyLoad and replaces the layout manager lazyLoad set
        // with a single-column one.
        lazyLoad();
        switchMenuGirdLayout();
        // A view can have only one parent, so the root view is detached from any parent it still
        // has.
        ViewGroup parent = (ViewGroup) getRootView().getParent();
        if (parent != null) {
            parent.removeView(getRootView());
        }
    }

    FilterManager filterManager;

    /**
     * reload runs before every toggle, whether the panel is opening or closing.
     */
    private void showFilterLayout() {
        filterManager.reload();
        slideMenuLayout.toggleRightSlide();
    }

    @Override
    protected void onNetworkDisconnected() {
        bind(R.id.network_relative).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNetworkConnected() {

    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_search;
    }
}
