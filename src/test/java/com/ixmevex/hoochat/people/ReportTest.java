/*
 * Checks that reporting another member works from two places: the More menu of the detail page and
 * the menu of one of their moments on CommonActivity page 11. Both paths lead into the same two
 * dialogs. reportWithFirstReason picks option 0 of the first dialog and position 1 of the next,
 * then waits for the confirmation toast.
 */
package com.ixmevex.hoochat.people;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reporting a member, from the detail page and from one of their moments. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private static void reportWithFirstReason() {
        People.pick(0);
        People.pick(1);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("You reported this user!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportFromTheDetailPageAndFromAMoment() {
        TestSupport.signedIn("report-me@example.com", "Me", 1);
        CardEntity card = new CardEntity();
        card.userId = People.member("report-other@example.com", "Ruby", 2, "36").id;
        card.name = "Ruby";
        DetailPersonActivity.gotoDetailPersonActivity(People.launch().get(), card);
        Activity detail = People.start(DetailPersonActivity.class);
        People.click(detail.getWindow().getDecorView(), "More");
        reportWithFirstReason();

        // Resetting the toast makes the second wait see only the toast from the moment's report,
        // not the one left over from the detail page.
        ShadowToast.reset();
        People.post("report-other@example.com", "Morning run");
        Intent intent = new Intent(detail, CommonActivity.class).putExtra(Constants.DATA_KEY, 11).putExtra(Constants.GROUPKD_KEY, card.userId);
        Activity moments = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
        People.idleUntilShown(moments, "Morning run");
        // The moment's menu has no text to match, so it is found by its more_menu tag.
        moments.getWindow().getDecorView().findViewWithTag("more_menu").performClick();
        reportWithFirstReason();
    }
}
