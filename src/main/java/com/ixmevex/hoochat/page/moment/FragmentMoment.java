/*
 * Shows a paged feed of moments in a RecyclerView inside a pull-to-refresh layout, either the
 * general wall or, when the page argument is 11, the posts of one user. initView wires the buttons
 * and top bar, then calls lazyLoad, which runs its setup once, only after views are bound and the
 * fragment is visible: it creates the adapter, installs refresh and load-more listeners, shows
 * cached moments and requests the first page. getData turns the stored filter settings into query
 * parameters, replaces or extends the adapter list with the server result, advances pageNum after
 * a full page and caches a non-empty first page. A local broadcast receiver raises comment counts
 * or reloads the list, and item clicks lead to liking, comments, profiles, deletion, reporting or
 * blocking. mAdapter and pageNum are state shared by all of these, and mAdapter only exists once
 * lazyLoad has run.
 */
package com.ixmevex.hoochat.page.moment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.LazyBaseFragment;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.ACache;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.common.GenderType;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.Moment;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.utils.AsyncTaskUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.voip.api.LoginApi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragmentMoment extends LazyBaseFragment {

    TopBar topBar;
    private View empty;
    RecyclerView recycler;
    SmartRefreshLayout refersh;

    MomentItemAdapter mAdapter;
    /**
     * Mode read from the arguments under Constants.DATA_KEY in initView; 11 selects the
     * single-user list, any other value the wall.
     */
    int page;
    /**
     * Next page to request, counting from 1; reset to 1 on refresh and raised only after a full
     * page arrives, so load-more asks for the page after the last full one.
     */
    private int pageNum = 1;


    /**
     * Set once the views are bound, so lazyLoad knows it may touch them.
     */
    private boolean isPrepared;
    /**
     * Makes lazyLoad's setup run at most once, so listeners and the adapter are not created twice.
     */
    private boolean mHasLoadedOnce;

    /**
     * Packs the channel id and type into the arguments bundle before the fragment is attached.
     */
    public static final FragmentMoment newInstance(Type type, String channelId) {
        FragmentMoment fragment;
        fragment = new FragmentMoment();
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", channelId);
        bundle.putSerializable("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        isPrepared = true;
        recycler = bind(R.id.moment_recycler);
        refersh = bind(R.id.moment_refersh);
        topBar = bind(R.id.topBar);
        empty = bind(R.id.empty);
        bind(R.id.moment_add_icon).setOnClickListener((new View.OnClickListener() {
            public void onClick(View clickedView) {
                FragmentMoment.this.lunchPostMoment();
            }
        }));
        bind(R.id.reload).setOnClickListener((new View.OnClickListener() {
            public void onClick(View clickedView) {
                FragmentMoment.this.setRefersh();
            }
        }));
        bind(R.id.do_publish).setOnClickListener((new View.OnClickListener() {
            public void onClick(View clickedView) {
                FragmentMoment.this.lunchPostMoment();
            }
        }));

        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightBtnClick(View v) {
                lunchActivity(PostFliterSettingActivity.class);

            }

            @Override
            public void onLeftBtnClick(View v) {
                // The back button finishes the host activity only in single-user mode; on the wall
                // it does nothing.
                if (page == 11) {
                    getActivity().finish();
                }
            }
        });
        // getArgumentsObj gives an empty bundle when there are no arguments, so a missing value
        // reads as 0 and selects the wall.
        page = getArgumentsObj().getInt(Constants.DATA_KEY);
        switch (page) {
            // 11: the moments of a single user
            case 11:
                // Setting isVisible here lets the lazyLoad call at the end of initView pass its
                // visibility check right away in this mode.
                isVisible = true;
                topBar.hiddenRightBtn();
                topBar.setShowBack(true);
                topBar.setTitle("My activities");
                bind(R.id.moment_add_icon).setVisibility(View.GONE);
                String userid = getArgumentsObj().getString(Constants.GROUPKD_KEY);
                // Decides whether the viewer owns the list: only the owner gets the publish button
                // and the first-person empty text; any exception thrown here is printed and the
                // layout's default text and button visibility remain.
                try {
                    TextView emptyContentTextView = bind(R.id.moment_empty_content);
                    if (!LoginApi.currentAccount.getId().equals(userid)) {
                        emptyContentTextView.setText("No activity from this member so far. ");
                        bind(R.id.do_publish).setVisibility(View.GONE);
                    } else {
                        emptyContentTextView.setText("You haven't posted any activities so far. ");
                        bind(R.id.do_publish).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
        }

        lazyLoad();
    }

    /**
     * Resets to the first page and refetches; getData's first-page branch then clears the adapter
     * list before adding, so the result replaces rather than extends it.
     */
    public void setRefersh() {
        pageNum = 1;
        getData("" + pageNum, "" + Constants.PAGE_SIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public enum Type implements Serializable {
        WALL;

        private Type() {
        }
    }

    private BroadcastReceiver mMomentsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or empty id reloads the whole list. Otherwise only the first moment with
            // that id has its comment count raised by one locally. The count must be a decimal
            // integer string for this to work.
            // A page whose list was never loaded has nothing to update; its first load fetches it.
            if (mAdapter == null) {
                return;
            }
            String momentId = intent.getExtras().getString(Constants.DATA_KEY);
            if (TextUtils.isEmpty(momentId)) {
                setRefersh();
                return;
            }
            // A moment id that matches none of the loaded moments leaves the list unchanged and
            // triggers no redraw.
            for (Moment moment : mAdapter.getDatas()) {
                if (moment.getId().equals(momentId)) {
                    moment.setCommentCount("" + (Integer.parseInt(moment.getCommentCount()) + 1));
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    /**
     * When the adapter exists but holds no moments, the no-network view stays up; otherwise it is
     * hidden, including when the adapter has not been created yet.
     */
    @Override
    protected void onNetworkConnected() {
        if (mAdapter != null && mAdapter.getDatas().isEmpty()) {
            return;
        }
        showNoNetworkView(false);
    }

    @Override
    protected void onNetworkDisconnected() {
        showNoNetworkView(true);
    }

    /**
     * Both this and showEmptyView share the empty container and choose between its network and
     * empty-list children; hiding hides the whole container, whichever child was showing.
     */
    private void showNoNetworkView(boolean visible) {
        if (visible) {
            bind(R.id.network_relative).setVisibility(View.VISIBLE);
            bind(R.id.empty_relative).setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    private void showEmptyView(boolean visible) {
        if (visible) {
            empty.setVisibility(View.VISIBLE);
            bind(R.id.network_relative).setVisibility(View.GONE);
            bind(R.id.empty_relative).setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        // Listens for the comments-changed action; unregisterBroadcasts removes this same receiver
        // instance.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mMomentsChangedReceiver,
                        new IntentFilter("com.ixmevex.hoo.Moment.commentsChanged"));
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMomentsChangedReceiver);
    }

    /**
     * The page parameter shadows the field page inside this method; getCurrentType still reads the
     * field. pagesize arrives as text and is parsed again to judge whether the result was a full
     * page.
     */
    private void getData(String page, String pagesize) {
        showEmptyView(false);
        String momentConfig = SPUtil.getMomentFilter();
        String tags = null;
        int photo = -1;
        // -1: any gender, 1: male, 2: female
        int sex = -1;
        // The stored filter is JSON: "sex" is matched against GenderType names, "photoOnly" is a
        // boolean and "tags" a string. For {"sex":"FEMALE","photoOnly":true} this yields sex 2,
        // photo 1 and tags null. On a parse error, values set before it are kept and the rest stay
        // unfiltered.
        if (!TextUtils.isEmpty(momentConfig)) {
            try {
                JSONObject configObj = new JSONObject(momentConfig);
                String sexString = configObj.optString("sex");
                if (GenderType.FEMALE.name().equals(sexString)) {
                    sex = 2;
                } else if (GenderType.MALE.name().equals(sexString)) {
                    sex = 1;
                }

                // optBoolean gives false for a missing key, so photo then stays -1 (no photo
                // filter) rather than becoming 0.
                boolean onlyHasPhoto = configObj.optBoolean("photoOnly");
                if (onlyHasPhoto) {
                    photo = 1;
                }

                String tagsString = configObj.optString("tags");
                if (!TextUtils.isEmpty(tagsString)) {
                    tags = tagsString;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "parse moment config has error:" + Log.getStackTraceString(e) + ";momentConfig=" + momentConfig);
            }
        }
        String userId = getArgumentsObj().getString(Constants.GROUPKD_KEY);
        ApiManager.getInstance().queryMoments(getActivity(), userId, sex, photo, tags, "" + page, "" + pagesize, data -> {
            // The loading dialog is closed on every response, success or failure.
            closeIosDialog();

            if (data.success) {
                Gson gson = new Gson();
                List<Moment> list = gson.fromJson(data.data.toString(), new TypeToken<List<Moment>>() {
                }.getType());
                // The empty view is for an empty first page; an empty later page keeps the list.
                if (list.size() > 0) {
                    showEmptyView(false);
                } else if (pageNum == 1) {
                    showEmptyView(true);
                }

                for (int i = 0; i < list.size(); i++) {
                    Moment.parse(list.get(i));
                }
                // only a non-empty first page is cached
                boolean isRefresh = pageNum == 1;
                // The first page clears the list so a refresh replaces it; isRefresh is then
                // narrowed to a non-empty result so an empty reply does not overwrite the cache.
                if (isRefresh) {
                    isRefresh = list.size() > 0;
                    mAdapter.getDatas().clear();
                }
                mAdapter.getDatas().addAll(list);

                // A full page means more may exist. With a page size of 20, 20 results move
                // pageNum from 1 to 2 and keep load-more enabled, while 7 results mark the list as
                // having no more data.
                if (list.size() >= Integer.parseInt(pagesize)) {
                    pageNum++;
                    refersh.finishLoadMore(true);
                    refersh.setNoMoreData(false);
                } else {
                    refersh.finishLoadMore(false);
                    refersh.setNoMoreData(true);
                    refersh.finishLoadMoreWithNoMoreData();
                }
                mAdapter.notifyDataSetChanged();
                refersh.finishRefresh(true);
                if (isRefresh) {
                    // The key is user id + "_cache_moment_list" + type suffix, and loadCacheData
                    // reads the same key, so the two must change together. For user "42" viewing
                    // user "7" it is "42_cache_moment_list_user_list_7".
                    ACache mCache = ACache.get(getActivity());
                    Gson gson1 = new Gson();
                    mCache.put(SPUtil.getUserID() + "_cache_moment_list" + getCurrentType(), gson1.toJson(list));
                }

            } else {
                // On failure both refresh and load-more end unsuccessfully, the list is left as it
                // was and the server message is shown.
                refersh.finishRefresh(false);
                refersh.finishLoadMore(false);
                showToast(data.msg);
            }
        });
    }

    /**
     * The suffix keeps each user's list apart from the wall in the cache; the wall uses an empty
     * suffix.
     */
    private String getCurrentType() {
        String str;
        switch (page) {
            case 11:
                str = "_user_list_" + getArgumentsObj().getString(Constants.GROUPKD_KEY);
                break;
            default:
                str = "";
        }
        return str;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void lazyLoad() {
        // Runs the setup only when views are bound, the fragment is visible and it has not run
        // before.
        if (!(isPrepared && isVisible && !mHasLoadedOnce))
            return;
        mHasLoadedOnce = true;
        showEmptyView(false);
        // The adapter must exist before loadCacheData and getData, since both of their callbacks
        // write into it.
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(mAdapter = new MomentItemAdapter(getActivity(), new ArrayList<>()));
        // The dialog is closed by the first server response or by the cache load when it fills an
        // empty list.
        showIosDialog();

        refersh.setEnableRefresh(true);
        refersh.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            getData("" + pageNum, "" + Constants.PAGE_SIZE);
        });
        // Load-more requests the current pageNum, which getData raises only after a full page.
        refersh.setOnLoadMoreListener(refreshLayout -> getData("" + pageNum, "" + Constants.PAGE_SIZE));


        mAdapter.setOnMomentItemClickListener(new MomentViewHolder.OnMomentItemClickListener() {
            @Override
            public void onClickMoment(View view, Moment moment) {
                // Item views identify themselves by their tag string: "like" likes the moment,
                // "like_num" and "like_heads" open the liker list, "comment" opens the comments
                // screen with the id and the whole moment. Unknown tags are ignored.
                String tag = (String) view.getTag();
                if ("like".equals(tag)) {
                    likeMoment(moment, true);
                } else if ("like_num".equals(tag)) {
                    likeMoment(moment, false);
                } else if ("like_heads".equals(tag)) {
                    likeMoment(moment, false);
                } else if ("comment".equals(tag)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.DATA_KEY, moment.getId());
                    bundle.putSerializable(Constants.GROUPKD_KEY, moment);
                    lunchActivity(CommentsListActivity.class, bundle);
                } else if ("more_menu".equals(tag)) {
                    showMoreDialogOptions(view, moment);
                }
            }

            @Override
            public void onClickUserHead(View view, Moment moment) {
                // Tapping the avatar turns the moment into a card entity and opens that person's
                // detail screen.
                CardEntity cardEntity = CardEntity.ConverMomentToCard(moment);
                DetailPersonActivity.gotoDetailPersonActivity(mContext, cardEntity);
            }

            @Override
            public void onMomentLongClick(View view, Moment moment) {

            }
        });

        loadCacheData();
        getData("" + pageNum, "" + Constants.PAGE_SIZE);


    }

    private void go2LikeMomentList(Moment moment) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DATA_KEY, moment.getId());
        lunchActivity(MomentLikeListActivity.class, bundle);
    }

    /**
     * With needLike false, or when the moment is already liked, this only opens the liker list. An
     * unliked moment is updated locally before the server call: a count of "5" becomes "6",
     * isLiked becomes 1 and the current user's icon is put first in likeHeads. A successful reply
     * then clears isFetchLikeInfo and redraws.
     */
    private void likeMoment(Moment moment, boolean needLike) {
        if (!needLike) {
            go2LikeMomentList(moment);
            return;
        }
        if (moment.isLiked == 0) {
            int likeCount = Integer.parseInt(moment.getLikeCount());
            moment.setLikeCount("" + (++likeCount));
            moment.isLiked = 1;
            if (moment.likeHeads != null) {
                moment.likeHeads.add(0, SPUtil.getUserInfo().getIcon_url());
            }
            mAdapter.notifyDataSetChanged();
            ApiManager.getInstance().likeMoment(getActivity(), moment.getId(), data -> {
                if (data.success) {
                    moment.isFetchLikeInfo = false;
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else {
            go2LikeMomentList(moment);
        }
    }

    /**
     * Reads the cache off the main thread. An empty or missing entry yields an empty list, which
     * leaves the adapter untouched, as does a list the server already filled. Errors are only
     * logged.
     */
    protected void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            ACache mCache = ACache.get(getActivity());
            // Must build the same key that getData writes, including the user id and the mode
            // suffix.
            String cacheJsonString = mCache.getAsString(SPUtil.getUserID() +
                    "_cache_moment_list" +
                    getCurrentType());
            if (TextUtils.isEmpty(cacheJsonString)) {
                return new ArrayList<Moment>();
            }
            Gson gson = new Gson();
            return gson.fromJson(cacheJsonString, new TypeToken<List<Moment>>() {
            }.getType());
        }, (cacheList) -> {
            // A list the server already filled is not replaced by the older cache.
            if (!cacheList.isEmpty() && mAdapter.getDatas().isEmpty()) {
                closeIosDialog();
                mAdapter.setDatas(cacheList);
                mAdapter.notifyDataSetChanged();
            }
        }, e -> {
            e.printStackTrace();
            Logger.e(TAG, "loadMomentsCacheDataError:" + Log.getStackTraceString(e));
        });
    }

    /**
     * Asks for confirmation first; only a successful addBlacklist reply shows the toast, and the
     * loaded list is not changed.
     */
    public void blockUser(Moment moment) {
        DialogManager.showOKCancelDialog(getActivity(),
                "Are you sure you want to block the user? ",
                "After that, this user's profile will not be shown in your Search result page, and he/she can't view or message you any more", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiManager.getInstance().addBlacklist(getActivity(), moment.getUserId(), data -> {
                            if (data.success) {
                                showToast("You blocked " + moment.getUserName());
                            }
                        });
                    }
                }, null);
    }

    private void showMoreDialogOptions(View view, Moment moment) {
        // The user's own posts get a delete confirmation; other posts get a menu whose positions 0
        // and 1 must stay in step with the "Report" and "Block User" array.
        if (moment.getUserId().equals(LoginApi.currentAccount.getId())) {
            DialogManager.showOKCancelDialog(getActivity(),
                    "Are you sure you want to delete this post? ",
                    "After that, this post will not be shown in publish page, and he/she can't view this post any more", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ApiManager.getInstance().deletePostMoment(getActivity(), moment.getId(), data -> {
                                if (data.success) {
                                    // Removes the moment from the adapter after the server
                                    // confirms, and shows the empty view if it was the last one.
                                    mAdapter.delete(moment);
                                    showEmptyView(mAdapter.getDatas().isEmpty());
                                    showToast("You deleted this post successfully.");
                                }
                            });
                        }
                    }, null);
        } else {
            DialogManager.showItemsDialog(getActivity(),
                    moment.getUserName(),
                    new String[]{"Report", "Block User"},
                    view,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    DialogManager.showReportDialog(getActivity(), moment.getUserId(), data -> {
                                        if (data.success) {
                                            showToast("You reported this user!");
                                        }
                                    });
                                    break;
                                case 1:
                                    blockUser(moment);
                                    break;
                            }
                        }
                    });
        }
    }

    private void deleteWall(String deleteWallId) {
    }

    /**
     * Never returns null: without arguments it returns a fresh empty bundle, on which getInt gives
     * 0 and getString gives null.
     */
    private Bundle getArgumentsObj() {
        Bundle arguments = this.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        return arguments;
    }

    private void lunchPostMoment() {
        // Posting needs a profile photo; without one a dismissible dialog explains this and the
        // post screen is not opened.
        if (!ImageUtils.checkHasHeadPhoto(SPUtil.getUserInfo())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Tips");
            builder.setMessage("Sorry, you cannot post activities unless you upload at least one photo for your profile. ");
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok), null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }
        lunchActivity(PostAddActivity.class);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_moment;
    }
}
