/*
 * Covers what MainActivity does after it reloads the member's profile from the server. Without a
 * head photo, a nickname changed only on the server must reach SPUtil's stored user, and
 * SignActivity must open on the uploadPhoto step. With an icon_url set, a dialog listing random
 * members appears, and its request button likes every member it lists. Both tests edit the
 * server's Store before launch, so the change can only arrive through the reload, not through
 * sign-in.
 */
package com.ixmevex.hoochat.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.home.RandomMemberAdapter;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.server.Store;

/** MainActivity reloads the profile, then asks for a head photo or offers random people to like all at once. */
@RunWith(RobolectricTestRunner.class)
public class ProfileReloadTest {

    private static MainActivity launch() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return TestSupport.startNext();
    }

    @Test
    public void withoutHeadPhotoTheReloadedProfileLeadsToThePhotoStep() {
        TestSupport.signedIn("nophoto@example.com", "Before", 1);
        // Changed on the server after sign-in, so the local copy still says Before until a reload
        // brings the new name.
        TestSupport.server().store().userByEmail("nophoto@example.com").set("nickname", "Reloaded");
        launch();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the first activity started after launch for
        // the checks below.
        TestSupport.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        assertEquals(SignActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("uploadPhoto", next[0].getStringExtra(Constants.DATA_KEY));
        assertEquals("Reloaded", SPUtil.getUserInfo().getNickname());
    }

    @Test
    public void withHeadPhotoTheRandomMatchDialogLikesEveryoneItOffers() {
        Store store = TestSupport.server().store();
        // Three more members are added before sign-in so the random-match dialog has people to
        // offer.
        for (int i = 0; i < 3; i++) {
            store.addUser("offered" + i + "@example.com", "x", "Offered " + i, 2, 1, "24");
        }
        UserInfo me = TestSupport.signedIn("withphoto@example.com", "With photo", 1);
        // baseUrl plus head.png gives this member a head photo URL on the test server, which leads
        // down the random-match branch instead of the photo step.
        store.userByEmail("withphoto@example.com").set("icon_url", TestSupport.server().baseUrl() + "head.png");
        launch();
        Dialog[] shown = new Dialog[1];
        TestSupport.idleUntil(() -> (shown[0] = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.recently_random) != null).findFirst().orElse(null)) != null, 10000);
        Dialog dialog = shown[0];
        assertTrue(dialog.isShowing());
        RecyclerView offered = dialog.findViewById(R.id.recently_random);
        // The offered people are read from the adapter before the click, so each one can still be
        // checked after the dialog closes.
        List<CardEntity> people = ((RandomMemberAdapter) offered.getAdapter()).getDatas();
        assertFalse(people.isEmpty());

        dialog.findViewById(R.id.btRequest).performClick();
        TestSupport.idleUntil(() -> !dialog.isShowing(), 10000);
        // The toast text must match exactly, so any other message after the click fails the test.
        assertEquals("You liked them successfully.", ShadowToast.getTextOfLatestToast());
        for (CardEntity person : people) {
            // For each offered person, store.like with this member's id must return 1 after the
            // single click; the message names the userId that failed.
            assertEquals("liked " + person.userId, 1, store.like(person.userId, me.getId()));
        }
    }
}
