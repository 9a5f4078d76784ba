/*
 * Walks the verify settings page opened from the Mine tab's verify row: email verification with a
 * mailed code, and sending a verification photo. verifySettings taps that row and returns the
 * started page after a short idle; each test then opens a sub-page with TestSupport.startNext.
 * Every result is checked twice, in the cached user info in SPUtil and in the member's record in
 * the server's store. The email test reads codes with store.lastCode, so the send-code tap and its
 * toast must come before a code is typed.
 */
package com.ixmevex.hoochat.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.Store;

/** The verify settings page, the email code and the verification photo. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    static CommonActivity verifySettings(MainActivity main) {
        main.findViewById(R.id.verify_item).performClick();
        CommonActivity page = TestSupport.startNext();
        // The condition is never true, so this only waits out the 100 limit while the settings
        // page loads its status rows.
        TestSupport.idleUntil(() -> false, 100);
        return page;
    }

    @Test
    public void emailIsVerifiedWithTheMailedCodeAndAWrongCodeIsRefused() {
        String address = "mine-verify-email@example.com";
        MainActivity main = MineTabTest.mineTab(address, "Veri");
        CommonActivity settings = verifySettings(main);
        // A new account starts unverified, and the settings list shows that status as text.
        assertTrue(TestSupport.visibleTexts(settings).contains("Not Verified"));
        settings.findViewById(R.id.verify_item_email).performClick();
        CommonActivity page = TestSupport.startNext();
        CommonInput email = page.findViewById(R.id.email);
        CommonInput code = page.findViewById(R.id.code);
        email.setText(address);
        // After this tap the test treats any toast as the send request's answer; only then does
        // store.lastCode hold a code for this address.
        code.getTipsBtn(0).performClick();
        Store store = TestSupport.server().store();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);

        // Prefixing "x" keeps the field non-empty, so the button stays enabled, while the code no
        // longer matches the mailed one and the server refuses it.
        code.setText("x" + store.lastCode(address));
        assertTrue(page.findViewById(R.id.btRequest).isEnabled());
        page.findViewById(R.id.btRequest).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("The code is invalid"), 10000);
        assertEquals("The code is invalid, pls resend", ShadowToast.getTextOfLatestToast());
        // A refused code puts the button into its error progress state and leaves the page open
        // for another try.
        assertEquals(CircularProgressButton.ERROR_STATE_PROGRESS, ((CircularProgressButton) page.findViewById(R.id.btRequest)).getProgress());
        assertFalse(page.isFinishing());

        // The exact mailed code is sent this time.
        code.setText(store.lastCode(address));
        page.findViewById(R.id.btRequest).performClick();
        // The success dialog shows on the page, which closes once it is dismissed.
        TestSupport.idleUntil(() -> SPUtil.getUserInfo().iscertifyemail == 1, 10000);
        assertEquals(1, SPUtil.getUserInfo().iscertifyemail);
        // The success dialog is the latest one shown; its own dismiss button also uses the id
        // btRequest inside the dialog's layout.
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Verified Success", ((TextView) done.findViewById(R.id.tips)).getText().toString());
        assertTrue(done.isShowing());
        // The page stays open while the dialog is showing; only the dismiss tap below finishes it.
        assertFalse(page.isFinishing());
        done.findViewById(R.id.btRequest).performClick();
        TestSupport.idleUntil(page::isFinishing, 10000);
        assertTrue(page.isFinishing());
        // The store keeps the flag as the string "1", while the cached user info holds the int 1.
        assertEquals("1", store.userByEmail(address).get("iscertifyemail"));
        // A fresh settings page reads the new status and shows "Verified".
        assertTrue(TestSupport.visibleTexts(verifySettings(main)).contains("Verified"));
    }

    @Test
    public void photoIsSentForCertificationAndThenPendingRowIgnoresTaps() throws Exception {
        String address = "mine-verify-photo@example.com";
        MainActivity main = MineTabTest.mineTab(address, "Foto");
        CommonActivity settings = verifySettings(main);
        settings.findViewById(R.id.verify_item_photo).performClick();
        CommonActivity page = TestSupport.startNext();
        // The submit button stays disabled until a picture has been chosen.
        assertFalse(page.findViewById(R.id.btRequest).isEnabled());
        // The same picture helper as the upload tests answers the gallery opened from this view.
        UploadPhotosTest.pick(page.findViewById(R.id.upload_photo_img));
        assertTrue(page.findViewById(R.id.btRequest).isEnabled());
        page.findViewById(R.id.btRequest).performClick();
        TestSupport.idleUntil(page::isFinishing, 10000);
        // A successful submit closes the page and sets iscertify to 1, both in the cached user
        // and, as a string, in the store.
        assertEquals(1, SPUtil.getUserInfo().iscertify);
        assertEquals("1", TestSupport.server().store().userByEmail(address).get("iscertify"));

        settings = verifySettings(main);
        assertTrue(TestSupport.visibleTexts(settings).contains("Pending approval"));
        // Clearing the queue first means the null check below sees only activities started by the
        // row tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        settings.findViewById(R.id.verify_item_photo).performClick();
        // With the photo pending, the row's tap starts no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
