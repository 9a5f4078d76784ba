/*
 * Robolectric tests for the Mine tab. `openMine` starts the app from WelcomeActivity, waits for
 * the main screen's profile reload, selects the fifth bottom tab and clears the queue of started
 * activities. After that, `clickAndNext` sees only what each click starts. The tests check the
 * profile text, where each row leads, the redraw on the profile-changed broadcast, and the paid
 * member's notice.
 */
package com.ixmevex.hoochat.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.common.VipActivity;
import com.ixmevex.hoochat.page.mine.EditProfileActivity;
import com.ixmevex.hoochat.page.mine.UploadProfilePhotosActivity;
import com.ixmevex.hoochat.page.setting.SettingActivity;
import com.ixmevex.hoochat.utils.SPUtil;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Mine tab shows the profile, opens its pages and redraws on the profile-changed broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    static MainActivity mineTab(String email, String nickname) {
        // Signs in first, because openMine starts from WelcomeActivity with an existing session.
        TestSupport.signedIn(email, nickname, 2);
        return openMine();
    }

    static MainActivity openMine() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // WelcomeActivity starts MainActivity, which is built from the next started intent.
        MainActivity main = TestSupport.startNext();
        // The profile reload of the main screen opens the photo step (no head photo yet).
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        ((TabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(4).select();
        TestSupport.idleUntil(() -> false, 300);
        // Drops the photo step and anything else queued so later lookups see only newly started
        // screens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /**
     * Clicks the view, idles 100 ms and returns the next started intent, or null when the click
     * started nothing.
     */
    static Intent clickAndNext(MainActivity main, int id) {
        main.findViewById(id).performClick();
        TestSupport.idleUntil(() -> false, 100);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void mineTabShowsProfileOpensItsPagesAndRedraws() {
        MainActivity main = mineTab("mine-tab@example.com", "Mina");
        assertTrue(TestSupport.visibleTexts(main).contains("Mina"));
        assertTrue(TestSupport.visibleTexts(main).contains("Standard Member"));
        // The environment label shows for TEST and DEV only; runs here use CUSTOM.
        assertFalse(TestSupport.visibleTexts(main).contains("Test Environment"));

        Intent vip = clickAndNext(main, R.id.mine_standard);
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        // For an unpaid member the store opens with GROUPKD_KEY -1, while the boost row passes
        // MODE_POPULARIZE.
        assertEquals(-1, vip.getIntExtra(Constants.GROUPKD_KEY, 0));
        Intent boost = clickAndNext(main, R.id.mine_popular);
        assertEquals(VipActivity.MODE_POPULARIZE, boost.getIntExtra(Constants.GROUPKD_KEY, 0));
        Intent verify = clickAndNext(main, R.id.verify_item);
        assertEquals(CommonActivity.class.getName(), verify.getComponent().getClassName());
        // Verification opens CommonActivity with DATA_KEY 2.
        assertEquals(2, verify.getIntExtra(Constants.DATA_KEY, 0));
        assertEquals(SettingActivity.class.getName(), clickAndNext(main, R.id.setting_btn).getComponent().getClassName());
        assertEquals(UploadProfilePhotosActivity.class.getName(),
                clickAndNext(main, R.id.mine_upload_photo).getComponent().getClassName());
        assertEquals(EditProfileActivity.class.getName(), clickAndNext(main, R.id.edit_btn).getComponent().getClassName());

        // Only the local copy in SPUtil is renamed, so the new name on screen shows that the tab
        // redraws from it when the broadcast arrives.
        UserInfo user = SPUtil.getUserInfo();
        user.setNickname("Mina Renamed");
        SPUtil.saveUserInfo(user);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.ixmevex.hoo.Profile.profileChanged"));
        TestSupport.idleUntil(() -> false, 100);
        assertTrue(TestSupport.visibleTexts(main).contains("Mina Renamed"));
    }

    @Test
    public void aPaidMemberGetsThePremiumNoticeInsteadOfTheStore() {
        TestSupport.signedIn("mine-paid@example.com", "Pia", 2);
        // Only a test marks a member paid; the main screen's profile reload brings the flag.
        TestSupport.server().store().userByEmail("mine-paid@example.com").set("ispay", 1);
        MainActivity main = openMine();
        // A paid member starts no screen from the store row; a dialog with the notice appears
        // instead.
        assertEquals(null, clickAndNext(main, R.id.mine_standard));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You're already our premium member, please enjoy.", message.getText().toString());
    }
}
