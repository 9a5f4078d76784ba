/*
 * Exercises email login on SignActivity through its visible inputs under Robolectric, with members
 * registered on the test server. loginScreen registers a member, drops the stored session so the
 * launch lands on the guide, and opens the login screen from the guide's sign-in button. logIn
 * fills both fields and presses the request button. Each test then waits for the activity to
 * finish, or for the button's error state, and checks what followed: the screen that was started,
 * the chat account, the stored welcome tip, the toast text and the stored token.
 */
package com.ixmevex.hoochat.account;

import static com.ixmevex.hoochat.account.SignUpTest.click;
import static com.ixmevex.hoochat.account.SignUpTest.edit;
import static com.ixmevex.hoochat.account.SignUpTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;

import com.dd.CircularProgressButton;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.model.chat.ChatStoreHelper;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.ixmevex.hoochat.utils.SPUtil;
import com.voip.api.LoginApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in from the guide's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** A member with password "secret1", then the login screen reached from the app's start. */
    static SignActivity loginScreen(String email) {
        // The member is registered with gender 2 and password secret1. signedIn also saves a
        // session, which the next line removes so the launcher shows the guide and not the main
        // screen.
        TestSupport.signedIn(email, "Member", 2);
        SPUtil.clearAccount();
        click(SignUpTest.guide(), R.id.pa_sign_in);
        return TestSupport.startNext();
    }

    static void logIn(SignActivity activity, String email, String password) {
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        click(activity, R.id.btRequest);
    }

    @Test
    public void loginLogsInToChatStoresTheWelcomeTipAndOpensMain() {
        SignActivity activity = loginScreen("login-ok@example.com");
        logIn(activity, "login-ok@example.com", "secret1");
        TestSupport.idleUntil(activity::isFinishing, 10000);
        // The server's own record gives the id that both the chat login and the welcome tip's uuid
        // must match.
        String userId = TestSupport.server().store().userByEmail("login-ok@example.com").id;
        assertEquals(userId, LoginApi.currentAccount.getId());
        // The tip is looked up by the uuid that insertWelcomeTips gives it, "welcome-" followed by
        // the user id.
        assertNotNull(ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1, "welcome-" + userId));
        assertTrue(TestSupport.startNext() instanceof MainActivity);
    }

    @Test
    public void hiddenAccountOpensTheHiddenAccountPage() {
        SignActivity activity = loginScreen("login-hidden@example.com");
        // The hidden flag is set after registration but before login, so the login answer carries
        // it.
        TestSupport.server().store().userByEmail("login-hidden@example.com").set("hiddenstate", 1);
        logIn(activity, "login-hidden@example.com", "secret1");
        TestSupport.idleUntil(activity::isFinishing, 10000);
        Activity next = TestSupport.startNext();
        assertTrue(next instanceof CommonActivity);
        // CommonActivity is told which page to show through the DATA_KEY extra, and this case
        // expects 15.
        assertEquals(15, next.getIntent().getIntExtra(Constants.DATA_KEY, 0));
    }

    @Test
    public void invalidEmailEmptyPasswordAndWrongPairAreRefused() {
        SignActivity activity = loginScreen("login-wrong@example.com");
        type(activity, R.id.email, "login-wrong@example.com");
        // An empty password keeps the button disabled, so it cannot be pressed at all.
        type(activity, R.id.password, "");
        assertFalse(activity.findViewById(R.id.btRequest).isEnabled());

        // An address with no @ or domain fails the local email check: the field shows an error and
        // no toast is raised.
        logIn(activity, "login-wrong", "secret1");
        assertNotNull(edit(activity, R.id.email).getError());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A well-formed address with the wrong password does reach the server, and its refusal
        // arrives asynchronously.
        logIn(activity, "login-wrong@example.com", "secret2");
        CircularProgressButton button = activity.findViewById(R.id.btRequest);
        TestSupport.idleUntil(() -> button.getProgress() == CircularProgressButton.ERROR_STATE_PROGRESS, 10000);
        assertEquals(CircularProgressButton.ERROR_STATE_PROGRESS, button.getProgress());
        assertEquals("The email and password doesn't match. Please correct and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A refused login must leave no token behind, because loginScreen's clearAccount removed
        // the one that signedIn saved.
        assertTrue(TextUtils.isEmpty(SPUtil.getToken()));
    }
}
