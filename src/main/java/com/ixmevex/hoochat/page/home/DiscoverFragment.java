/*
 * Shows a swipeable stack of user cards, fills it from a per-user disk cache and from the server,
 * and reports each swipe to the server as a like or a dislike. initView builds the adapter and the
 * CardStackLayoutManager, then calls lazyLoad. lazyLoad either reuses the cards that
 * onRestoreState brought back, or starts loadCacheData and initDiscoverData side by side.
 * onCardSwiped records the direction in the like field and onCardDisappeared reads it, so the two
 * must fire in that order for each card. fetchingData makes initDiscoverData drop calls until its
 * response callback runs, and round counts the batches swiped to the end so further batches can be
 * gated behind isVip.
 */
package com.ixmevex.hoochat.page.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.LazyBaseFragment;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.baseui.widget.cardstackview.CardStackLayoutManager;
import com.ixmevex.hoochat.baseui.widget.cardstackview.CardStackListener;
import com.ixmevex.hoochat.baseui.widget.cardstackview.CardStackView;
import com.ixmevex.hoochat.baseui.widget.cardstackview.Direction;
import com.ixmevex.hoochat.baseui.widget.cardstackview.StackFrom;
import com.ixmevex.hoochat.baseui.widget.cardstackview.SwipeableMethod;
import com.ixmevex.hoochat.common.ACache;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.utils.AsyncTaskUtils;
import com.ixmevex.hoochat.utils.BasisTimesUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends LazyBaseFragment {
    /**
     * Resets pageNum to 1, which the response callback in initDiscoverData checks before it writes
     * the disk cache.
     */
    public void setRefersh() {
        this.pageNum = 1;
        initDiscoverData();
    }

    public static final DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }
    /**
     * Set only after a non-empty server batch arrives; from then on lazyLoad returns at once.
     */
    private boolean mHasLoadedOnce;
    private boolean isPrepared;
    /**
     * Only ever compared with 1, to decide whether a batch gets cached.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    private int currentSpanCount = 2;
    /**
     * The reload view also serves as proof that the layout is bound; without it nothing is loaded.
     * Cards restored by onRestoreState take priority. Otherwise the cache read and the server
     * request run together, and loadCacheData's callback stands down if server cards arrived
     * first.
     */
    @Override
    public void lazyLoad() {
        if (mHasLoadedOnce) {
            return;
        }
        try{
            View view = bind(R.id.reload);
            if(view!=null){
                // Hides the offline banner and retries; if a request is still running,
                // initDiscoverData only closes the dialog.
                view.setOnClickListener(v -> {
                    bind(R.id.network_relative).setVisibility(View.GONE);
                    initDiscoverData();
                });
                showIosDialog();
                if(cacheData != null && !cacheData.isEmpty()){
                    closeIosDialog();
                    this.cardsAdapter.setDatas(cacheData);
                    this.cardsAdapter.notifyDataSetChanged();
                    // selectPosition stays -1 when the bundle held no position, and then the stack
                    // keeps its default start.
                    if(selectPosition != -1){
                        manager.setTopPosition(selectPosition);
                        cardStackView.setLayoutManager(manager);
                    }

                }else{
                    loadCacheData();
                    initDiscoverData();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Reads back the two values that onSaveState wrote under the same keys; lazyLoad then prefers
     * this list over the cache and the server.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        this.cacheData = savedInstanceState.getParcelableArrayList(Constants.GROUPKD_KEY);
        this.selectPosition = savedInstanceState.getInt(Constants.DATA_KEY, -1);

    }
    /**
     * Stores the top card index together with the whole adapter list, so a recreated fragment can
     * resume at the same card.
     */
    @Override
    protected void onSaveState(Bundle outState) {
        selectPosition = manager.getTopPosition();
        outState.putInt(Constants.DATA_KEY, selectPosition);
        outState.putParcelableArrayList(Constants.GROUPKD_KEY, (ArrayList) this.cardsAdapter.getDatas());
        super.onSaveState(outState);
    }

    /**
     * Filled only by onRestoreState; while it is empty, lazyLoad falls back to the disk cache and
     * a server request.
     */
    List<CardEntity> cacheData = new ArrayList<>();
    /**
     * Stores only the cards from position to the end of the list. Example: with 20 cards and
     * position 5, cards 5 to 19 are written. The write runs off the main thread, and failures are
     * only logged.
     */
    private void updateCacheData(int position) {
        // The cards are copied here on the main thread, where a fetch may refill the list.
        List<CardEntity> rest = new ArrayList<>(cardsAdapter.getDatas().subList(position, cardsAdapter.getDatas().size()));
        AsyncTaskUtils.doAsync(() -> {
            // The key is scoped by user ID and is the same key that loadCacheData reads and
            // initDiscoverData writes.
            ACache.get(getActivity()).put(
                    SPUtil.getUserID() + "_cache_discover_list",
                    new Gson().toJson(rest));
            return null;
        }, (result) -> {
        }, (error) -> {
            error.printStackTrace();
            Logger.e(TAG, "updateCacheData:" + Log.getStackTraceString(error));
        });
    }

    /**
     * Reads and parses the cached card JSON off the main thread. A missing or empty entry yields
     * an empty list, which the callback ignores.
     */
    private void loadCacheData() {
        AsyncTaskUtils.doAsync(() -> {
            String discoverCache = ACache.get(getActivity()).getAsString(SPUtil.getUserID() + "_cache_discover_list");
            if (TextUtils.isEmpty(discoverCache))
                return new ArrayList<CardEntity>();
            // The TypeToken keeps the element type, so Gson builds CardEntity objects rather than
            // maps.
            return (List<CardEntity>) new Gson().fromJson(discoverCache, new TypeToken<List<CardEntity>>() {
            }.getType());
        }, (result) -> {
            // Cards the server already answered are not replaced by the older cache.
            if (!result.isEmpty() && this.cardsAdapter.getDatas().isEmpty()) {
                closeIosDialog();
                this.cardsAdapter.setDatas(result);
                this.cardsAdapter.notifyDataSetChanged();
            }
        }, (error) -> {
            error.printStackTrace();
            Logger.e(TAG, "loadDiscoverCacheDataError:" + Log.getStackTraceString(error));
        });
    }

    /**
     * Requests one batch of cards, passing the photoOnly flag from the saved filter JSON that
     * FilterManager writes. A malformed filter is only logged, and photoOnly stays false. While
     * fetchingData is set, a second call just closes the loading dialog.
     */
    private void initDiscoverData() {
        if (fetchingData) {
            closeIosDialog();
            return;
        }
        fetchingData = true;
        String filterString = SPUtil.getSearchConditionFilter();
        boolean photoOnly = false;
        try {
            if (!TextUtils.isEmpty(filterString)) {
                JSONObject filter = new JSONObject(filterString);
                photoOnly = filter.optBoolean("photoOnly");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiManager.getInstance().getDisoverCardsList(
                getActivity(),
                photoOnly,
                (data) -> {
                    boolean shouldSaveCacheData = false;
                    fetchingData = false;
                    closeIosDialog();
                    if (data.success) {
                        JSONArray list = ((JSONObject) data.data).optJSONArray("list");
                        List<CardEntity> cardEntities = new Gson().fromJson(list.toString(), new TypeToken<List<CardEntity>>() {
                        }.getType());
                        // An empty batch shows the empty panel and leaves the current cards and
                        // mHasLoadedOnce untouched, so a later lazyLoad can try again.
                        if (cardEntities.isEmpty()) {
                            showEmptyInfo();
                            return;
                        }
                        mHasLoadedOnce = true;
                        shouldSaveCacheData = pageNum == 1 && !cardEntities.isEmpty();
                        // The new batch replaces the list rather than extending it, so the adapter
                        // holds only the latest cards.
                        this.cardsAdapter.getDatas().clear();
                        this.cardsAdapter.getDatas().addAll(cardEntities);
                        this.cardsAdapter.notifyDataSetChanged();
                        // The raw JSON array is stored in the same list shape that updateCacheData
                        // writes with Gson, so loadCacheData can parse either.
                        if(shouldSaveCacheData)
                            ACache.get(getActivity()).put(SPUtil.getUserID() + "_cache_discover_list", list);

                    } else
                        showToast(data.msg);
                }
        );
    }

    CardStackLayoutManager manager;
    DiscoverCardsAdapter cardsAdapter;
    CardStackView cardStackView;

    /**
     * -1 means no saved top position.
     */
    private int selectPosition = -1;
    boolean fetchingData = false;
    /**
     * Written by onCardSwiped and read by onCardDisappeared for the same card; starts as true.
     */
    boolean like = true;
    /**
     * Counts the batches reached by swiping past the end. When it is 2 and isVip(false) is false,
     * the upgrade panel shows instead of a fetch; hiddenVipInfo sets it back to 1.
     */
    int round = 1;
    private void initialize() {
        manager = new CardStackLayoutManager(getActivity(), new CardStackListener() {
            @Override
            public void onCardDragging(Direction direction, float ratio) {
            }

            @Override
            public void onCardSwiped(Direction direction) {
                // Left and Top count as a dislike, Right and Bottom as a like; any other direction
                // leaves like as it was.
                if (direction == Direction.Left || direction == Direction.Top)
                    like = false;
                else if (direction == Direction.Right || direction == Direction.Bottom)
                    like = true;
            }

            @Override
            public void onCardRewound() {
            }

            @Override
            public void onCardCanceled() {
            }

            @Override
            public void onCardAppeared(View view, int position) {
            }

            @Override
            public void onCardDisappeared(View view, int position) {
                // The card that left is taken to be the one just before targetPosition; for
                // example, targetPosition 3 means index 2 is reported.
                int disappearPosition = manager.getCardStackState().targetPosition - 1;
                if (like) {
                    CardEntity likeUser = cardsAdapter.getDatas().get(disappearPosition);
                    ApiManager.getInstance().likeSomeOne(
                            App.getInstance(),
                            likeUser.userId,
                            (data) -> {
                                if (data.success) {
                                    int relation = ((JSONObject)data.data).optInt("relation");
                                    // Only relation 1 opens CommonActivity, with 12 under DATA_KEY
                                    // and the liked card under GROUPKD_KEY.
                                    if(1==relation){
                                        Bundle bundle = new Bundle();
                                        bundle.putInt(Constants.DATA_KEY,12);
                                        bundle.putParcelable(Constants.GROUPKD_KEY,likeUser);
                                        lunchActivity(CommonActivity.class,bundle);
                                    }


                                }

                            }
                    );
                } else {
                    CardEntity dislikeUser = cardsAdapter.getDatas().get(disappearPosition);
                    ApiManager.getInstance().dislikeSomeOne(
                            App.getInstance(),
                            dislikeUser.userId,
                            (data) -> {
                            }
                    );
                }
                // When the last card (index itemCount - 1) leaves, a new batch is fetched.
                if (disappearPosition >= cardsAdapter.getItemCount() - 1) {
                    // Only a call made while no request is running advances round and shows the
                    // dialog. For example, at round 1 the first end of the list moves round to 2;
                    // at the next end, a user without VIP gets the upgrade panel and no fetch.
                    if (!fetchingData) {
                        if (round == 2 && !isVip(false)) {
                            showVipInfo(true);
                            return;
                        }
                        round++;
                        showIosDialog();
                    }
                    initDiscoverData();
                } else {
                    // Users with VIP may prefetch early. The cache is then trimmed so that it
                    // keeps only the cards from position onward.
                    if (isVip(false)) {
                        checkFetchMore();
                    }
                    updateCacheData(position);
                }
            }
        });
        // Draws three stacked cards with the offset, scale and tilt values below;
        // setSwipeThreshold(0.3f) sets how far a drag must travel before it counts as a swipe.
        manager.setStackFrom(StackFrom.None);
        manager.setVisibleCount(3);
        manager.setTranslationInterval(8.0f);
        manager.setScaleInterval(0.95f);
        manager.setSwipeThreshold(0.3f);
        manager.setMaxDegree(20.0f);
        manager.setDirections(Direction.HORIZONTAL);
        manager.setCanScrollHorizontal(true);
        manager.setCanScrollVertical(true);
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
        manager.setOverlayInterpolator(new LinearInterpolator());
        cardStackView.setLayoutManager(manager);
    }

    /**
     * Fetches once the top index passes half the list. With 20 cards, targetPosition 11 gives 22 >
     * 20 and fetches, while 10 gives 20 and does not.
     */
    private void checkFetchMore() {
        if (manager.getCardStackState().targetPosition * 2 > cardsAdapter.getItemCount())
            initDiscoverData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the offline banner and hands the empty panel to the card view.
     */
    private void showEmptyInfo() {
        bind(R.id.network_relative).setVisibility(View.GONE);
        bind(R.id.empty_relative).setVisibility(View.VISIBLE);
        this.cardStackView.setEmptyView(bind(R.id.empty_relative));
    }

    /**
     * Runs when the countdown ends: resets round so that the next end of the list fetches again,
     * loads a batch and hides the upgrade panel.
     */
    private void hiddenVipInfo() {
        round = 1;
        initDiscoverData();
        bind(R.id.upgrade_relative).setVisibility(View.GONE);
    }

    /**
     * With canBuy true, stamps now as the start of a two-hour wait. With false, as in initView, it
     * only reopens a wait that is still running. The panel and countdown appear only while under
     * two hours have passed since the stamp.
     */
    private void showVipInfo(boolean canBuy) {
        if (canBuy) {
            SPUtil.saveDiscoverTime("" + new Date().getTime());
        }
        boolean shouldShowVip = false;
        long diff = 0;
        String time = SPUtil.getDiscoverTime();
        if (!TextUtils.isEmpty(time)) {
            Date discoverTime = new Date(Long.parseLong(time));
            Date now = new Date();
            diff = now.getTime() - discoverTime.getTime();
            if (diff < 2 * 3600 * 1000) {
                shouldShowVip = true;
            }
        }
        if (shouldShowVip) {
            bind(R.id.upgrade_relative).setVisibility(View.VISIBLE);
            bind(R.id.upgrade_btn).setOnClickListener(v -> isVip(true));
            Chronometer timer = bind(R.id.timer);
            timer.setVisibility(View.VISIBLE);
            // Seconds left of the two hours. For example, 30 minutes after the stamp, diff is
            // 1,800,000 ms and leftTime is 7200 - 1800 = 5400.
            leftTime = 2 * 3600 - diff / 1000;
            timer.setBase(SystemClock.elapsedRealtime());
            timer.setText(BasisTimesUtils.getDate(leftTime));
            // Counts leftTime down by one on each chronometer tick instead of using the base; at
            // zero it stops and hides the timer and calls hiddenVipInfo.
            timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    leftTime--;
                    if (leftTime <= 0) {
                        timer.stop();
                        timer.setVisibility(View.GONE);
                        hiddenVipInfo();

                    }
                    chronometer.setText(BasisTimesUtils.getDate(leftTime));
                }
            });
            timer.start();
        }
    }

    /**
     * Shared with the tick listener; it only matters while the countdown runs.
     */
    long leftTime = 0;



    /**
     * The adapter and manager must exist before lazyLoad fills them. The top bar is hidden, so its
     * listener has no visible effect here. The modify button switches MainActivity to the
     * HomeFragment tab.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        isPrepared = true;
        this.cardStackView = bind(R.id.card_stack_view);
        this.cardsAdapter = new DiscoverCardsAdapter(getActivity(), new ArrayList<>());
        this.cardStackView.setAdapter(this.cardsAdapter);
        initialize();
        TopBar topBar = bind(R.id.topBar);
        topBar.setVisibility(View.GONE);
        bind(R.id.modify).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSelectedTab(HomeFragment.class);
            }
        });
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });
        lazyLoad();


        if (!isVip(false)) {
            showVipInfo(false);
        }

    }

    @Override
    protected void onNetworkConnected() {

    }

    @Override
    protected void onNetworkDisconnected() {
        // Shows the banner whose reload button lazyLoad wired to retry the request.
        bind(R.id.network_relative).setVisibility(View.VISIBLE);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.discover;
    }
}
