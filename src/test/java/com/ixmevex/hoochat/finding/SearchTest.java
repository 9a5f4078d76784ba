/*
 * Robolectric tests for the home tab's search grid and its filter panel, run against the test
 * server's store. Each test seeds users in the store and often a saved filter in SPUtil before
 * `Finding.openMain`, so the first query already sees them. The first test covers paging and the
 * VIP banner row, like and chat from a card, the column switch and pull-to-refresh. The second
 * checks that paid filter choices open VipActivity until the member is paid, and that a saved
 * filter reloads the list. The third covers an empty later page and an offline refresh.
 */
package com.ixmevex.hoochat.finding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.slider.RangeSlider;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.common.CountryCodeChooseActivity;
import com.ixmevex.hoochat.page.common.VipActivity;
import com.ixmevex.hoochat.page.home.CardsStackAdapter;
import com.ixmevex.hoochat.page.home.HomeFragment;
import com.ixmevex.hoochat.utils.SPUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.server.Store;

/** The search tab's grid and its filter panel. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Selects the home tab first and then returns that fragment's root view, which the tests
     * search by id.
     */
    static View home(MainActivity main) {
        main.setSelectedTab(HomeFragment.class);
        return Finding.page(main, HomeFragment.class).getView();
    }

    /**
     * Polls for up to 10000 ms until the adapter holds `count` items, then asserts again so that a
     * timeout fails with both numbers shown.
     */
    private static void await(RecyclerView grid, int count) {
        TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == count, 10000);
        assertEquals(count, grid.getAdapter().getItemCount());
    }

    @Test
    public void gridPagesRefreshesSwitchesColumnsWithBannerLikeAndChat() throws Exception {
        // Signs in before seeding so that the seeded users are not the current account.
        TestSupport.signedIn("search-grid@example.com", "Grid", 1);
        // 21 users is one more than the first page shows: the first load holds 20 cards plus the
        // banner at position 20, which is 21 items, and scrolling adds the last user for 22.
        for (int i = 0; i < 21; i++) {
            TestSupport.server().store().addUser("search-grid" + i + "@example.com", "x", "GridMate" + i, 2, 1, "30")
                    .set("address", "Zubrowka Grid");
        }
        // The filter's country matches the seeded address "Zubrowka Grid", which keeps the results
        // to exactly these users.
        SPUtil.saveSearchConditionFilter("{\"seeking\":\"2\",\"country\":\"Zubrowka Grid\"}");
        MainActivity main = Finding.openMain();
        RecyclerView grid = home(main).findViewById(R.id.rcv_live);
        await(grid, 21);
        assertEquals(CardsStackAdapter.VIP_BANNER_ITEM, grid.getAdapter().getItemViewType(20));

        // Position 0 is the first seeded user, so the like toast names GridMate0.
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        first.findViewById(R.id.tv_like).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("You liked GridMate0 successfully", ShadowToast.getTextOfLatestToast());
        // Chat from the same card must start SingleChatImActivity.
        first.findViewById(R.id.tv_chat).performClick();
        Finding.awaitStart(SingleChatImActivity.class);

        // The grid starts with one column; switch_menu gives two, and the banner at 20 spans both
        // columns.
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        main.findViewById(R.id.switch_menu).performClick();
        GridLayoutManager two = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(2, two.getSpanCount());
        assertEquals(2, two.getSpanSizeLookup().getSpanSize(20));

        // Scrolling far past the end triggers the next page, which brings in the 21st user.
        grid.scrollBy(0, 100000);
        await(grid, 22);
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads
        // `mListener` and calls onRefresh as a pull would; the reload starts from page one and
        // returns to 21 items.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.refersh))).onRefresh();
        await(grid, 21);
    }

    @Test
    public void filterKeepsPaidPartsBehindVipAndItsSavedFilterReloadsTheList() throws Exception {
        TestSupport.signedIn("filter@example.com", "Filter", 1);
        // Only IceYoung should pass the later filter: IceOld is 40, outside 20 to 30, and IceMan
        // differs from IceYoung in the two numeric arguments.
        TestSupport.server().store().addUser("filter-young@example.com", "x", "IceYoung", 2, 1, "24").set("address", "Reykjavik, Iceland");
        TestSupport.server().store().addUser("filter-old@example.com", "x", "IceOld", 2, 1, "40").set("address", "Iceland");
        TestSupport.server().store().addUser("filter-man@example.com", "x", "IceMan", 1, 2, "24").set("address", "Iceland");
        MainActivity main = Finding.openMain();
        View home = home(main);
        View panel = home.findViewById(R.id.search_setting);
        home.findViewById(R.id.filter_slide).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // For an unpaid member the distance option opens VipActivity with GROUPKD_KEY -1 and stays
        // unselected; photo-only and country each open VipActivity too.
        panel.findViewById(R.id.distance).performClick();
        assertEquals(-1, Finding.awaitStart(VipActivity.class).getIntExtra(Constants.GROUPKD_KEY, 0));
        assertFalse(panel.findViewById(R.id.distance).isSelected());
        panel.findViewById(R.id.photo_only_switch).performClick();
        Finding.awaitStart(VipActivity.class);
        panel.findViewById(R.id.choose_country).performClick();
        Finding.awaitStart(VipActivity.class);
        // Saving still writes a filter, but with type "3" and photoOnly false, so the blocked
        // choices were not applied.
        panel.findViewById(R.id.btRequest).performClick();
        JSONObject saved = new JSONObject(SPUtil.getSearchConditionFilter());
        assertEquals("3", saved.getString("type"));
        assertFalse(saved.getBoolean("photoOnly"));

        // Marks the member paid both on the server and in the profile cached in SPUtil, so both
        // sources agree.
        TestSupport.server().store().userByEmail("filter@example.com").set("ispay", 1);
        UserInfo paid = SPUtil.getUserInfo();
        paid.ispay = 1;
        SPUtil.saveUserInfo(paid);
        home.findViewById(R.id.filter_slide).performClick();
        panel.findViewById(R.id.female).performClick();
        panel.findViewById(R.id.distance).performClick();
        assertTrue(panel.findViewById(R.id.distance).isSelected());
        ((RangeSlider) panel.findViewById(R.id.range_age)).setValues(20f, 30f);
        panel.findViewById(R.id.choose_country).performClick();
        // Once paid, choose_country starts CountryCodeChooseActivity for a result instead of
        // VipActivity.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CountryCodeChooseActivity.class.getName(), request.intent.getComponent().getClassName());
        // Builds the picker from the captured intent, clicks the Iceland row, then hands the
        // picker's result back to main by hand.
        Activity picker = Robolectric.buildActivity(CountryCodeChooseActivity.class, request.intent).setup().get();
        ListView countries = picker.findViewById(R.id.pa_country_list);
        for (int i = 0; i < countries.getCount(); i++) {
            if ("Iceland".equals(countries.getItemAtPosition(i))) {
                countries.performItemClick(null, i, i);
            }
        }
        // Receiving the country result saves the filter and closes the panel without btRequest
        // being clicked, as the checks below show.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        saved = new JSONObject(SPUtil.getSearchConditionFilter());
        assertEquals("2", saved.getString("seeking"));
        // Type is now "1" after distance was selected, compared with "3" for the unpaid save.
        assertEquals("1", saved.getString("type"));
        assertEquals("20", saved.getString("startage"));
        assertEquals("30", saved.getString("endage"));
        assertEquals("Iceland", saved.getString("country"));
        assertEquals(View.GONE, panel.getVisibility());
        RecyclerView grid = home.findViewById(R.id.rcv_live);
        await(grid, 1);
        // A condition that never holds simply idles for 200 ms so the single row gets bound before
        // it is read.
        TestSupport.idleUntil(() -> false, 200);
        assertEquals("IceYoung", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_name)).getText());
        // The label combines the seeking choice with the age range.
        assertEquals("Female, 20~30", ((TextView) home.findViewById(R.id.filter_label)).getText());
    }

    @Test
    public void anEmptyLaterPageKeepsTheGridAndAFailureOfflineShowsTheNetworkBanner() throws Exception {
        TestSupport.signedIn("search-pages@example.com", "Pages", 1);
        // Exactly one full page of users, so the first load shows LIST_PAGE cards plus the banner.
        for (int i = 0; i < Store.LIST_PAGE; i++) {
            TestSupport.server().store().addUser("search-pages" + i + "@example.com", "x", "PageMate" + i, 2, 1, "30")
                    .set("address", "Zubrowka Pages");
        }
        SPUtil.saveSearchConditionFilter("{\"seeking\":\"2\",\"country\":\"Zubrowka Pages\"}");
        MainActivity main = Finding.openMain();
        View home = home(main);
        RecyclerView grid = home.findViewById(R.id.rcv_live);
        await(grid, Store.LIST_PAGE + 1);
        // The next page is empty: the grid keeps its count and the refresh layout stays visible.
        TestSupport.loadMore(grid);
        assertEquals(View.VISIBLE, home.findViewById(R.id.refersh).getVisibility());
        assertEquals(Store.LIST_PAGE + 1, grid.getAdapter().getItemCount());

        // No active network plus a request target that reaches nothing makes the refresh fail,
        // which should show the network banner.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestSupport.pointAtNothing();
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.refersh))).onRefresh();
        View banner = home.findViewById(R.id.network_relative);
        TestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Points requests back at the test server.
        TestSupport.pointAtServer();
    }
}
