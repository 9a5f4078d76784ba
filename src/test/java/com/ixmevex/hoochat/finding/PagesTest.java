/*
 * Tests of the pages reached from the finding screens: the popular strip and its view-all list,
 * the match page, the boost page, the membership page and the rules dialog. Intents are caught
 * with Finding.awaitStart and turned into live activities by start, so each page runs with the
 * extras the app gave it. Server state is changed directly through the Store, through user fields
 * and actions such as using_boost, to drive each case. The boost case also counts local broadcasts
 * of EVENT_BOOST_INFO_CHANGED.
 */
package com.ixmevex.hoochat.finding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.baseui.widget.RulesBtn;
import com.ixmevex.hoochat.baseui.widget.cardstackview.CardStackView;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.common.VipActivity;
import com.ixmevex.hoochat.page.home.DiscoverFragment;
import com.ixmevex.hoochat.page.home.PopularViewAllActivity;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import standin.server.Store;

/** Popular members, the match and boost pages, the membership page and the rules. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Builds the activity named by the intent's component, passing the intent itself, so the page
     * sees the same extras the app sent.
     */
    private static <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String firstName(RecyclerView list, int nameId) {
        // Waits for a first row, then lays the list out at 320 by 2000; rows exist only after
        // layout, so without it the view holder lookup returns null.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0, 10000);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(nameId)).getText().toString();
    }

    @Test
    public void popularStripAndViewAllReloadAfterABoost() {
        UserInfo booster = TestSupport.signedIn("popular-booster@example.com", "Booster", 2);
        // A boost must be available in the store before using_boost can boost this member.
        TestSupport.server().store().userByEmail("popular-booster@example.com").set("isboostbuy", 1);
        JsonObject params = new JsonObject();
        params.addProperty("id", booster.getId());
        // Boosts the first member through the store, so that member leads the popular list before
        // the second member signs in.
        TestSupport.server().store().call("using_boost", params, booster.accessToken);
        TestSupport.signedIn("popular-me@example.com", "PopMe", 1);
        TestSupport.server().store().userByEmail("popular-me@example.com").set("isboostbuy", 1);
        MainActivity main = Finding.openMain();
        View home = SearchTest.home(main);
        // Only the first member is boosted so far, so that member heads the popular strip.
        assertEquals("Booster", firstName(home.findViewById(R.id.recently_members), R.id.recently_tv_username));

        home.findViewById(R.id.view_all).performClick();
        PopularViewAllActivity all = start(Finding.awaitStart(PopularViewAllActivity.class));
        RecyclerView list = all.findViewById(R.id.rcv_live);
        assertEquals("Booster", firstName(list, R.id.card_name));
        // The button on the view-all list opens the boost page as a CommonActivity.
        all.findViewById(R.id.btRequest).performClick();
        Activity boost = start(Finding.awaitStart(CommonActivity.class));
        boost.findViewById(R.id.pa_boost_now).performClick();
        TestSupport.idleUntil(boost::isFinishing, 10000);
        // Boosting finishes the page; the 300 ms pause then lets the list reload before the new
        // first name is read.
        TestSupport.idleUntil(() -> false, 300);
        assertEquals("PopMe", firstName(list, R.id.card_name));

        // More than a page of boosted members: scrolling to the end appends the next page below the first.
        for (int i = 0; i < Store.LIST_PAGE; i++) {
            JsonObject member = new JsonObject();
            member.addProperty("email", "popular-more" + i + "@example.com");
            member.addProperty("sex", "2");
            // The rongyun action signs up a member from an email and sex and answers with an
            // access token, which then authorizes using_boost for that member.
            String token = TestSupport.server().store().call("rongyun", member, null).getAsJsonObject().get("accessToken").getAsString();
            TestSupport.server().store().userByEmail("popular-more" + i + "@example.com").set("isboostbuy", 1);
            TestSupport.server().store().call("using_boost", new JsonObject(), token);
        }
        int shown = list.getAdapter().getItemCount();
        // A height of 200 makes the content taller than the list, so the large scrollBy reaches
        // the end and asks for the next page.
        list.layout(0, 0, 320, 200);
        list.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() != shown, 10000);
        assertTrue(list.getAdapter().getItemCount() > shown);
        // The first row is still the signed-in member, so the next page was added below the
        // existing rows rather than replacing them.
        assertEquals("PopMe", firstName(list, R.id.card_name));
    }

    @Test
    public void matchPageOpensChatOrGoesBack() {
        TestSupport.signedIn("match@example.com", "Matcher", 1);
        CardEntity card = new CardEntity();
        card.userId = Finding.woman("match-mate@example.com", "MatchMate");
        card.name = "MatchMate";
        // DATA_KEY 12 selects the match page, and GROUPKD_KEY carries the card it shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonActivity.class)
                .putExtra(Constants.DATA_KEY, 12).putExtra(Constants.GROUPKD_KEY, card);
        Activity page = start(intent);
        assertTrue(TestSupport.visibleTexts(page).contains("MatchMate"));
        page.findViewById(R.id.pa_match_chat).performClick();
        // The chat start's extras, turned into a string, must contain the matched member's id.
        assertTrue(Finding.awaitStart(SingleChatImActivity.class).getExtras().toString().contains(card.userId));
        assertTrue(page.isFinishing());
        // A second activity is built from the same intent because the first has finished.
        page = start(intent);
        page.findViewById(R.id.pa_match_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void boostPageIsRefusedWithoutABoostThenBoostsAndAnnouncesIt() {
        TestSupport.signedIn("boost@example.com", "BoostMe", 1);
        Finding.woman("boost-mate@example.com", "BoostMate");
        TestSupport.server().store().userByEmail("boost@example.com").set("isboostbuy", 1);
        MainActivity main = Finding.openMain();
        CardStackView stack = Finding.page(main, DiscoverFragment.class).getView().findViewById(R.id.card_stack_view);
        TestSupport.idleUntil(() -> stack.getChildCount() > 0, 10000);
        stack.getLayoutManager().findViewByPosition(0).findViewById(R.id.boost_btn).performClick();
        Intent intent = Finding.awaitStart(CommonActivity.class);
        // The card's boost button opens CommonActivity with DATA_KEY 10.
        assertEquals(10, intent.getIntExtra(Constants.DATA_KEY, 0));
        Activity page = start(intent);
        AtomicInteger announced = new AtomicInteger();
        // Counts EVENT_BOOST_INFO_CHANGED local broadcasts, so the test can show a refused boost
        // sends none and a successful one sends exactly one.
        LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter(Constants.EVENT_BOOST_INFO_CHANGED));

        // With no boost left on the server, the click must end in the refusal toast while the page
        // stays open.
        TestSupport.server().store().userByEmail("boost@example.com").set("isboostbuy", 0);
        page.findViewById(R.id.pa_boost_now).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("You have no boost left", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertEquals(0, announced.get());

        // With a boost available again, the same button finishes the page and sends the broadcast.
        TestSupport.server().store().userByEmail("boost@example.com").set("isboostbuy", 1);
        page.findViewById(R.id.pa_boost_now).performClick();
        TestSupport.idleUntil(page::isFinishing, 10000);
        assertEquals(1, announced.get());
    }

    @Test
    public void membershipPageShowsServerPricesAndAPurchaseStaysUnpaid() {
        TestSupport.signedIn("vip@example.com", "VipMe", 1);
        MainActivity main = Finding.openMain();
        // For an unpaid member isVip(true) returns false and starts VipActivity, which awaitStart
        // picks up next.
        assertFalse(main.isVip(true));
        VipActivity vip = start(Finding.awaitStart(VipActivity.class));
        // Prices arrive from the server, so the page is read only once one of them is shown.
        TestSupport.idleUntil(() -> TestSupport.visibleTexts(vip).contains("$44.99"), 10000);
        assertTrue(TestSupport.visibleTexts(vip).containsAll(java.util.Arrays.asList("$19.99", "$44.99", "$119.99")));
        assertEquals(9, ((ViewPager) vip.findViewById(R.id.standard_img_pager)).getAdapter().getCount());
        vip.findViewById(R.id.btRequest).performClick();
        // A 500 ms pause; afterwards the member must still be unpaid and the page still open.
        TestSupport.idleUntil(() -> false, 500);
        assertEquals(0, SPUtil.getUserInfo().ispay);
        assertFalse(vip.isFinishing());

        // isPopularized(true) likewise returns false and starts VipActivity, this time in
        // MODE_POPULARIZE.
        assertFalse(main.isPopularized(true));
        Intent popular = Finding.awaitStart(VipActivity.class);
        assertEquals(VipActivity.MODE_POPULARIZE, popular.getIntExtra(Constants.GROUPKD_KEY, 0));
        VipActivity boosts = start(popular);
        TestSupport.idleUntil(() -> TestSupport.visibleTexts(boosts).contains("$14.99"), 10000);
        assertTrue(TestSupport.visibleTexts(boosts).containsAll(java.util.Arrays.asList("$3.99", "$14.99", "$24.99")));
        assertEquals(4, ((ViewPager) boosts.findViewById(R.id.standard_img_pager)).getAdapter().getCount());
    }

    @Test
    public void rulesButtonAgreeKeepsTheSessionDisagreeLogsOut() {
        TestSupport.signedIn("rules@example.com", "RulesMe", 1);
        MainActivity main = Finding.openMain();
        // The rules button is found by type rather than by id, inside the discover fragment's
        // view.
        View rules = find((ViewGroup) Finding.page(main, DiscoverFragment.class).getView());
        rules.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Agreeing closes the dialog and keeps the account.
        dialog.findViewById(R.id.btRequest).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SPUtil.hasAccount());
        rules.performClick();
        // Disagreeing logs out: SignActivity starts and the account is gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.disagree).performClick();
        Finding.awaitStart(SignActivity.class);
        assertFalse(SPUtil.hasAccount());
    }

    /**
     * Depth-first search of the view tree that returns the first visible RulesBtn. A RulesBtn that
     * is not shown is skipped and the search goes on. Children of a RulesBtn are not searched.
     * Returns null when none is found.
     */
    private static View find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = child instanceof RulesBtn ? child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }
}
