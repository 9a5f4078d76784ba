/*
 * Launches WelcomeActivity under Robolectric against the test server, then builds whatever
 * activity it requested through TestSupport.startNext and checks which screen opened. The device
 * id is read back from the device_info preferences after two launches. The account case saves a
 * session through TestSupport.signedIn before launching.
 */
package com.ixmevex.hoochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.material.tabs.TabLayout;
import com.voip.api.LoginApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher stores a device id once, and opens the guide or, with a stored account, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallOpensGuideAndKeepsOneDeviceId() {
        // pointAtServer also drops activity requests left over from earlier tests, so startNext
        // only sees the request made by this launch.
        TestSupport.pointAtServer();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Activity screen = TestSupport.startNext();
        assertTrue(screen instanceof GuideActivity);
        SharedPreferences device = RuntimeEnvironment.getApplication().getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String id = device.getString("deviceId", null);
        assertNotNull(id);
        // A second launch must reuse the stored id rather than write a new one.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(id, device.getString("deviceId", null));
    }

    @Test
    public void storedAccountLogsInToChatAndOpensMainWithFiveTabs() {
        // signedIn registers through the API and saves the token and user the way a login does, so
        // the launcher finds an account.
        String userId = TestSupport.signedIn("launch@example.com", "Launch", 1).getId();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The chat login has already happened by the end of setup, before the next screen is
        // started.
        assertEquals(userId, LoginApi.currentAccount.getId());
        Activity screen = TestSupport.startNext();
        assertTrue(screen instanceof MainActivity);
        TabLayout tabs = screen.findViewById(R.id.bottom_tabs);
        assertEquals(5, tabs.getTabCount());
    }
}
