package com.ixmevex.hoochat.people;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.page.common.VipActivity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout;
import standin.server.Store;

/** Who liked me, who viewed me and who I liked on the chat tab, with the tab's badge. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Set by start or directly by a test, and read by badge and page.
     */
    private MainActivity main;

    /** Anna and Bella like me, Cora viewed me, and I like Dora; then the app starts on the chat tab. */
    private ActivityController<MainActivity> start(String me, int ispay) {
        String id = TestSupport.signedIn(me + "@example.com", me, 1).getId();
        // With ispay 0 the contact cards are locked, and with 1 they are open.
        People.store().user(id).set("ispay", ispay);
        People.store().like(People.member(me + "-a@example.com", "Anna", 2, "30").id, id);
        People.store().like(People.member(me + "-b@example.com", "Bella", 2, "31").id, id);
        People.store().view(People.member(me + "-c@example.com", "Cora", 2, "32").id, id);
        People.store().like(id, People.member(me + "-d@example.com", "Dora", 2, "33").id);
        ActivityController<MainActivity> controller = People.launch();
        main = controller.get();
        ((TabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(3).select();
        return controller;
    }

    /**
     * Reads the badge on tab 3's custom view, returning an empty string while the badge is hidden,
     * so a hidden badge never equals a count.
     */
    private String badge() {
        TabLayout tabs = main.findViewById(R.id.bottom_tabs);
        BGABadgeRelativeLayout badge = tabs.getTabAt(3).getCustomView().findViewById(R.id.tab_badge);
        return badge.getBadgeViewHelper().isShowBadge() ? badge.getBadgeViewHelper().getBadgeText() : "";
    }

    /** The rows of one page of FragmentContacts, once it shows this many (any number for -1). */
    private RecyclerView page(int index, int list, int rows) {
        ViewPager pager = main.findViewById(R.id.contacts_view_pager);
        pager.setCurrentItem(index);
        // ViewPager creates page views lazily, so the test waits until a child at this index
        // exists before looking up its list.
        TestSupport.idleUntil(() -> pager.getChildCount() > index, 5000);
        RecyclerView recycler = pager.getChildAt(index).findViewById(list);
        // A rows value of -1 skips the wait, for lists whose size is then checked through the
        // adapter rather than the laid-out children.
        if (rows >= 0) {
            TestSupport.idleUntil(() -> recycler.getChildCount() == rows, 10000);
            assertEquals(rows, recycler.getChildCount());
        }
        return recycler;
    }

    @Test
    public void newLikesAndViewsBadgeTheChatTabAndViewingANewOneLowersIt() {
        start("contacts-badge", 0);
        // Anna's and Bella's likes plus Cora's view make 3, while my own like of Dora adds
        // nothing.
        TestSupport.idleUntil(() -> "3".equals(badge()), 10000);
        assertEquals("3", badge());
        assertEquals("Dora", ((TextView) page(2, R.id.rcv_view_list, 1).getChildAt(0).findViewById(R.id.tv_view_name)).getText().toString());

        View viewer = page(1, R.id.rcv_view_list, 1).getChildAt(0);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.new_label).getVisibility());
        // Opening a viewer marked new clears its label and lowers the badge from 3 to 2, and
        // tapping the same row again leaves it at 2, so each one counts once.
        viewer.findViewById(R.id.view_item).performClick();
        Intent detail = People.started(DetailPersonActivity.class);
        assertEquals("Cora", ((CardEntity) detail.getParcelableExtra(DetailPersonActivity.KEY_DETAIL_ENTITY)).name);
        assertEquals("2", badge());
        assertEquals(View.GONE, viewer.findViewById(R.id.new_label).getVisibility());
        viewer.findViewById(R.id.view_item).performClick();
        assertEquals("2", badge());
    }

    @Test
    public void nonPaidMembersGetLockedCardsThatOpenTheMembershipPage() {
        start("contacts-locked", 0);
        View card = page(0, R.id.rcv_live, 2).getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.lock_img).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.card_name).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.who_like_tips).getVisibility());
        card.findViewById(R.id.card_head).performClick();
        // Both the head and the chat button of a locked card open VipActivity with GROUPKD_KEY set
        // to -1, and neither lowers the badge.
        assertEquals(-1, People.started(VipActivity.class).getIntExtra(Constants.GROUPKD_KEY, 0));
        card.findViewById(R.id.tv_chat).performClick();
        assertEquals(-1, People.started(VipActivity.class).getIntExtra(Constants.GROUPKD_KEY, 0));
        assertEquals("3", badge());
    }

    @Test
    public void paidMembersGetOpenCardsThatOpenTheProfile() {
        // start returns the controller, so this test can take the main screen through pause and
        // resume before it waits for the badge.
        start("contacts-paid", 1).pause().resume();
        TestSupport.idleUntil(() -> "3".equals(badge()), 10000);
        View card = page(0, R.id.rcv_live, 2).getChildAt(0);
        assertEquals(View.GONE, card.findViewById(R.id.lock_img).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_name).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.who_like_tips).getVisibility());
        card.findViewById(R.id.card_head).performClick();
        // The profile opened must be that of the person named on the card, and opening it lowers
        // the badge just as opening a viewer does.
        assertEquals(((TextView) card.findViewById(R.id.card_name)).getText().toString(),
                ((CardEntity) People.started(DetailPersonActivity.class).getParcelableExtra(DetailPersonActivity.KEY_DETAIL_ENTITY)).name);
        assertEquals("2", badge());
    }

    /** A full page that a failed load-more asks for again once the server answers, on who liked me and who viewed me. */
    private void loadMoreFailsThenGetsThePage(int index, int list) throws Exception {
        RecyclerView recycler = page(index, list, -1);
        // LIST_PAGE rows make a full first page, which is what allows a load-more; the one extra
        // seeded row then arrives as the next page, giving LIST_PAGE + 1.
        TestSupport.idleUntil(() -> recycler.getAdapter().getItemCount() == Store.LIST_PAGE, 10000);
        TestSupport.loadMoreAfterAFailure(recycler);
        assertEquals(Store.LIST_PAGE + 1, recycler.getAdapter().getItemCount());
    }

    @Test
    public void anEmptyLaterPageKeepsTheListAndAFailedLoadMoreIsAskedAgain() throws Exception {
        String id = TestSupport.signedIn("contacts-pages@example.com", "Pages", 1).getId();
        People.store().user(id).set("ispay", 1);
        for (int i = 0; i <= Store.LIST_PAGE; i++) {
            People.store().like(People.member("contacts-pages-a" + i + "@example.com", "Anna" + i, 2, "30").id, id);
            People.store().view(People.member("contacts-pages-c" + i + "@example.com", "Cora" + i, 2, "30").id, id);
            if (i < Store.LIST_PAGE) {
                People.store().like(id, People.member("contacts-pages-d" + i + "@example.com", "Dora" + i, 2, "30").id);
            }
        }
        main = People.launch().get();
        ((TabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(3).select();
        RecyclerView liked = page(2, R.id.rcv_view_list, -1);
        TestSupport.idleUntil(() -> liked.getAdapter().getItemCount() == Store.LIST_PAGE, 10000);
        TestSupport.loadMore(liked);
        // An empty later page must leave the list unchanged and keep the empty view hidden; that
        // view sits two parents above the RecyclerView.
        assertEquals(View.GONE, ((View) liked.getParent().getParent()).findViewById(R.id.empty).getVisibility());
        assertEquals(Store.LIST_PAGE, liked.getAdapter().getItemCount());

        loadMoreFailsThenGetsThePage(0, R.id.rcv_live);
        loadMoreFailsThenGetsThePage(1, R.id.rcv_view_list);
    }
}
