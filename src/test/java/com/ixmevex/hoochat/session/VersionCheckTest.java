/*
 * Checks the upgrade dialog that follows MainActivity's version request. No dialog should appear
 * when the server reports 1.0. Version 2.0 should give a cancelable dialog showing the server's
 * version name and notes. A second setVersion argument of 1 should hide the cancel button and make
 * Back leave the dialog open. launchAndAwaitVersionCheck waits for an ApiManager log line
 * containing "State" and then returns the shown dialog that holds version_name, or null. The
 * @After resets the server to 1.0, with no force flag, for later tests.
 */
package com.ixmevex.hoochat.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** MainActivity's version check opens the upgrade dialog when the server's version differs from the app's (1.0). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @After
    public void serverBackToTheAppsVersion() {
        TestSupport.server().store().setVersion("1.0", 0, "Bug fixes and improvements.");
    }

    private static Dialog launchAndAwaitVersionCheck(String email) {
        TestSupport.signedIn(email, "Version", 1);
        // Clearing the log first stops a "State" line from an earlier launch in the same test from
        // ending this wait early.
        ShadowLog.clear();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestSupport.startNext();
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("ApiManager").stream().anyMatch(l -> l.msg.contains("\"State\"")), 10000);
        // Looks for the dialog by its version_name view; null means no upgrade dialog was shown,
        // which the same-version case asserts.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.version_name) != null).findFirst().orElse(null);
    }

    @Test
    public void aDifferentServerVersionOpensTheUpgradeDialog() {
        // Set before launch, so the first version request already sees 2.0.
        TestSupport.server().store().setVersion("2.0", 0, "New chat stickers");
        Dialog dialog = launchAndAwaitVersionCheck("upgrade@example.com");
        assertTrue(dialog.isShowing());
        assertEquals("2.0", ((TextView) dialog.findViewById(R.id.version_name)).getText().toString());
        assertEquals("New chat stickers", ((TextView) dialog.findViewById(R.id.version_content)).getText().toString());
        // Cancelable means Back and outside touches may close it, unlike the forced case below.
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSameVersionOpensNoneAndAForcedUpgradeHidesCancel() {
        assertNull(launchAndAwaitVersionCheck("sameversion@example.com"));

        // The second argument set to 1 is the case the cancel-button and Back checks below expect
        // to be forced.
        TestSupport.server().store().setVersion("2.1", 1, "Required update");
        Dialog forced = launchAndAwaitVersionCheck("forced@example.com");
        assertTrue(forced.isShowing());
        assertEquals(View.GONE, forced.findViewById(R.id.cancel_btn).getVisibility());
        // Back does not close a forced upgrade.
        forced.onBackPressed();
        assertTrue(forced.isShowing());
    }
}
