/*
 * Checks the login screen's hidden environment controls. Seven taps on welcome_tips reveal the
 * switcher, the debug switch stores Debug, and the environment dialog offers three choices and
 * stores the one picked. Digit shortcuts in the email field change the environment only while the
 * switcher shows. Each test reaches the login screen through loginScreen as a production user, and
 * backToStandIn afterwards restores the normal debug type and the test server on the ApiManager
 * instance.
 */
package com.ixmevex.hoochat.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.ixmevex.hoochat.GuideActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.http.ApiManager.DebugType;
import com.ixmevex.hoochat.http.ApiManager.EnvType;
import com.ixmevex.hoochat.page.login.LoginFragment;
import com.ixmevex.hoochat.page.login.SignActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The hidden environment switcher, the debug switch, the environment dialog and the email shortcuts of the login screen. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentSwitchTest {

    @After
    public void backToStandIn() {
        ApiManager.getInstance().setDebug(DebugType.Normal);
        TestSupport.pointAtServer();
    }

    /** From the start, as a production user: the guide's sign-in opens the login screen. */
    private static SignActivity loginScreen() {
        // The server is set first and the environment then forced to PRODUCT, so every test starts
        // from production whatever the previous one chose.
        TestSupport.pointAtServer();
        ApiManager.getInstance().setEnvType(EnvType.PRODUCT);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        GuideActivity guide = TestSupport.startNext();
        guide.findViewById(R.id.pa_sign_in).performClick();
        SignActivity sign = TestSupport.startNext();
        TestSupport.idleUntil(() -> true, 0);
        assertTrue(sign.signFragment instanceof LoginFragment);
        return sign;
    }

    /**
     * Reads the environment name saved in the env_type preferences, or null when none was saved.
     */
    private static String envStored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("env_type", Context.MODE_PRIVATE).getString("env_type", null);
    }

    @Test
    public void hiddenTapsRevealSwitcherWhoseDialogStoresTheChosenEnvironment() {
        SignActivity sign = loginScreen();
        View switcher = sign.findViewById(R.id.btn_change);
        assertEquals(View.INVISIBLE, switcher.getVisibility());
        // Six taps only bring a toast asking for one more, and the seventh shows the switcher.
        for (int i = 0; i < 6; i++) {
            sign.findViewById(R.id.welcome_tips).performClick();
        }
        assertEquals(View.INVISIBLE, switcher.getVisibility());
        assertEquals("Having an environment in test mode ,you need to click 1", ShadowToast.getTextOfLatestToast());
        sign.findViewById(R.id.welcome_tips).performClick();
        assertEquals(View.VISIBLE, switcher.getVisibility());

        Switch debug = sign.findViewById(R.id.show_debug);
        debug.performClick();
        assertEquals(DebugType.Debug, ApiManager.getInstance().getDebugType());
        assertEquals("Debug", RuntimeEnvironment.getApplication().getSharedPreferences("env_type", Context.MODE_PRIVATE).getString("debug_type", null));

        sign.findViewById(R.id.btn_change_env).performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, choices.getListView().getAdapter().getCount());
        // Item 1 is picked and the confirm dialog's negative button applies it, so both ApiManager
        // and the stored preference now read TEST.
        choices.getListView().performItemClick(null, 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> true, 0);
        // The app then restarts itself a second later; the paused clock never gets there.
        assertEquals(EnvType.TEST, ApiManager.getInstance().getEnvType());
        assertEquals("TEST", envStored());
    }

    @Test
    public void tapRunRestartsAfterAPauseAndCancelKeepsTheEnvironment() throws InterruptedException {
        SignActivity sign = loginScreen();
        for (int i = 0; i < 6; i++) {
            sign.findViewById(R.id.welcome_tips).performClick();
        }
        // Sleeping 1.1 s of real time breaks the run of taps, so the seventh tap does not count
        // and the switcher stays hidden.
        Thread.sleep(1100);
        sign.findViewById(R.id.welcome_tips).performClick();
        assertEquals(View.INVISIBLE, sign.findViewById(R.id.btn_change).getVisibility());

        sign.findViewById(R.id.btn_change_env).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idleUntil(() -> true, 0);
        // Picking item 2 and then the neutral button closes the dialog without a change, so
        // production stays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(EnvType.PRODUCT, ApiManager.getInstance().getEnvType());
    }

    @Test
    public void emailShortcutsPickTheEnvironmentOnlyWhileTheSwitcherShowsEvenWhenTheAddressIsRejected() {
        SignActivity sign = loginScreen();
        CommonInput email = sign.findViewById(R.id.email);
        // A production user's address holding the digits keeps production.
        email.setText("x777777");
        // Before the switcher shows, the shortcut digits leave the environment as it was.
        sign.findViewById(R.id.btRequest).performClick();
        assertEquals(EnvType.PRODUCT, ApiManager.getInstance().getEnvType());
        for (int i = 0; i < 7; i++) {
            sign.findViewById(R.id.welcome_tips).performClick();
        }
        // With the switcher shown, 777777 selects TEST, 888888 selects DEV and 666666888888
        // selects PRODUCT, each both in ApiManager and in the stored preference.
        String[][] cases = {{"x777777", "TEST"}, {"x888888", "DEV"}, {"x666666888888", "PRODUCT"}};
        for (String[] c : cases) {
            email.setText(c[0]);
            sign.findViewById(R.id.btRequest).performClick();
            assertEquals(c[1], ApiManager.getInstance().getEnvType().name());
            assertEquals(c[1], envStored());
        }
    }
}
