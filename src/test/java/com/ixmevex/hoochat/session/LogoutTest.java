/*
 * Drives logout through four triggers and identifies each by the reason code in the App log line
 * "logout, reason=N". The triggers are a second login with the same chat token (3), a banned
 * member (9), a rejected chat token (5), and both disagreeing with the rules and an expired API
 * token (0). Each case signs in through TestSupport and usually starts WelcomeActivity.
 * assertLoggedOut then waits for an activity start carrying FLAG_ACTIVITY_CLEAR_TASK and checks
 * that the log line, the cleared account and the LoginFragment all appear. Clearing ShadowLog
 * afterwards lets two cases share one test without the first case's log line satisfying the
 * second.
 */
package com.ixmevex.hoochat.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.common.DialogManager;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.model.chat.XmppConnection;
import com.ixmevex.hoochat.page.login.LoginFragment;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** App.logout clears the session and opens the login screen, for each reason the app passes. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /** Waits for the logout with this reason, then checks the session is gone and the login screen opens. */
    private static void assertLoggedOut(int reason) {
        // A one-slot array lets the lambda keep the matching intent for the checks after the wait.
        Intent[] login = new Intent[1];
        TestSupport.idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity removes each intent it returns, so earlier starts without
            // CLEAR_TASK are drained and skipped instead of blocking the wait.
            if (next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                login[0] = next;
            }
            return login[0] != null;
        }, 10000);
        // The text must match exactly: reason 3 needs "logout, reason=3", so a logout for any
        // other reason fails here.
        assertTrue("reason " + reason, ShadowLog.getLogsForTag("App").stream().anyMatch(l -> l.msg.equals("logout, reason=" + reason)));
        assertFalse(SPUtil.hasAccount());
        assertNotNull(login[0]);
        // Building SignActivity from the captured intent shows which fragment that intent asks
        // for.
        SignActivity screen = Robolectric.buildActivity(SignActivity.class, login[0]).setup().get();
        assertTrue(screen.signFragment instanceof LoginFragment);
        ShadowLog.clear();
    }

    private static void launch() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
    }

    @Test
    public void aSecondLoginOfTheSameUserLogsThisDeviceOut() throws Exception {
        UserInfo user = TestSupport.signedIn("kicked@example.com", "Kicked", 1);
        launch();
        TestSupport.idleUntil(() -> XmppConnection.getInstance().isAuthenticated(), 10000);
        assertTrue(XmppConnection.getInstance().isAuthenticated());
        // Opens a raw socket to the relay's port (the part after the colon in relayAddress) and
        // authenticates with this member's own imToken, as a second device would.
        try (Socket other = new Socket("127.0.0.1", Integer.parseInt(TestSupport.server().relayAddress().split(":")[1]))) {
            OutputStreamWriter out = new OutputStreamWriter(other.getOutputStream(), StandardCharsets.UTF_8);
            out.write("{\"type\":\"auth\",\"token\":\"" + user.imToken + "\"}\n");
            out.flush();
            // Awaited inside the try so the second connection is still open while the logout
            // arrives.
            assertLoggedOut(3);
        }
    }

    @Test
    public void chatRefusingABlockedUserOrARejectedTokenLogsOut() {
        TestSupport.signedIn("blocked@example.com", "Blocked", 2);
        // The ban is set after sign-in but before launch, so only what runs from the launch onward
        // can meet it.
        TestSupport.server().store().userByEmail("blocked@example.com").banned = true;
        launch();
        assertLoggedOut(9);

        UserInfo user = TestSupport.signedIn("badtoken@example.com", "Bad token", 2);
        user.imToken = "not-a-token";
        // Saved back so the launch that follows works with the altered token, not the one signedIn
        // stored.
        SPUtil.saveUserInfo(user);
        launch();
        assertLoggedOut(5);
    }

    @Test
    public void disagreeingWithTheRulesOrAnExpiredSessionLogsOut() {
        TestSupport.signedIn("disagree@example.com", "Disagree", 1);
        // The rules dialog is shown over a freshly set-up SignActivity; this case needs no
        // WelcomeActivity launch.
        Dialog rules = DialogManager.showRuleDialog(Robolectric.buildActivity(SignActivity.class).setup().get());
        rules.findViewById(R.id.disagree).performClick();
        assertFalse(rules.isShowing());
        assertLoggedOut(0);

        TestSupport.signedIn("expired@example.com", "Expired", 1);
        // Overwrites the token saved by signedIn; the reason 0 logout is awaited only after
        // MainActivity has been started below.
        SPUtil.saveToken("expired-token");
        launch();
        TestSupport.startNext();
        assertLoggedOut(0);
    }
}
