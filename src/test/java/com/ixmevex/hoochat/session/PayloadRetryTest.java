/*
 * Checks that a purchase payload saved through SPUtil is sent to the /GooglePlay endpoint once
 * MainActivity starts. After the server answers that it could not be verified, the payload stays
 * stored, and it is sent a second time within the following 40000 wait. Sends are counted from
 * ApiManager log lines. The @After clears the payload so no retries carry into the next test.
 */
package com.ixmevex.hoochat.session;

import static org.junit.Assert.assertEquals;

import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A stored purchase payload is resent every 30 s while the server refuses it (the stand-in never accepts). */
@RunWith(RobolectricTestRunner.class)
public class PayloadRetryTest {

    private static long sends() {
        // Counts only request log lines that name /GooglePlay, so other API calls made at startup
        // do not raise the count.
        return ShadowLog.getLogsForTag("ApiManager").stream().filter(l -> l.msg.startsWith("Sending request") && l.msg.contains("/GooglePlay")).count();
    }

    @After
    public void endTheRetries() {
        SPUtil.clearPayload();
    }

    @Test
    public void aRefusedPayloadStaysStoredAndIsResent() {
        String payload = "{\"orderId\":\"GPA.0001\",\"purchaseToken\":\"token-1\"}";
        TestSupport.signedIn("payload@example.com", "Payload", 1);
        SPUtil.savePayload(payload);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestSupport.startNext();
        // Waiting for both the first send and the refusal line ensures the payload is checked
        // after the server has answered, not before.
        TestSupport.idleUntil(() -> sends() == 1 && ShadowLog.getLogsForTag("ApiManager").stream()
                .anyMatch(l -> l.msg.contains("could not be verified")), 10000);
        assertEquals(payload, SPUtil.getPayload());
        // The longer limit covers the 30 s gap between sends; waiting for exactly 2 also shows
        // there was no immediate extra resend.
        TestSupport.idleUntil(() -> sends() == 2, 40000);
        assertEquals(2, sends());
        assertEquals(payload, SPUtil.getPayload());
    }
}
