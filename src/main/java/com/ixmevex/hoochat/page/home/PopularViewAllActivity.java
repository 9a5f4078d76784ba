/*
 * Shows the full popular member list as a single column of cards, with pull-to-refresh and
 * load-more. initView binds the views, sets up the request button and the tips line, then calls
 * lazyLoad. lazyLoad first shows the list passed in the launching intent and then requests page 1
 * from the server. pageNum is shared by refresh, load-more and the boost-changed broadcast;
 * refresh and the broadcast reset it to 1, so the next response replaces the list.
 */
package com.ixmevex.hoochat.page.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class PopularViewAllActivity extends BaseActivity {
    SmartRefreshLayout refersh;
    RecyclerView rcvLive;
    NestedScrollView empty;
    private boolean isPrepared;
    private boolean mHasLoadedOnce;
    ImageView menu;
    View fl;
    private int pageNum = 1;
    private int pageSize = 20;
    CardsStackAdapter cardsAdapter;

    /**
     * When a boost change is broadcast locally, the list restarts from page 1 and is reloaded from
     * the top.
     */
    private BroadcastReceiver mBoostChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pageNum = 1;
            loadPopularMembers();
        }
    };

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        // Registered on the local broadcast manager, so only broadcasts sent within the app
        // through that manager arrive; the matching unregister below removes the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBoostChangedReceiver, new IntentFilter("com.ixmevex.hoo.boost.boostChanged"));
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBoostChangedReceiver);
    }

    public void lazyLoad() {
        // The setup runs once; initView sets isPrepared just before calling this method.
        if (!isPrepared || mHasLoadedOnce) {
            return;
        }

        mHasLoadedOnce = true;
        empty.setVisibility(View.GONE);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcvLive.setLayoutManager(gridLayoutManager);
        cardsAdapter = new CardsStackAdapter(getActivity(), new ArrayList<CardEntity>());
        rcvLive.setAdapter(cardsAdapter);
        cardsAdapter.setItemHeightStyle(CardsStackAdapter.ViewMode.Popular);
        Bundle bundle = getIntent().getExtras();
        // The list handed over by the home screen is shown at once; if none was passed, the grid
        // stays empty until the request returns.
        ArrayList<CardEntity> list = bundle.getParcelableArrayList(Constants.DATA_KEY);
        cardsAdapter.setDatas(list == null ? new ArrayList<CardEntity>() : list);
        cardsAdapter.notifyDataSetChanged();
        cardsAdapter.setOnItemClickListener((view, position) -> {
        });
        refersh.setEnableRefresh(true);
        refersh.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            loadPopularMembers();
        });
        refersh.setOnLoadMoreListener(refreshLayout -> {
            loadPopularMembers();
        });
        loadPopularMembers();
    }

    private void loadPopularMembers() {
        // Each success advances pageNum. Page 1 replaces the shown list, later pages are appended
        // to it.
        ApiManager.getInstance().popularMemberList(getActivity(), pageNum + "", data -> {
            // The refresh and load-more indicators are stopped on every response, and load-more
            // stays enabled whatever the number of items returned.
            refersh.finishRefresh(true);
            refersh.finishLoadMore(true);
            refersh.setNoMoreData(false);
            if (data.success) {
                Gson gson = new Gson();
                List<CardEntity> items = gson.fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());
                // Post-increment: the check sees the page just loaded, then pageNum moves on.
                // Example: pageNum 1 replaces the list and becomes 2; the next load-more asks for
                // "2", appends the items and leaves pageNum at 3. A failed response leaves pageNum
                // unchanged.
                if (pageNum++ == 1) {
                    cardsAdapter.setDatas(items);
                } else {
                    cardsAdapter.getDatas().addAll(items);
                }
                cardsAdapter.notifyDataSetChanged();
            } else {
                showToast(data.msg);
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        isPrepared = true;

        //init some views
        rcvLive = bind(R.id.rcv_live);
        refersh = bind(R.id.refersh);
        menu = bind(R.id.switch_menu);
        fl = bind(R.id.fl);
        empty = bind(R.id.empty);
        TopBar tb = bind(R.id.topBar);
        // Both views are shown by default; the tips line is hidden when isPopularized(false)
        // holds, while the button stays visible either way.
        bind(R.id.tips).setVisibility(View.VISIBLE);
        bind(R.id.btRequest).setVisibility(View.VISIBLE);
        if (isPopularized(false)){
            bind(R.id.tips).setVisibility(View.GONE);
        }
        bind(R.id.btRequest).setOnClickListener(v -> {
            // The next screen opens only when isPopularized(true) returns true, and its result is
            // not read here.
            if (isPopularized(true)){
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, 10);
                lunchActivity(CommonActivity.class, bundle);
            }
        });
        tb.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                finish();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        lazyLoad();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_all_popular;
    }
}
