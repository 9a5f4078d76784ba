package com.ixmevex.hoochat;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test suite): starts the stand-in server, boots the app from its
 * launcher under Robolectric and prints which screen opened and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        System.out.println("stand-in server: " + TestSupport.server().baseUrl() + " relay " + TestSupport.server().relayAddress());
        TestSupport.pointAtServer();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Activity screen = TestSupport.startNext();
        TestSupport.idleUntil(() -> false, 1000);
        System.out.println("screen: " + screen.getClass().getName());
        System.out.println("texts: " + TestSupport.visibleTexts(screen));
    }
}
