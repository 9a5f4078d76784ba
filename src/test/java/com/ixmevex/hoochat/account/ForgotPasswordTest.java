/*
 * Drives the forgot-password flow through the real screens under Robolectric. A member is
 * registered, the login screen's password tips button opens ChangePasswordActivity, the code
 * button makes the server issue a code, and the test reads that code back from the server's store.
 * The verify and reset helpers type into the CommonInput fields and press btRequest: first to
 * check the code, then to submit the new password twice. Requests finish asynchronously, so the
 * tests wait either for signFragment to switch to ChangePwdResetFragment or for a toast.
 */
package com.ixmevex.hoochat.account;

import static com.ixmevex.hoochat.account.SignUpTest.click;
import static com.ixmevex.hoochat.account.SignUpTest.edit;
import static com.ixmevex.hoochat.account.SignUpTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.page.login.ChangePasswordActivity;
import com.ixmevex.hoochat.page.login.ChangePwdResetFragment;
import com.ixmevex.hoochat.page.login.SignActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, from the login screen's tips button to a login with the new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /** The forgot-password screen from the login screen, with the code sent to the member's address. */
    static ChangePasswordActivity codeSent(String email) {
        // loginScreen leaves a registered member whose password is secret1, with no stored
        // session.
        SignActivity login = LoginTest.loginScreen(email);
        ((CommonInput) login.findViewById(R.id.password)).getTipsBtn(0).performClick();
        ChangePasswordActivity activity = TestSupport.startNext();
        type(activity, R.id.email, email);
        ((CommonInput) activity.findViewById(R.id.code)).getTipsBtn(0).performClick();
        // Waits until the server has recorded a code for this address, so that callers can rely on
        // lastCode being non-null.
        TestSupport.idleUntil(() -> TestSupport.server().store().lastCode(email) != null, 10000);
        return activity;
    }

    static void verify(ChangePasswordActivity activity, String code) {
        type(activity, R.id.code, code);
        // click also runs the main looper once, so the press has been handled by the time the
        // helper returns.
        click(activity, R.id.btRequest);
    }

    static void reset(ChangePasswordActivity activity, String password, String again) {
        type(activity, R.id.password, password);
        type(activity, R.id.password_again, again);
        click(activity, R.id.btRequest);
    }

    @Test
    public void codeVerifiedNewPasswordSetLogsOutAndTheNewPasswordLogsIn() {
        String email = "forgot@example.com";
        ChangePasswordActivity activity = codeSent(email);
        // The correct code moves the screen on to the reset step, which the next line waits for.
        verify(activity, TestSupport.server().store().lastCode(email));
        TestSupport.idleUntil(() -> activity.signFragment instanceof ChangePwdResetFragment, 10000);
        reset(activity, "newsecret", "newsecret");
        // The success toast arrives asynchronously after the reset call, and the app then asks for
        // the login screen, which startNext picks up.
        TestSupport.idleUntil(() -> "set password successfully".equals(ShadowToast.getTextOfLatestToast()), 10000);
        SignActivity login = TestSupport.startNext();
        LoginTest.logIn(login, email, "newsecret");
        // The login screen finishing is the sign that the new password was accepted, after which
        // the app asks for MainActivity.
        TestSupport.idleUntil(login::isFinishing, 10000);
        assertTrue(TestSupport.startNext() instanceof MainActivity);
    }

    @Test
    public void wrongCodeAndMismatchedPasswordsAreRefused() {
        String email = "forgot-refused@example.com";
        ChangePasswordActivity activity = codeSent(email);
        // The x prefix makes the code wrong while the address stays the same.
        verify(activity, "x" + TestSupport.server().store().lastCode(email));
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("invalid"), 10000);
        assertEquals("The code is invalid,pls resend", ShadowToast.getTextOfLatestToast());
        // After the refusal the button shows its error state, and the screen stays on the code
        // step, so the right code can still be sent.
        assertEquals(CircularProgressButton.ERROR_STATE_PROGRESS, ((CircularProgressButton) activity.findViewById(R.id.btRequest)).getProgress());

        // Sending the real code now must still work after the earlier wrong attempt.
        verify(activity, TestSupport.server().store().lastCode(email));
        TestSupport.idleUntil(() -> activity.signFragment instanceof ChangePwdResetFragment, 10000);
        // The passwords differ only in the case of the last letter, which must already count as a
        // mismatch.
        reset(activity, "newsecret", "newsecreT");
        assertNotNull(edit(activity, R.id.password_again).getError());
        // A mismatch keeps the screen on the reset step.
        assertTrue(activity.signFragment instanceof ChangePwdResetFragment);
    }

    @Test
    public void backLeavesTheScreenStartedWithoutAStep() {
        // The activity is built directly with a plain intent, so no step has been chosen, and back
        // must close it.
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
