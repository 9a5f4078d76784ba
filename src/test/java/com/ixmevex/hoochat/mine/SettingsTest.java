/*
 * Robolectric tests for SettingActivity rows and the hidden-account page, using the test server's
 * store for state checks. `settings` signs a new account in and opens settings from the Mine tab,
 * and `click` presses a row, optionally confirms its dialog and returns what it started. `start`
 * builds any started screen from its intent, and EditProfileTest uses it too. `find` locates the
 * feedback dialog's text box.
 */
package com.ixmevex.hoochat.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixmevex.hoochat.H5Activity;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.ixmevex.hoochat.page.setting.SettingActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.Store;

/** The settings and the hidden-account page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each call signs in the given email, so one test can run two separate accounts.
     */
    static SettingActivity settings(String email) {
        MainActivity main = MineTabTest.mineTab(email, "Sett");
        main.findViewById(R.id.setting_btn).performClick();
        return TestSupport.startNext();
    }

    /**
     * Presses the row, and if confirm is true presses the positive button of the latest
     * AlertDialog; idles 100 ms and returns the next started intent or null.
     */
    static Intent click(SettingActivity page, int row, boolean confirm) {
        page.findViewById(row).performClick();
        if (confirm) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        TestSupport.idleUntil(() -> false, 100);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Loads the class named by the intent's component and builds it through setup with that
     * intent; the caller's T must match the class, or the assignment fails with a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * Returns the first EditText found depth-first, or null if the tree has none.
     */
    static View find(View view) {
        if (view instanceof EditText) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void rowsOpenPasswordTermsPrivacyRateAndSendFeedback() throws Exception {
        SettingActivity page = settings("mine-settings@example.com");
        Intent password = click(page, R.id.pa_change_password, false);
        // The password row opens a page chosen by the string "changePassword" in DATA_KEY.
        assertEquals("changePassword", password.getStringExtra(Constants.DATA_KEY));
        assertTrue(TestSupport.visibleTexts(start(password)).contains("CHANGE PASSWORD"));
        Intent terms = click(page, R.id.pa_terms, false);
        assertEquals(Constants.TERMS_URL, terms.getStringExtra("url"));
        // The terms URL opens in H5Activity, whose title is the terms label.
        assertTrue(TestSupport.visibleTexts((H5Activity) start(terms)).contains(page.getString(R.string.pa_terms)));
        assertEquals(Constants.PRIVACY_URL, click(page, R.id.pa_privacy, false).getStringExtra("url"));

        // Robolectric's package manager resolves nothing by default, so a store activity is
        // registered for the market intent before the rate row is clicked.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + page.getPackageName()))
                .setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals(market.getData(), click(page, R.id.pa_rate, false).getData());

        // Feedback is typed into the dialog's only EditText; the thanks toast appears after the
        // server replies.
        page.findViewById(R.id.pa_feedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView())).setText("Nice app");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(page.getString(R.string.pa_feedback_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hiddenAccountPageShowsTheAccountAgainAndOpensMain() throws Exception {
        SettingActivity page = settings("mine-hidden@example.com");
        Store.User user = TestSupport.server().store().userByEmail("mine-hidden@example.com");
        page.findViewById(R.id.pa_hide_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Intent hidden = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("1", user.get("hiddenstate"));
        assertEquals(15, hidden.getIntExtra(Constants.DATA_KEY, 0));
        CommonActivity hiddenPage = start(hidden);
        // Showing the account again sets hiddenstate back to "0", finishes the page and starts
        // MainActivity.
        hiddenPage.findViewById(R.id.pa_hidden_show).performClick();
        TestSupport.idleUntil(hiddenPage::isFinishing, 10000);
        assertEquals("0", user.get("hiddenstate"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutAndDeleteAccountEndTheSession() {
        SettingActivity page = settings("mine-logout@example.com");
        // Cancelling logout keeps the token; confirming clears it and opens SignActivity, while
        // the account stays in the store.
        page.findViewById(R.id.pa_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(SPUtil.getToken().isEmpty());
        Intent signIn = click(page, R.id.pa_logout, true);
        assertEquals(SignActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(SPUtil.getToken().isEmpty());
        assertNotNull(TestSupport.server().store().userByEmail("mine-logout@example.com"));

        // A second account is signed in because the first has logged out.
        page = settings("mine-delete@example.com");
        page.findViewById(R.id.pa_delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        // Deleting removes the user from the store before SignActivity starts.
        assertNull(TestSupport.server().store().userByEmail("mine-delete@example.com"));
        assertEquals(SignActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
