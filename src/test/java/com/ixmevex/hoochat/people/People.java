package com.ixmevex.hoochat.people;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.page.login.SignActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.Store;

/** Seeding and taps shared by the people tests. */
final class People {

    static Store store() {
        return TestSupport.server().store();
    }

    /** Another member (password "x"), with a head photo the stand-in serves. */
    static Store.User member(String email, String name, int gender, String age) {
        Store.User u = store().addUser(email, "x", name, gender, gender == 1 ? 2 : 1, age);
        u.set("icon_url", TestSupport.server().baseUrl().replace("v2/", "files/") + u.id + ".jpg");
        return u;
    }

    /** The session of a member made by member(), logged in through the stand-in's own action. */
    static String token(String email) {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", "x");
        return store().call("userlogin", login, null).getAsJsonObject().get("accessToken").getAsString();
    }

    /** Posts a moment as that member. */
    static void post(String email, String content) {
        JsonObject moment = new JsonObject();
        moment.addProperty("content", content);
        store().call("publish", moment, token(email));
    }

    /**
     * Starts the app from its launcher with the stored session and answers the main screen once its profile reload
     * has run (for a member without a head photo it asks for the photo-upload step, which is set aside here).
     */
    static ActivityController<MainActivity> launch() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        started(SignActivity.class);
        return controller;
    }

    /** The next started activity of this class, skipping others; null when the app starts none within 10 s. */
    static Intent started(Class<?> cls) {
        AtomicReference<Intent> found = new AtomicReference<>();
        TestSupport.idleUntil(() -> {
            Intent next;
            while (found.get() == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(cls.getName())) {
                    found.set(next);
                }
            }
            return found.get() != null;
        }, 10000);
        return found.get();
    }

    static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    static void idleUntilShown(Activity activity, String text) {
        TestSupport.idleUntil(() -> TestSupport.visibleTexts(activity).contains(text), 10000);
    }

    /** Clicks the first shown view with this text. */
    static void click(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("no view shows " + text);
        }
        found.performClick();
        TestSupport.idleUntil(() -> false, 50);
    }

    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an option of the latest options dialog (DialogManager.showItemsDialog). */
    static void pick(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView());
        list.performItemClick(null, position, position);
        TestSupport.idleUntil(() -> false, 50);
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
