/*
 * Shows one user's profile from a CardEntity passed in the launching intent, and lets the viewer
 * like, dislike, chat with, report or block that user. initView starts a disk-cache read and a
 * server fetch together. Each path replaces cardEntity and refreshes profileCommonLayout, and
 * whichever path succeeds first closes the loading dialog. A successful server fetch also writes
 * the cache entry a later visit reads, and starts a query for up to four similar users. When the
 * blocked flag is set, the top-bar menu and the action buttons are hidden.
 */
package com.ixmevex.hoochat.page.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.ProfileCommonLayout;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.ACache;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.utils.AsyncTaskUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;
import com.voip.api.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPersonActivity extends BaseActivity {

    public static final String TAG = "DetailPerson";
    /**
     * Key for the parcelable CardEntity. Every launcher must supply it, because initView reads
     * cardEntity.userId straight away.
     */
    public static final String KEY_DETAIL_ENTITY = "key2getdataforshow";
    /**
     * Boolean extra. When true, the profile is shown without the top-bar menu or the like, dislike
     * and chat buttons.
     */
    public static final String KEY_DETAIL_BLACK = "black";

    private ProfileCommonLayout profileCommonLayout;
    /**
     * Replaced first by the cached profile and then by the server one, so button handlers act on
     * whichever version is loaded when they run.
     */
    private CardEntity cardEntity;

    public static void gotoDetailPersonActivity(Context context, CardEntity card) {
        // Cards without a user id are logged and dropped, since every request on this screen is
        // keyed by that id.
        if (TextUtils.isEmpty(card.userId)) {
            Logger.i(TAG, "user id is null");
            return;
        }
        Intent intent = new Intent(context, DetailPersonActivity.class);
        intent.putExtra(KEY_DETAIL_ENTITY, card);
        context.startActivity(intent);
    }

    public static void gotoBlackDetailPersonActivity(Context context, CardEntity card) {
        if (TextUtils.isEmpty(card.userId)) {
            Logger.i(TAG, "user id is null");
            return;
        }
        Intent intent = new Intent(context, DetailPersonActivity.class);
        intent.putExtra(KEY_DETAIL_BLACK, true);
        intent.putExtra(KEY_DETAIL_ENTITY, card);
        context.startActivity(intent);
    }

    private void showMoreDialogOptions() {
        // The menu is anchored to the profile layout. Index 0 opens the report dialog and index 1
        // asks for block confirmation.
        DialogManager.showItemsDialog(this, cardEntity.name, new String[]{"Report","Block User"}, profileCommonLayout, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position == 0) {
                    DialogManager.showReportDialog(getActivity(), cardEntity.userId, data -> {
                        if(data.success) {
                            showToast( "You reported this user!");
                        }
                    });
                } else if (position == 1) {
                    blockUser(cardEntity.userId);
                }
            }
        });
    }

    public void blockUser(String userId) {
        // Only the OK listener sends the block request. Cancel has no listener, so it just
        // dismisses the dialog. On success the screen closes.
        DialogManager.showOKCancelDialog(getActivity(), "Are you sure you want to block the user? ", "After that, this user's profile will not be shown in your Search result page, and he/she can't view or message you any more", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiManager.getInstance().addBlacklist(getActivity(), userId, data -> {
                    if (data.success) {
                        // The name comes from the cardEntity field, so it reflects the latest
                        // loaded profile rather than the userId argument.
                        showToast("You blocked " + cardEntity.name);
                        finish();
                    }
                });
            }
        }, null);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        cardEntity = getIntent().getParcelableExtra(KEY_DETAIL_ENTITY);
        TopBar topBar = bind(R.id.topBar);
        profileCommonLayout = bind(R.id.detail_profile_container);

        // Both extras come from the same intent, so blocked mode always has a card as well.
        if (getIntent().getBooleanExtra(KEY_DETAIL_BLACK, false)) {
            topBar.hiddenRightBtn();
            bind(R.id.detail_user_buttons).setVisibility(View.GONE);
        }

        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightBtnClick(View view) {
                showMoreDialogOptions();
            }
            @Override
            public void onLeftBtnClick(View view) {
                finish();
            }
        });

        // 从缓存中获取要显示的用户的基本信息
        loadCacheData(cardEntity.userId);

        // 从网络获取最新数据
        showIosDialog();
        // The loading dialog opened just above is closed either by this fetch's profile callback
        // or by a non-empty cache hit.
        viewPeople();

        bind(R.id.dislike_btn).setOnClickListener(v -> {
            ApiManager.getInstance().dislikeSomeOne(App.getInstance(), cardEntity.userId, data -> {
                if(data.success) {
                }
            });
            // The screen closes as soon as the request is sent, without waiting for the reply.
            // That is why the request gets the application instance as its context.
            finish();
        });

        bind(R.id.like_btn).setOnClickListener(v -> {
            ApiManager.getInstance().likeSomeOne(DetailPersonActivity.this, cardEntity.userId, data -> {
                if(data.success) {
                    showToast( "You liked "+cardEntity.name+" successfully");
                    JSONObject jsonObject = (JSONObject) data.data;
                    // A relation of 1 opens CommonActivity with the constant 12 under DATA_KEY and
                    // the current card under GROUPKD_KEY. Any other value only shows the toast.
                    if (1 == jsonObject.optInt("relation")) {
                        // 匹配成功
                        Bundle bundle = new Bundle();
                        bundle.putInt(Constants.DATA_KEY, 12);
                        bundle.putParcelable(Constants.GROUPKD_KEY, cardEntity);
                        lunchActivity(CommonActivity.class, bundle);
                    }

                }else {
                    showToast (data.msg);
                }
            });
        });

        bind(R.id.chat_btn).setOnClickListener(v -> {
            // The chat opens from the current cardEntity, which may be the cached or the server
            // version depending on timing.
            Conversation conversation = CardEntity.ConvertCardToConversation(cardEntity);
            SingleChatImActivity.launchToSingleChatIm(this, conversation);
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.detail_person;
    }

    private void viewPeople() {
        ApiManager.getInstance().viewUserProfile(this, cardEntity.userId, data -> {
            closeIosDialog();
            if (data.success) {
                Gson gson = new Gson();
                // The server payload is turned back into a JSON string and parsed into UserInfo.
                // The card is then rebuilt from it so the other handlers use fresh fields.
                UserInfo userInfo = gson.fromJson(data.data.toString(), UserInfo.class);
                cardEntity = CardEntity.ConverUserInfoToCard(userInfo);
                profileCommonLayout.refreshUserInfo(userInfo);
                // The key "<id>_cache_user_detail" must match the one loadCacheData reads, or the
                // cache never hits.
                ACache.get(getActivity()).put(userInfo.getId() + "_cache_user_detail", gson.toJson(userInfo));

                // Similar users are requested only after a successful fetch, because the query
                // needs this user's gender and age.
                fetchSimilarLikeData(userInfo);
            }
        });

        ApiManager.getInstance().viewUserLike(this, cardEntity.userId, data -> {
            if (data.success) {
            }
        });

        ApiManager.getInstance().viewUserLook(this, cardEntity.userId, data -> {
            if (data.success) {
            }
        });
    }

    // 获取cache古老的UserInfo
    protected void loadCacheData(String userId) {
        // The first lambda reads and parses the cache entry. A missing or empty entry returns
        // null, which leaves the screen waiting for the network.
        AsyncTaskUtils.doAsync(() -> {
            String stringJson = ACache.get(getActivity()).getAsString(userId + "_cache_user_detail");
            if (TextUtils.isEmpty(stringJson)) return null;
            return new Gson().fromJson(stringJson, UserInfo.class);
        }, result -> {
            if (result != null) {
                // A cache hit closes the dialog early. The later server callback calls
                // closeIosDialog again and overwrites this data.
                closeIosDialog();
                cardEntity = CardEntity.ConverUserInfoToCard(result);
                profileCommonLayout.refreshUserInfo(result);
            }
        }, throwable -> {
            // A failed cache read is only logged, and the network fetch still fills the screen.
            throwable.printStackTrace();
            Logger.e(TAG, "loadUserDetailCacheDataError:" + Log.getStackTraceString(throwable));
        });
    }

    private void fetchSimilarLikeData(UserInfo userInfo) {
        Map<String,Object> searchConditions = new HashMap();
        // Similar users are those whose gender matches the viewed user's gender, with an age range
        // starting at the viewed user's age.
        searchConditions.put("seeking", ""+userInfo.getGender());
        searchConditions.put("startage", userInfo.getAge());
        String searchConfig = SPUtil.getSearchConditionFilter();

        try{
            // The upper age is the viewed user's age plus 5, so 27 gives 32. A non-numeric age
            // throws here, which skips endage and the location filters, but the request is still
            // sent.
            searchConditions.put("endage", Integer.parseInt(userInfo.getAge())+5);
            // Location, type and photo filters are added only when a saved search config exists.
            // The province and country values may be null.
            if (!TextUtils.isEmpty(searchConfig)) {
                JSONObject configJson = new JSONObject(searchConfig);
                searchConditions.put("province", configJson.optString("province", null));
                searchConditions.put("country", configJson.optString("country", null));
                searchConditions.put("type", "1");
                searchConditions.put("photo", configJson.optBoolean("photoOnly"));
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.e(TAG, "parse search config has error:" + Log.getStackTraceString(e) + ";searchConfig=" + searchConfig);
        }

        ApiManager.getInstance().recommondsCardsList(this, "1", "10", searchConditions, data -> {
            if (data.success) {
                JSONObject jsonObject = (JSONObject) data.data;
                JSONArray jsonArray = jsonObject.optJSONArray("list");
                // The type token supplies the generic List<CardEntity> type that Gson needs to
                // parse the array.
                List<CardEntity> similarCards = new Gson().fromJson(jsonArray.toString(), new SimilarCardsTypeToken(DetailPersonActivity.this).getType());
                if (!similarCards.isEmpty()) {
                    int similarCount = similarCards.size();
                    // At most four cards are shown. For example, 10 results yield 4, and 3 results
                    // yield all 3.
                    if (similarCount > 4) {
                        similarCount = 4;
                    }
                    List<CardEntity> cardList = new ArrayList<>();
                    for(int index=0; index<similarCount; index++) {
                        // Each pick removes the card from similarCards, so the picks are distinct
                        // and the bound shrinks with the list. For 10 results it draws from 10, 9,
                        // 8, then 7.
                        CardEntity card = similarCards.remove(new Random().nextInt(similarCards.size()));
                        cardList.add(card);
                    }
                    profileCommonLayout.refreshSimilars(cardList);
                }
            }
        });
    }

}
