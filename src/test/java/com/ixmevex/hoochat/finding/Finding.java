/*
 * Helpers shared by the finding tests. openMain launches from WelcomeActivity and returns the
 * MainActivity that follows. awaitStart waits for and removes a started-activity intent of a given
 * class, so calls must come in the order the app starts screens. page finds a fragment of
 * MainActivity, woman adds a member to the server store, and discoverIds asks the store directly
 * for a member's discover list. swipe sends a synthetic drag to the card stack.
 */
package com.ixmevex.hoochat.finding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.login.SignActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** Opens the app from its launcher for a member and drives the finding screens. */
final class Finding {

    /** Launches WelcomeActivity for a signed-in member and waits until the profile has reloaded. */
    static MainActivity openMain() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // startNext builds the MainActivity the launcher started.
        MainActivity main = TestSupport.startNext();
        // Takes the SignActivity intent that follows out of the queue, so the next awaitStart sees
        // the start after it.
        awaitStart(SignActivity.class);
        return main;
    }

    static Intent awaitStart(Class<?> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Only peeks, so the intent stays queued. If a different class heads the queue the wait
        // times out, and the asserts below fail.
        TestSupport.idleUntil(() -> app.peekNextStartedActivity() != null
                && cls.getName().equals(app.peekNextStartedActivity().getComponent().getClassName()), 10000);
        // Removes the intent from the queue, so calling awaitStart again waits for the next start.
        Intent next = app.getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity main, Class<T> cls) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        // Fails with the fragment class's simple name when MainActivity holds no fragment of that
        // class.
        throw new AssertionError(cls.getSimpleName());
    }

    static String woman(String email, String nickname) {
        // Returns the id the store gives the new member, the id that discover cards carry as
        // userId.
        return TestSupport.server().store().addUser(email, "x", nickname, 2, 1, "24").id;
    }

    /** The ids the server's discover action answers for this member, in its order. */
    static List<String> discoverIds(UserInfo me) {
        JsonObject params = new JsonObject();
        params.addProperty("id", me.getId());
        // photo is passed as the string "false", not a boolean.
        params.addProperty("photo", "false");
        // Calls the store's action directly with the member's access token, without going through
        // the app.
        JsonElement answer = TestSupport.server().store().call("getUserId/hoo", params, me.accessToken);
        List<String> ids = new ArrayList<>();
        for (JsonElement card : answer.getAsJsonObject().getAsJsonArray("list")) {
            ids.add(card.getAsJsonObject().get("userId").getAsString());
        }
        return ids;
    }

    /** Drags the top card by about 60% of the stack's width, dir 1 to the right, -1 to the left. */
    static void swipe(View stack, int dir) {
        long t = SystemClock.uptimeMillis();
        // Step is 15% of the width, so four moves reach 60%. With a width of 480, x starts at 240
        // and steps by 72, ending at 528 to the right or at -48 to the left.
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f, step = dir * stack.getWidth() * 0.15f;
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 4 * step, y, 0));
        // A 50 ms pause lets the stack act on the release before the caller continues.
        TestSupport.idleUntil(() -> false, 50);
    }
}
