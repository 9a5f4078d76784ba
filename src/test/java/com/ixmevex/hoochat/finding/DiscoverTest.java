/*
 * Tests of the discover tab's card stack against the test server's Store, with Finding opening the
 * app, swiping cards and reading the server's own discover list. Swipes are checked by their
 * effect on the server: a swiped id drops out of discoverIds. A right swipe on a member who
 * already liked me starts CommonActivity with DATA_KEY 12 and the card. The upgrade panel and its
 * two-hour countdown depend on the discover time saved through SPUtil and on the ispay flag.
 * Offline tests point the app away from the server and restore it in a finally block.
 */
package com.ixmevex.hoochat.finding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.baseui.widget.cardstackview.CardStackView;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.common.VipActivity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.page.home.DiscoverFragment;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.Store;

/** The discover tab's card stack against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    private static CardStackView stack(MainActivity main) {
        // Cards arrive from the server asynchronously, so the stack is returned only once it has
        // at least one child view.
        CardStackView stack = Finding.page(main, DiscoverFragment.class).getView().findViewById(R.id.card_stack_view);
        TestSupport.idleUntil(() -> stack.getChildCount() > 0, 10000);
        return stack;
    }

    @Test
    public void rightSwipeLikesAndOpensMatchOnMutualLikeLeftSwipeDislikes() {
        UserInfo me = TestSupport.signedIn("discover-swipe@example.com", "Swiper", 1);
        for (int i = 0; i < 3; i++) {
            Finding.woman("discover-swipe" + i + "@example.com", "SwipeMate" + i);
        }
        // Read before any swipe, so ids is in the order the stack shows: ids.get(0) is the top
        // card.
        List<String> ids = Finding.discoverIds(me);
        // The top card's member already likes me, so swiping it right makes a mutual like.
        TestSupport.server().store().like(ids.get(0), me.getId());
        CardStackView stack = stack(Finding.openMain());

        Finding.swipe(stack, 1);
        Intent match = Finding.awaitStart(CommonActivity.class);
        // 12 is the DATA_KEY value for the match page; PagesTest opens that page with the same
        // value.
        assertEquals(12, match.getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(ids.get(0), ((CardEntity) match.getParcelableExtra(Constants.GROUPKD_KEY)).userId);

        Finding.swipe(stack, -1);
        // Waits for the left swipe to reach the server, where it takes the second id out of the
        // list.
        TestSupport.idleUntil(() -> !Finding.discoverIds(me).contains(ids.get(1)), 10000);
        List<String> left = Finding.discoverIds(me);
        // A liked card and a disliked card both leave the list; the third, never swiped, stays.
        assertFalse(left.contains(ids.get(0)));
        assertFalse(left.contains(ids.get(1)));
        assertTrue(left.contains(ids.get(2)));
    }

    @Test
    public void emptiedStackRefillsOnceThenShowsUpgradePanelForNonPaid() {
        UserInfo me = TestSupport.signedIn("discover-refill@example.com", "Refill", 1);
        // One more member than a page: if LIST_PAGE were 10, 11 members would exist, a full first
        // batch plus one left for a refill.
        for (int i = 0; i <= Store.LIST_PAGE; i++) {
            Finding.woman("discover-refill" + i + "@example.com", "RefillMate" + i);
        }
        // The last card of the first batch liked me already: a right swipe on it opens the match page.
        List<String> ids = Finding.discoverIds(me);
        // The last id of the first page, the final card of the first batch.
        String last = ids.get(Store.LIST_PAGE - 1);
        TestSupport.server().store().like(last, me.getId());
        MainActivity main = Finding.openMain();
        CardStackView stack = stack(main);
        View panel = main.findViewById(R.id.upgrade_relative);
        for (int n = 0; n < Store.LIST_PAGE; n++) {
            // Each swipe can empty the stack before a refill arrives, so every swipe waits for a
            // card first.
            TestSupport.idleUntil(() -> stack.getChildCount() > 0, 10000);
            Finding.swipe(stack, 1);
        }
        assertEquals(last, ((CardEntity) Finding.awaitStart(CommonActivity.class).getParcelableExtra(Constants.GROUPKD_KEY)).userId);
        // At most 45 left swipes, so the loop ends even if the panel never appears. Each swipe
        // first waits for either a card or the panel.
        for (int n = 0; n < 45 && panel.getVisibility() != View.VISIBLE; n++) {
            TestSupport.idleUntil(() -> stack.getChildCount() > 0 || panel.getVisibility() == View.VISIBLE, 10000);
            Finding.swipe(stack, -1);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        String left = ((TextView) main.findViewById(R.id.timer)).getText().toString();
        // Accepts 02:00:00 or any 01:5x:xx, that is, a two-hour countdown started less than ten
        // minutes ago.
        assertTrue(left, left.matches("02:00:00|01:5\\d:\\d\\d"));
        main.findViewById(R.id.upgrade_btn).performClick();
        // The upgrade button opens VipActivity with GROUPKD_KEY set to -1.
        assertEquals(-1, Finding.awaitStart(VipActivity.class).getIntExtra(Constants.GROUPKD_KEY, 0));
    }

    @Test
    public void upgradeWindowReturnsOnlyWithinTwoHoursAndNeverForPaid() {
        TestSupport.signedIn("discover-window@example.com", "Window", 1);
        // A discover time 30 minutes ago (1,800,000 ms) leaves 1:30:00. The pattern takes 01:30:00
        // or anything from 01:00:00 to 01:29:59.
        SPUtil.saveDiscoverTime("" + (System.currentTimeMillis() - 30 * 60 * 1000));
        MainActivity main = Finding.openMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgrade_relative).getVisibility());
        String left = ((TextView) main.findViewById(R.id.timer)).getText().toString();
        assertTrue(left, left.matches("01:30:00|01:[0-2]\\d:\\d\\d"));

        // Three hours ago (10,800,000 ms) is beyond the two-hour window, so a new MainActivity
        // hides the panel.
        SPUtil.saveDiscoverTime("" + (System.currentTimeMillis() - 3 * 3600 * 1000));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.upgrade_relative).getVisibility());

        // The paid flag is set both on the server and in the locally saved user info; the window
        // then starts now and the panel still stays hidden.
        TestSupport.server().store().userByEmail("discover-window@example.com").set("ispay", 1);
        UserInfo paid = SPUtil.getUserInfo();
        paid.ispay = 1;
        SPUtil.saveUserInfo(paid);
        SPUtil.saveDiscoverTime("" + System.currentTimeMillis());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.upgrade_relative).getVisibility());
    }

    @Test
    public void cachedCardsAndGridShowWhileTheServerIsUnreachable() throws Exception {
        TestSupport.signedIn("discover-cache@example.com", "Cache", 1);
        TestSupport.server().store().addUser("discover-cache0@example.com", "x", "CacheMate", 2, 1, "24").set("address", "Cachetown");
        // The saved filter matches the single member added above with that address.
        SPUtil.saveSearchConditionFilter("{\"seeking\":\"2\",\"country\":\"Cachetown\"}");
        MainActivity main = Finding.openMain();
        // The card count reached online, compared below with what the offline activity shows.
        int cards = stack(main).getAdapter().getItemCount();
        RecyclerView grid = SearchTest.home(main).findViewById(R.id.rcv_live);
        TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 2, 10000);
        try {
            // The finally block restores the server address even when an assert fails, so later
            // tests are not left offline.
            TestSupport.pointAtNothing();
            MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(cards, stack(offline).getAdapter().getItemCount());
            RecyclerView cached = SearchTest.home(offline).findViewById(R.id.rcv_live);
            TestSupport.idleUntil(() -> cached.getAdapter().getItemCount() > 0, 10000);
            assertEquals(1, cached.getAdapter().getItemCount());
        } finally {
            TestSupport.pointAtServer();
        }
    }

    @Test
    public void cardButtonsOpenChatBoostOfferAndDetail() {
        TestSupport.signedIn("discover-buttons@example.com", "Buttons", 1);
        Finding.woman("discover-buttons0@example.com", "ButtonMate0");
        CardStackView stack = stack(Finding.openMain());
        // The view of adapter position 0, the top card. Its buttons are clicked in turn, and each
        // awaitStart removes the intent it found before the next click.
        View top = stack.getLayoutManager().findViewByPosition(0);
        top.findViewById(R.id.chat_btn).performClick();
        Finding.awaitStart(SingleChatImActivity.class);
        top.findViewById(R.id.boost_btn).performClick();
        assertEquals(VipActivity.MODE_POPULARIZE, Finding.awaitStart(VipActivity.class).getIntExtra(Constants.GROUPKD_KEY, 0));
        top.findViewById(R.id.item_image).performClick();
        Finding.awaitStart(DetailPersonActivity.class);
    }
}
