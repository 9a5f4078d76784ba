/*
 * Pages through the likes of one moment with load-more only: each request asks for page pageNum of
 * PAGE_SIZE rows. Each successful page is appended to a WhoViewedMeAdapter, and pageNum moves on.
 * The first load shows a blocking dialog; later loads are started by the refresh layout.
 */
package com.ixmevex.hoochat.page.moment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.contacts.WhoViewedMeAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the people who liked the moment whose id comes under DATA_KEY. A tap on a row opens that
 * person's detail page.
 */
public class MomentLikeListActivity extends BaseActivity {
    /**
     * Pull-to-refresh is turned off, so this layout only drives load-more.
     */
    SmartRefreshLayout refersh;
    WhoViewedMeAdapter likesAdapter;
    private String momentId;
    /**
     * One-based number of the next page to request. It advances only on success, so a failed page
     * is requested again on the next load-more.
     */
    private int pageNum = 1;

    @Override
    public void initView(Bundle savedInstanceState) {
        momentId = getIntent().getExtras().getString(Constants.DATA_KEY);
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        RecyclerView recycler = bind(R.id.pb_like_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(likesAdapter = new WhoViewedMeAdapter(this, new ArrayList<>()));
        refersh = bind(R.id.pb_like_refersh);
        refersh.setEnableRefresh(false);
        refersh.setOnLoadMoreListener(refreshLayout -> loadLikes());
        // The dialog is shown only for the first page, but every reply calls closeIosDialog.
        showIosDialog();
        loadLikes();
    }

    /**
     * Each page is added to the list; a page shorter than PAGE_SIZE ends load-more.
     */
    private void loadLikes() {
        ApiManager.getInstance().queryLikesMoment(this, momentId, "" + pageNum, "" + Constants.PAGE_SIZE, data -> {
            closeIosDialog();
            // This ends the load-more indicator on both outcomes, telling the layout whether the
            // load succeeded.
            refersh.finishLoadMore(data.success);
            if (!data.success) {
                showToast(data.msg);
                return;
            }
            // The reply data must be a JSON array of CardEntity rows.
            List<CardEntity> list = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
            }.getType());
            pageNum++;
            likesAdapter.getDatas().addAll(list);
            likesAdapter.notifyDataSetChanged();
            // A full page keeps load-more on, so when the total is an exact multiple of PAGE_SIZE,
            // one more request returns an empty page that ends it.
            refersh.setNoMoreData(list.size() < Constants.PAGE_SIZE);
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.pb_activity_like_list;
    }
}
