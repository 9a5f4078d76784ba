/*
 * Runs a purchase screen in one of two modes, picked from the launching intent: subscription
 * tiers, or one-off boost packs ("popular" mode). initView first fills the price grid from
 * built-in default arrays, then asks the server for a price list; when it arrives, the matching
 * parse method overwrites those arrays in place and refreshData rebuilds the grid. A
 * self-rescheduling timer rotates a pager of feature pages. initPay registers product ids with
 * GoogleBillingUtil. A successful purchase is reported to the server, the cached profile is
 * refreshed, and the screen closes.
 */
package com.ixmevex.hoochat.page.common;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.H5Activity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseFragmentActivity;
import com.ixmevex.hoochat.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.hoochat.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.hoochat.baseui.widget.ViewPagerIndicator;
import com.ixmevex.hoochat.common.CommonManager;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.pay.GoogleBillingUtil;
import com.ixmevex.hoochat.page.pay.OnGoogleBillingListener;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;
import com.voip.api.LoginApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The price arrays below are parallel: index i of the product, category, value, desc and
 * purchase-id arrays together describe grid tile i.
 */
public class VipActivity extends BaseFragmentActivity {
    ViewPager viewPager;
    RecyclerView rcvLive;
    VipPriceAdapter vipPriceAdapter;
    /**
     * True when the intent extra equals MODE_POPULARIZE. It selects the page texts, the price
     * arrays, the server request and the billing call used for the rest of the activity's life.
     */
    boolean popular;

    /**
     * Titles for the nine subscription feature pages, paired by index with vipStr and vipIcons.
     */
    private String[] vipTips = new String[]{
            "See who liked you",
            "Increase browsing",
            "Direct Message",
            "Infinite sliding",
            "Recent active",
            "Distance",
            "Newest members",
            "Enjoy one free boost",
            "Enjoy Voice chat"
    };

    private String[] vipStr = new String[]{
            "You'll see everyone who liked you",
            "No queuing, more matches",
            "Send a message directly and get in touch immediately",
            "Brush the right brush as much as you want.",
            "You'll see everyone who online",
            "You'll see friends around you",
            "You'll see the latest friends",
            "Get 10x matches within 24 hours",
            "Get 10x matches within 24 hours"
    };
    /**
     * Texts for the four boost feature pages, paired by index with popularIcons; these pages carry
     * no title.
     */
    private String[] popularStr = new String[]{
            "Get 10x messages or likes from others",
            "Highlight your profiles in discover pages",
            "Show others you are truly finding hookup here",
            "Get your profile displayed in Boost List for 24 hours"

    };

    private int[] vipIcons = new int[]{
            R.mipmap.vip_liked,
            R.mipmap.vip_increase,
            R.mipmap.vip_direct,
            R.mipmap.vip_infinite,
            R.mipmap.vip_active,
            R.mipmap.vip_distance,
            R.mipmap.vip_members,
            R.mipmap.vip_boost,
            R.mipmap.vip_chat
    };
    private int[] popularIcons = new int[]{
            R.mipmap.popular_star,
            R.mipmap.popular_star_eye,
            R.mipmap.popular_love,
            R.mipmap.popular_search
    };

    /**
     * Default subscription tiers shown until the server list arrives; parseVip overwrites them
     * slot by slot.
     */
    private String[] vipProduct = new String[]{
            "1",
            "1",
            "3"
    };
    private String[] vipCategory = new String[]{
            "week",
            "month",
            "months"
    };
    private String[] vipValue = new String[]{
            "$4.99",
            "$9.99",
            "$19.99"
    };
    private String[] vipDesc = new String[]{
            "Every week $4.99",
            "Every month $9.99",
            "Every month $6.66"
    };
    /**
     * Subscription ids sent to billing for the selected tile; they are also registered with
     * GoogleBillingUtil in initPay.
     */
    private String[] purchaseSubscribeIds = new String[]{
            "1_week",
            "1_month",
            "3_months"
    };

    /**
     * In-app product ids for the boost tiers, overwritten by parsePopular from the server's "id"
     * field.
     */
    private String[] purchaseProductIds = new String[]{
            "5392387794170044286",
            "5_popularizes",
            "15_popularizes"
    };

    private String[] popularProduct = new String[]{
            "1",
            "5",
            "15"
    };
    private String[] popularCategory = new String[]{
            "popularize",
            "popularize",
            "popularize"
    };
    private String[] popularValue = new String[]{
            "$2.99",
            "$9.99",
            "$24.99"
    };
    private String[] popularDesc = new String[]{
            "$2.99 / boost",
            "$1.99 / popularize",
            "$1.66 / popularize"
    };

    @Override
    public int getRootLayoutId() {
        return R.layout.standard_your_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate because Android only accepts window features before
        // content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setStatusTextColor(true, this);
        ImmersionBar.with(this).init();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        viewPager = bind(R.id.standard_img_pager);

        List<Map<String, Object>> list = new ArrayList<>();
        String[] tip = popularStr;
        // Any value other than MODE_POPULARIZE, including a missing extra (read as -1), gives
        // subscription mode.
        popular = getIntent().getExtras().getInt(Constants.GROUPKD_KEY, -1) == MODE_POPULARIZE;
        rcvLive = bind(R.id.vip_prices);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        rcvLive.setLayoutManager(gridLayoutManager);
        // Created with an empty list so refreshData can fill it from the price arrays both now and
        // after the server reply.
        vipPriceAdapter = new VipPriceAdapter(getActivity(), new ArrayList<>());
        if (popular) {
            // Boost mode requests the list with "1" and subscription mode with "2". On failure the
            // callback does nothing, so the defaults stay on screen.
            ApiManager.getInstance().getPriceList(getActivity(), "1", data -> {
                if (data.success) {
                    parsePopular((JSONArray) data.data);
                    refreshData();
                }
            });
        } else {
            ApiManager.getInstance().getPriceList(getActivity(), "2", data -> {
                if (data.success) {
                    parseVip((JSONArray) data.data);
                    refreshData();
                }
            });
        }

        // The terms block, its links and the billing notice are only shown in subscription mode;
        // the layout's own defaults apply in boost mode.
        if (!popular) {
            tip = vipStr;
            bind(R.id.any_time).setVisibility(View.VISIBLE);
            bind(R.id.terms).setVisibility(View.VISIBLE);
            ((TextView) bind(R.id.terms_link)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            ((TextView) bind(R.id.privcay_link)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            bind(R.id.terms_link).setOnClickListener(v -> {
                H5Activity.goActivity(VipActivity.this, "Terms of service", "http://app-legal.example/TERMS_OF_USE.html", null);
            });
            bind(R.id.privcay_link).setOnClickListener(v -> {
                H5Activity.goActivity(VipActivity.this, "Privacy Policy", "http://app-legal.example/PrivacyPolicy.html", null);
            });
            ((TextView) bind(R.id.infos)).setText("If you choose to purchase a subscription, payment will be charged to your iTunes account, and your account will be charged within 24-hours prior to the end of the current period. Auto-renewal may be turned off at any time by going to your setting in the iTunes store after purchase. For more info, please visit our");

        }
        // The page count follows the chosen text array: nine pages in subscription mode, four in
        // boost mode. Boost pages get no "tip" entry.
        for (int i = 0; i < tip.length; i++) {
            Map<String, Object> map = new HashMap<>();
            if (!popular) {
                map.put("img", vipIcons[i]);
                map.put("text", vipStr[i]);
                map.put("tip", vipTips[i]);
            } else {
                map.put("img", popularIcons[i]);
                map.put("text", popularStr[i]);
            }
            list.add(map);
        }
        StandardItemAdapter standardItemAdapter = new StandardItemAdapter(getActivity(), list);
        viewPager.setAdapter(standardItemAdapter);
        // Draws the default prices at once; the server reply triggers a second refresh with the
        // parsed values.
        refreshData();
        ViewPagerIndicator standardPager = bind(R.id.show_pagerTab);

        standardPager.setViewPager(viewPager, false);
        bind(R.id.btRequest).setOnClickListener(v -> {
            // Index into the purchase-id arrays. It starts at 1 (the middle tile) and only changes
            // when a tile is tapped.
            int selectedIndex = vipPriceAdapter.selectedIndex;
            if (popular) {
                googleBillingUtil.purchaseInApp(this, purchaseProductIds[selectedIndex]);
            } else {
                googleBillingUtil.purchaseSubs(this, purchaseSubscribeIds[selectedIndex]);
            }
        });
        bind(R.id.close).setOnClickListener(v -> {
            getActivity().finish();
        });
        // Starts the pager rotation. initPay then creates googleBillingUtil before any click on
        // btRequest can use it.
        runLoopBanner();
        initPay();
    }

    /**
     * Entry i overwrites slot i of the boost arrays. A list with fewer entries than slots leaves
     * the rest at their defaults.
     */
    private void parsePopular(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            purchaseProductIds[i] = jsonObject.optString("id");//purchase id
            popularProduct[i] = jsonObject.optString("count");
            popularCategory[i] = jsonObject.optString("unit_desc");
            popularValue[i] = jsonObject.optString("price");
            popularDesc[i] = jsonObject.optString("desc");
        }
    }

    /**
     * Same slot-by-slot overwrite as parsePopular, but for the subscription arrays. The category
     * comes from "time_desc" instead of "unit_desc".
     */
    private void parseVip(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            purchaseSubscribeIds[i] = jsonObject.optString("id");//purchase id
            vipProduct[i] = jsonObject.optString("count");
            vipCategory[i] = jsonObject.optString("time_desc");
            vipValue[i] = jsonObject.optString("price");
            vipDesc[i] = jsonObject.optString("desc");
        }
    }

    /**
     * Clears the adapter's list and refills it from whichever set of arrays matches the mode, so
     * calling it again never duplicates rows.
     */
    private void refreshData() {
        vipPriceAdapter.getDatas().clear();
        // Both modes loop over vipProduct.length. Every price array holds three entries, so the
        // grid always has three tiles.
        for (int i = 0; i < vipProduct.length; i++) {
            Map<String, Object> map = new HashMap<>();
            if (!popular) {
                map.put("product", vipProduct[i]);
                map.put("category", vipCategory[i]);
                map.put("value", vipValue[i]);
                map.put("desc", vipDesc[i]);
            } else {
                map.put("product", popularProduct[i]);
                map.put("category", popularCategory[i]);
                map.put("value", popularValue[i]);
                map.put("desc", popularDesc[i]);
            }
            vipPriceAdapter.getDatas().add(map);
        }
        // Setting the adapter again and notifying redraws every tile with the current data and
        // selection.
        rcvLive.setAdapter(vipPriceAdapter);
        vipPriceAdapter.notifyDataSetChanged();
    }

    private GoogleBillingUtil googleBillingUtil;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when initPay never ran. Errors from the billing teardown are only printed, so they
        // do not interrupt the destroy path.
        if (googleBillingUtil != null) {
            try {
                googleBillingUtil.onDestroy(VipActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The static setters run before getInstance() and build(this), so the ids and the auto-consume
     * flag are in place when the billing connection is made. The listener is registered against
     * this activity.
     */
    private void initPay() {
        GoogleBillingUtil.isDebug(true);//设置是否是调试模式。
        // Passes the arrays as they are at this moment. This is their default content unless the
        // price reply has already been parsed.
        GoogleBillingUtil.setSkus(purchaseProductIds, purchaseSubscribeIds);
        GoogleBillingUtil.setIsAutoConsumeAsync(true);//设置是否自动异步消耗商品
        googleBillingUtil = GoogleBillingUtil.getInstance()
                .addOnGoogleBillingListener(this, new OnGoogleBillingListener() {
                    @Override
                    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean isConsumeAsync) {
                        super.onFail(tag, responseCode, isConsumeAsync);
                        Logger.i(VipActivity.this.TAG, "bill failed ");
                    }

                    @Override
                    public void onQuerySuccess(String TAG, List<SkuDetails> sku, boolean isConsumeAsync) {
                        Logger.i(VipActivity.this.TAG, "查询商品信息成功：" + sku.toString());
                    }


                    @Override
                    public void onPurchaseSuccess(Purchase payload, boolean isConsumeAsync) {
                        Logger.i(VipActivity.this.TAG, "购买商品信息成功：" +payload.toString());
                        // Only subscriptions set the cached ispay flag; boost packs leave the
                        // stored user info as is.
                        if (!popular) {
                            UserInfo userInfo = SPUtil.getUserInfo();
                            userInfo.ispay = 1;
                            SPUtil.saveUserInfo(userInfo);
                        }
                        try {
                            // Takes the purchase's original JSON, adds the current account id as
                            // "userid", and posts it to the server.
                            JSONObject object = new JSONObject(payload.getOriginalJson());
                            object.put("userid", LoginApi.currentAccount.getId());
                            ApiManager.getInstance().googlePlay(App.getInstance(), object.toString(), data -> {
                                if (data.success) {
                                } else {
                                    CommonManager manager = new CommonManager();
                                    SPUtil.savePayload(payload.getOriginalJson());
                                    manager.checkPayload();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The toast, the profile reload and finish() run right away, without
                        // waiting for the server's answer about the purchase.
                        showToast("Your are purchase successfully");
                        // Uses the application context because the activity finishes just below,
                        // and this callback can arrive after that. A successful reply replaces the
                        // cached UserInfo as a whole.
                        ApiManager.getInstance().viewUserProfile(App.getInstance(), SPUtil.getUserInfo().getId() + "", data -> {
                            if (data.success) {
                                SPUtil.saveUserInfo(new Gson().fromJson(data.data.toString(), UserInfo.class));
                            }
                        });
                        VipActivity.this.finish();
                    }

                    @Override
                    public void onSetupSuccess(boolean isConsumeAsync) {
                        int size = googleBillingUtil.getPurchasesSizeSubs(VipActivity.this);
                        Logger.i(VipActivity.this.TAG, "有效订阅数:" + size + "(具备有效订阅)");
                    }
                })
                .build(this);
    }

    /**
     * Grid adapter for the price tiles. selectedIndex marks the highlighted tile and is read by
     * the purchase button.
     */
    public class VipPriceAdapter extends BaseRecyclerAdapter<Map<String, Object>, RecyclerViewHolder> {

        public VipPriceAdapter(Context context, List<Map<String, Object>> list) {
            super(context, list);
        }

        @Override
        public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
            return new RecyclerViewHolder(context, itemView);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, int position, Map<String, Object> item) {
            TextView price_product = holder.getTextView(R.id.price_product);
            TextView price_product_category = holder.getTextView(R.id.price_product_category);
            TextView price_value = holder.getTextView(R.id.price_value);
            TextView price_desc = holder.getTextView(R.id.price_desc);
            price_product.setText(item.get("product").toString());
            price_product_category.setText(item.get("category").toString());
            price_value.setText(item.get("value").toString());
            price_desc.setText(item.get("desc").toString());
            // Only the selected tile gets the highlight background; every other tile has its
            // background cleared, so recycled views do not keep an old highlight.
            if (position == selectedIndex) {
                holder.getView(R.id.item_vip_bg).setBackgroundResource(R.drawable.vip_selected_bg);
            } else {
                holder.getView(R.id.item_vip_bg).setBackground(null);
            }
            holder.itemView.setOnClickListener(v -> {
                // Reads the holder's current adapter position at tap time, not the position
                // captured at bind time, then redraws everything so the old highlight is removed.
                selectedIndex = holder.getAdapterPosition();
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.item_vip_price;
        }

        /**
         * Starts at 1, so the second tier is preselected.
         */
        public int selectedIndex = 1;
    }

    /**
     * Pager adapter for the feature pages. It inflates one view per item up front and binds the
     * data each time a page is instantiated.
     */
    public class StandardItemAdapter extends PagerAdapter {

        private List<View> viewList = new ArrayList<View>();
        private Context context;
        private List<Map<String, Object>> list;

        public StandardItemAdapter(Context context, List<Map<String, Object>> uris) {
            this.context = context;
            this.list = uris;
            createViews();
        }

        private void createViews() {
            for (int i = 0; i < list.size(); i++) {
                View view = View.inflate(context, R.layout.item_vip_desc, null);
                viewList.add(view);
            }
        }

        public void bindData(View v, Map<String, Object> map) {
            ImageView img_desc = v.findViewById(R.id.img_desc);
            img_desc.setImageResource((Integer) map.get("img"));

            TextView text = v.findViewById(R.id.text);
            text.setText(map.get("text").toString());
            text.setVisibility(View.VISIBLE);
            TextView tip = v.findViewById(R.id.tip);
            // Boost pages have no "tip", so the value is null. TextUtils.isEmpty treats null as
            // empty, and the tip view keeps the layout's visibility.
            String tips = (String) map.get("tip");
            if (!TextUtils.isEmpty(tips)) {
                tip.setText(tips);
                tip.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The view is added to the container before binding, and the same object is returned
            // so isViewFromObject can match it by identity.
            container.addView(viewList.get(position));
            bindData(viewList.get(position), list.get(position));
            return viewList.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            try {
                // Failures while removing a page are logged instead of thrown.
                container.removeView(viewList.get(position));
            } catch (Exception ex) {
                Logger.i("StandardItemAdapter", "current page count is less then previous count");
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }


    }


    /**
     * Schedules itself again every 2000 ms until the activity is finishing or destroyed, which
     * ends the loop.
     */
    private void runLoopBanner() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Wraps to the first page after the last one. For example, with 4 pages: current 3
                // gives (3 + 1) % 4 = 0.
                int position = (viewPager.getCurrentItem() + 1) % viewPager.getAdapter().getCount();
                // Moving to page 0 jumps without animation; every other step scrolls smoothly.
                viewPager.setCurrentItem(position, position != 0);
                runLoopBanner();
            }
        }, 2000);
    }

    public static final int MODE_POPULARIZE = 1;
    public static final int PAGE_STANDARD = 12;
}
