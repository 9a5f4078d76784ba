/*
 * Exercises DetailPersonActivity for another member. It covers the profile and similar profiles
 * loaded from the server, the photo pager and full-screen viewer, like, chat, dislike, block, the
 * moments link, and the cached profile shown when the server cannot be reached. open signs a user
 * in, seeds the other member with an introduction and photos, and launches the main screen. It
 * then opens the detail page with a bare CardEntity, as the app's lists do, and waits until the
 * introduction shows.
 */
package com.ixmevex.hoochat.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.baseui.widget.photoview.PhotoView;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.common.WholeImageActivity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.server.Store;

/** The detail page of one person, opened from the main screen as the app's lists open it. */
@RunWith(RobolectricTestRunner.class)
public class DetailPersonTest {

    /**
     * Set by open, so tests can compare its id and icon_url with what the page passes on.
     */
    private Store.User other;

    private Activity open(String me, String name, String age, String... photos) {
        TestSupport.signedIn(me + "@example.com", me, 1);
        other = People.member(me + "-other@example.com", name, 2, age);
        other.set("introduce", name + " likes hiking");
        for (String photo : photos) {
            // Each photo is uploaded with the other member's own session token, so it is attached
            // to that member.
            People.store().upload(People.token(me + "-other@example.com"), "1", photo, null);
        }
        // Only userId and name are filled, as a list row would fill them; the introduction and
        // photos have to come from the server.
        CardEntity card = new CardEntity();
        card.userId = other.id;
        card.name = name;
        DetailPersonActivity.gotoDetailPersonActivity(People.launch().get(), card);
        Activity detail = People.start(DetailPersonActivity.class);
        People.idleUntilShown(detail, name + " likes hiking");
        return detail;
    }

    @Test
    public void showsServerProfileSimilarProfilesAndFullScreenPhotos() {
        People.member("detail-similar@example.com", "Sara", 2, "85");
        // Files are served under files/ beside the v2/ API path, the same base People.member uses
        // for head photos.
        String files = TestSupport.server().baseUrl().replace("v2/", "files/");
        Activity detail = open("detail-profile", "Olivia", "84", files + "first.jpg", files + "second.jpg");
        People.idleUntilShown(detail, "Sara");
        List<String> texts = TestSupport.visibleTexts(detail);
        assertTrue(texts.toString(), texts.contains("Olivia") && texts.contains("Similar profiles"));

        ViewPager pager = detail.findViewById(R.id.userprofile_img_pager);
        // Three pages: the head photo first and then the two uploaded photos; iv2 shows that
        // count.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("3", ((TextView) detail.findViewById(R.id.iv2)).getText().toString());
        pager.setCurrentItem(2);
        TestSupport.idleUntil(() -> pager.getChildCount() == 3, 5000);
        pager.getChildAt(2).findViewById(R.id.profile_img).performClick();
        Intent viewer = People.started(WholeImageActivity.class);
        // Tapping page 2 hands the viewer the tapped photo's Uri in DATA_KEY and the whole list in
        // GROUPKD_KEY, head photo first, so the viewer reads 3/3 for the last of three.
        assertEquals(Uri.parse(files + "second.jpg"), viewer.getParcelableExtra(Constants.DATA_KEY));
        assertEquals(Uri.parse(other.get("icon_url")), viewer.getParcelableArrayListExtra(Constants.GROUPKD_KEY).get(0));
        Activity whole = Robolectric.buildActivity(WholeImageActivity.class, viewer).setup().get();
        assertTrue(TestSupport.visibleTexts(whole).contains("3/3"));
        assertTrue(whole.findViewById(R.id.image_view) instanceof PhotoView);
    }

    @Test
    public void likeOpensTheMatchPageOnlyWhenMutual() {
        Activity detail = open("detail-like", "Mia", "40");
        detail.findViewById(R.id.like_btn).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("You liked Mia successfully", ShadowToast.getTextOfLatestToast());
        // A one-sided like only shows a toast, and People.started returns null after its wait
        // because no CommonActivity starts.
        assertNull(People.started(CommonActivity.class));

        // Once the other member likes me back, the same button opens CommonActivity with page 12
        // and the matched person's card.
        People.store().like(other.id, People.store().userByEmail("detail-like@example.com").id);
        detail.findViewById(R.id.like_btn).performClick();
        Intent match = People.started(CommonActivity.class);
        assertEquals(12, match.getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(other.id, ((CardEntity) match.getParcelableExtra(Constants.GROUPKD_KEY)).userId);
    }

    @Test
    public void chatOpensThatPersonAndDislikeClosesThePage() {
        Activity detail = open("detail-dislike", "Ava", "41");
        detail.findViewById(R.id.chat_btn).performClick();
        Intent chat = People.started(SingleChatImActivity.class);
        assertEquals(other.id, chat.getStringExtra("contactId"));
        assertEquals("Ava", chat.getStringExtra("contactName"));

        detail.findViewById(R.id.dislike_btn).performClick();
        // Dislike closes the page at once, without waiting for a server reply.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void blockAsksFirstAndClosesOnlyAfterTheServerAgrees() {
        Activity detail = open("detail-block", "Zoe", "42");
        People.click(detail.getWindow().getDecorView(), "More");
        // Option 1 of the More dialog is block, and the negative button cancels it.
        People.pick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that is never true turns idleUntil into a timed wait, which gives any
        // request time to finish before the test checks that the page stayed open.
        TestSupport.idleUntil(() -> false, 300);
        assertFalse(detail.isFinishing());

        People.click(detail.getWindow().getDecorView(), "More");
        People.pick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The page closes only after the server agrees to the block, so the test waits for it to
        // finish before reading the toast.
        TestSupport.idleUntil(detail::isFinishing, 10000);
        assertEquals("You blocked Zoe", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activitiesOpenThatPersonsMomentsWhereTheyCanBeReported() {
        Activity detail = open("detail-moments", "Lily", "43");
        People.post("detail-moments-other@example.com", "Sunset at the lake");
        People.click(detail.getWindow().getDecorView(), "Activities  >");
        Intent intent = People.started(CommonActivity.class);
        // Activities opens CommonActivity page 11 with this person's id, and building it from that
        // intent must show the moment posted after the detail page opened.
        assertEquals(11, intent.getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(other.id, intent.getStringExtra(Constants.GROUPKD_KEY));
        Activity moments = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
        People.idleUntilShown(moments, "Sunset at the lake");
    }

    @Test
    public void similarProfilesAreAtMostFourDistinctOfTheSameGenderWithinFiveYears() {
        // Ages from i % 5 run 92, 93, 94, 95, 96 and 92, all within five years of Nina's 91,
        // giving six candidates; Older at 97 is six years off and Man has the other gender.
        for (int i = 0; i < 6; i++) {
            People.member("detail-rule-" + i + "@example.com", "Similar" + i, 2, "" + (92 + i % 5));
        }
        People.member("detail-rule-old@example.com", "Older", 2, "97");
        People.member("detail-rule-man@example.com", "Man", 1, "92");
        Activity detail = open("detail-rule", "Nina", "91");
        ViewGroup rows = detail.findViewById(R.id.add_similar_item_info);
        TestSupport.idleUntil(() -> rows.getChildCount() > 0, 10000);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_view_name)).getText().toString());
        }
        // Counting distinct names means a repeated row cannot make up the four.
        assertEquals(4, names.size());
        assertFalse(names.toString(), names.contains("Older") || names.contains("Man"));
    }

    @Test
    public void theCachedProfileShowsWhenTheServerCannotBeReached() {
        Activity first = open("detail-cache", "Iris", "44");
        first.finish();
        // Port 1 on localhost takes no connections, so every request in the custom environment
        // fails and the page can show only what the first visit cached.
        RuntimeEnvironment.getApplication().getSharedPreferences("env_type", Context.MODE_PRIVATE).edit()
                .putString("custom_url", "http://127.0.0.1:1/v2/").commit();
        ApiManager.getInstance().setEnvType(ApiManager.EnvType.CUSTOM);
        CardEntity card = new CardEntity();
        card.userId = other.id;
        // This card carries no name, so Iris can only come from the cached profile.
        DetailPersonActivity.gotoDetailPersonActivity(first, card);
        Activity detail = People.start(DetailPersonActivity.class);
        People.idleUntilShown(detail, "Iris likes hiking");
        assertTrue(TestSupport.visibleTexts(detail).contains("Iris"));
    }
}
