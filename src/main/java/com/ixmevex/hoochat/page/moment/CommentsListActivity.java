/*
 * Screen that shows one moment with its comments and lets the user post a comment. The moment id
 * arrives in the intent under DATA_KEY and a serialized Moment under GROUPKD_KEY. initView wires
 * the views, creates the adapter through lazyLoad, shows the passed moment at once and replaces it
 * when the server detail arrives. Comments load page by page through getData, whose pageNum field
 * is shared with the load-more listener and setRefersh. Every reply passes through the adapter's
 * notifyDataChanged so the header row survives reloads, and a posted comment is added locally and
 * announced by a local broadcast.
 */
package com.ixmevex.hoochat.page.moment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.MyEditText;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.Comment;
import com.ixmevex.hoochat.entity.Moment;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.voip.api.LoginApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CommentsListActivity extends BaseActivity {

    RecyclerView recycler;
    SmartRefreshLayout refersh;

    CommentItemAdapter mAdapter;

    private View emtyView;

    TopBar topBar;

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_comments;
    }


    /**
     * Next page to request; getData advances it only after a full page, and a value of 1 makes it
     * clear the list first.
     */
    private int pageNum = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setRefersh() {
        // Resetting to 1 makes getData clear the list before adding the first page.
        pageNum = 1;
        getData(pageNum + "", Constants.PAGE_SIZE + "");
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    //查询评论列表
    private void getData(String page, String size) {
        String momentId = getIntent().getExtras().getString(Constants.DATA_KEY);
        // Both this reply and the moment-detail reply dismiss the loading dialog shown in
        // lazyLoad.
        ApiManager.getInstance().queryComments(getActivity(), momentId, pageNum + "", size + "", data -> {
            closeIosDialog();
            if (data.success) {
                List<Comment> comments = new Gson().fromJson(data.data.toString(), new TypeToken<List<Comment>>() {
                }.getType());
                if (pageNum == 1) {
                    // Clearing also drops the header placeholder; notifyDataChanged below puts it
                    // back.
                    mAdapter.getDatas().clear();
                }
                mAdapter.getDatas().addAll(comments);
                // A full page means more may follow: with size "20", 20 comments move pageNum from
                // 1 to 2 and keep load-more on, while 12 mark the list complete and leave pageNum
                // unchanged.
                if (comments.size() >= Integer.valueOf(size)) {
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else { //没有更多了
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                mAdapter.notifyDataChanged();
            } else {
                // pageNum is untouched on failure, so the next load-more asks for the same page
                // again.
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                showToast(data.msg);
            }
        });
    }

    private boolean mHasLoadedOnce;//视图是否已经初被加载过

    public void lazyLoad() {
        // mHasLoadedOnce makes the setup run once, so a later call does not swap in an empty
        // adapter.
        if (isPrepared && !mHasLoadedOnce) {
            mHasLoadedOnce = true;
            emtyView = getLayoutInflater().inflate(R.layout.layout_empty, (ViewGroup) recycler.getParent(), false);
            recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The fresh empty list is seeded with the header placeholder by the adapter's
            // constructor.
            recycler.setAdapter(mAdapter = new CommentItemAdapter(getActivity(), new ArrayList<Comment>()));
            showIosDialog();
            refersh.setEnableRefresh(true);
            refersh.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(RefreshLayout refreshlayout) {
                    getData(pageNum + "", Constants.PAGE_SIZE + "");
                }
            });
            getData(pageNum + "", Constants.PAGE_SIZE + "");
        }
    }


    private boolean isPrepared;

    @Override
    public void initView(Bundle saveInstanceState) {
        // Set first so the lazyLoad call at the end of this method passes its guard.
        isPrepared = true;
        recycler = bind(R.id.comment_recycler);
        refersh = bind(R.id.comment_refersh);
        topBar = bind(R.id.topBar);

        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });

        MyEditText mEditText = bind(R.id.input_edit_text);
        View sendBt = bind(R.id.send);

        sendBt.setOnClickListener(v -> {

            String content = mEditText.getText().toString();
            // Empty input only shows a hint; no request is made.
            if (!TextUtils.isEmpty(content)) {
                Logger.i(TAG, "send text msg:" + content);
                String momentId = getIntent().getExtras().getString(Constants.DATA_KEY);
                ApiManager.getInstance().makeComments(getActivity(), momentId, content, data -> {
                    if (data.success) {
                        mEditText.setText("");
                        // The comment is built locally from the current account and stored user
                        // info, so it shows without reloading the list.
                        Comment item = new Comment();

                        item.userId = LoginApi.currentAccount.getId();
                        // A non-empty id keeps the item from being taken for the header, which the
                        // adapter detects by an empty id.
                        item.id = UUID.randomUUID().toString();
                        item.createTime = new Date().getTime();
                        UserInfo userInfo = SPUtil.getUserInfo();
                        item.avatar = userInfo.getIcon_url();
                        item.name = userInfo.getNickname();
                        item.content = content;
                        item.publishid = momentId;
                        // Position 0 counts comments only; the adapter moves it below the header.
                        mAdapter.add(0, item);
                        // Announces inside the app which moment's comments changed, by its id
                        // under DATA_KEY.
                        Intent intent = new Intent("com.ixmevex.hoo.Moment.commentsChanged");
                        Bundle bundle = new Bundle();
                        bundle.putString(Constants.DATA_KEY, momentId);
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                        showToast("Your comment has been posted.");
                    } else {
                        showToast(data.msg);
                    }
                });
            } else {
                showToast(getString(R.string.input_empty_msg_tips));
            }
        });
        // The moment from the intent is shown at once, before the server detail arrives.
        Moment moment = (Moment) (getIntent().getExtras().getSerializable(Constants.GROUPKD_KEY));

        queryMomentData();
        // lazyLoad must precede bindMomentDetail, which forwards to the mAdapter that lazyLoad
        // creates.
        lazyLoad();
        bindMomentDetail(moment);
    }

    //查询朋友圈详情信息
    private void queryMomentData() {
        String momentId = getIntent().getExtras().getString(Constants.DATA_KEY);
        ApiManager.getInstance().queryMomentDetail(getActivity(), momentId, data -> {
            closeIosDialog();
            if (data.success) {
                Moment moment = new Gson().fromJson(data.data.toString(), new TypeToken<Moment>() {
                }.getType());
                // The fetched moment replaces the intent's copy in the header; on failure the
                // intent's copy stays.
                bindMomentDetail(Moment.parse(moment));
            }
        });
    }

    public void bindMomentDetail(Moment moment) {
        // A null moment, as when the intent carried none, leaves the header hidden.
        mAdapter.setMoment(moment);
    }

}
