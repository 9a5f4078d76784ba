/*
 * Runs sign-up end to end on the real activities under Robolectric against the test server, both
 * by email and by a Facebook login handed to the guide's listener. The static helpers, which
 * LoginTest and ForgotPasswordTest also use, do the following: boot the launcher to the guide,
 * type into CommonInput fields, click and idle once, walk the first step (gender, seeking,
 * nickname and a birthday from the date wheel dialog), and complete the photo step by feeding the
 * gallery's result listener a picture. Each test then reads the server's store to check the saved
 * profile, and compares its icon URL with the session stored on the device.
 */
package com.ixmevex.hoochat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.facebook.AccessToken;
import com.ixmevex.hoochat.GuideActivity;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.page.login.FacebookLoginManager;
import com.ixmevex.hoochat.page.login.LoginResult;
import com.ixmevex.hoochat.page.login.SignActivity;
import com.ixmevex.hoochat.page.login.UploadPhotoFragment;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;

import standin.server.Store;

/** Sign-up by email and through Facebook, from the guide to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * This needs no stored account; with one, the launcher would open MainActivity instead, and
     * the cast to GuideActivity would fail.
     */
    static GuideActivity guide() {
        TestSupport.pointAtServer();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return TestSupport.startNext();
    }

    static void type(Activity activity, int id, String text) {
        ((CommonInput) activity.findViewById(id)).setText(text);
    }

    static EditText edit(Activity activity, int id) {
        // A CommonInput's second child is a container whose first child is the EditText. Other
        // helpers read errors and text through this path, so a change to that layout breaks them.
        return (EditText) ((ViewGroup) ((ViewGroup) activity.findViewById(id)).getChildAt(1)).getChildAt(0);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // With a timeout of 0 the loop body never runs, but the final idle still drains the main
        // looper once, so work the click posted has run.
        TestSupport.idleUntil(() -> false, 0);
    }

    /** Gender and seeking, then the nickname (unless given by the platform) and a birthday of 1 January 1990 on the date wheel. */
    static SignActivity toSecondStep(Activity signActivity, String nickname) {
        // male and seek_female make gender 1 and seeking 2, the values the email test reads back
        // from the server.
        click(signActivity, R.id.male);
        click(signActivity, R.id.seek_female);
        // Both choices are needed before the request button is enabled and the first step can be
        // left.
        assertTrue(signActivity.findViewById(R.id.btRequest).isEnabled());
        click(signActivity, R.id.btRequest);
        if (nickname != null) {
            type(signActivity, R.id.nickname, nickname);
        }
        // Clicking the age field opens the date wheel dialog, whose first column is the year
        // picker.
        edit(signActivity, R.id.age).performClick();
        NumberPicker year = (NumberPicker) ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.w_wheel_columns)).getChildAt(0);
        // The picker's value-change listener is called directly, as a scroll would call it, moving
        // the year to 1990. The birthday the server records is 1990-01-01, so month and day stay
        // at January 1.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, year.getValue(), 1990);
        ShadowDialog.getLatestDialog().findViewById(R.id.w_wheel_ok).performClick();
        // The age shown is the current year minus 1990, counted by calendar year only, so a
        // birthday not yet reached this year does not lower it.
        assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 1990), edit(signActivity, R.id.age).getText().toString());
        return (SignActivity) signActivity;
    }

    /** Hands the gallery's result listener a picture, as PictureSelector does, and presses Done. */
    static void pickPhotoAndFinish(SignActivity activity) throws Exception {
        // The photo step is reached only after the server has accepted the second step.
        assertTrue(activity.signFragment instanceof UploadPhotoFragment);
        // Done stays disabled until a photo has been chosen.
        assertFalse(activity.findViewById(R.id.btRequest).isEnabled());
        // pickPicture resets the library's double-tap guard and feeds the result listener a small
        // JPEG written to the app's files directory.
        TestSupport.pickPicture(activity.findViewById(R.id.upload_photo));
        click(activity, R.id.btRequest);
        // Waits until the activity finishes; assertSignedUpWithPhoto then checks what the app
        // started and stored.
        TestSupport.idleUntil(() -> activity.isFinishing(), 10000);
    }

    static void assertSignedUpWithPhoto(SignActivity activity, String userId) {
        assertTrue(activity.isFinishing());
        // startNext uses up the pending MainActivity request, so calling it again would not find
        // that request.
        assertTrue(TestSupport.startNext() instanceof MainActivity);
        Store.User user = TestSupport.server().store().user(userId);
        // The session saved on the device must hold the same icon URL that the server stored for
        // the user.
        assertEquals(user.get("icon_url"), SPUtil.getUserInfo().getIcon_url());
        // The icon URL must begin with the server's base URL minus its v2/ part, which shows the
        // photo was uploaded to this server.
        assertTrue(user.get("icon_url").startsWith(TestSupport.server().baseUrl().replace("v2/", "")));
    }

    @Test
    public void emailSignUpRegistersUploadsTheHeadPhotoAndOpensMain() throws Exception {
        GuideActivity guide = guide();
        // pa_sign_up asks for SignActivity, which startNext builds and toSecondStep then fills in.
        click(guide, R.id.pa_sign_up);
        SignActivity activity = toSecondStep(TestSupport.startNext(), "Anna");
        type(activity, R.id.email, "signup-email@example.com");
        type(activity, R.id.password, "secret1");
        click(activity, R.id.btRequest);
        // The photo step appears only once the second step's registration has been accepted, which
        // happens asynchronously.
        TestSupport.idleUntil(() -> activity.signFragment instanceof UploadPhotoFragment, 10000);
        // The guide has already finished by the time sign-up reaches the photo step.
        assertTrue(guide.isFinishing());
        pickPhotoAndFinish(activity);
        Store.User user = TestSupport.server().store().userByEmail("signup-email@example.com");
        assertEquals("Anna", user.get("nickname"));
        // The 1990 picked on the year wheel comes back as the stored birthday.
        assertEquals("1990-01-01", user.get("birthday"));
        assertEquals("1", user.get("gender"));
        assertEquals("2", user.get("seeking"));
        assertSignedUpWithPhoto(activity, user.id);
    }

    @Test
    public void takenEmailIsRefusedOnTheSecondStep() {
        // The address is written straight into the server's store, so it is already taken before
        // the app sends anything.
        TestSupport.server().store().addUser("taken@example.com", "x", "Taken", 2, 1, "30");
        GuideActivity guide = guide();
        click(guide, R.id.pa_sign_up);
        SignActivity activity = toSecondStep(TestSupport.startNext(), "Bob");
        // A malformed address is caught on the device: the field error is already set after the
        // single idle in click.
        type(activity, R.id.email, "not-an-email");
        type(activity, R.id.password, "secret1");
        click(activity, R.id.btRequest);
        assertNotNull(edit(activity, R.id.email).getError());
        type(activity, R.id.email, "taken@example.com");
        click(activity, R.id.btRequest);
        // The server's refusal arrives asynchronously as the field error. Adding "" turns a
        // still-null error into the text null, so the check cannot throw while it waits.
        TestSupport.idleUntil(() -> "Email is already registered".equals("" + edit(activity, R.id.email).getError()), 10000);
        assertEquals("Email is already registered", edit(activity, R.id.email).getError().toString());
        // The refusal keeps the screen on the second step rather than moving on to the photo step.
        assertFalse(activity.signFragment instanceof UploadPhotoFragment);
    }

    /** A Facebook login with this uid, as the SDK's listener hands it on, through the platform sign-up to MainActivity. */
    static String facebookSignUp(String uid) throws Exception {
        SignActivity activity = facebookToPhotoStep(uid);
        pickPhotoAndFinish(activity);
        // The platform sign-up assigns the id, so it is read from the saved session.
        String userId = SPUtil.getUserInfo().getId();
        assertSignedUpWithPhoto(activity, userId);
        return userId;
    }

    /** A Facebook login with this uid, through gender, seeking and birthday, to the photo step. */
    static SignActivity facebookToPhotoStep(String uid) throws Exception {
        GuideActivity guide = guide();
        // Only the token string, application id and user id are filled in; the uid is what
        // separates one Facebook member from another in these tests.
        AccessToken token = new AccessToken("fb-token", "app", uid, null, null, null, null, null, null, null);
        LoginResult result = new LoginResult(token, Collections.singleton("email"), Collections.emptySet());
        // userName becomes the nickname that the second step shows already filled in, as checked
        // below.
        result.userName = "Fiona";
        // The guide's private listener is fetched by reflection and called directly, so the SDK's
        // own login screens are never used.
        java.lang.reflect.Field listener = GuideActivity.class.getDeclaredField("facebookListener");
        listener.setAccessible(true);
        ((FacebookLoginManager.OnLoginSuccessListener) listener.get(guide)).onSuccess(result);
        // The nickname is passed as null because the platform supplied one, so toSecondStep does
        // not type a nickname.
        SignActivity activity = toSecondStep(TestSupport.startNext(), null);
        assertEquals("Fiona", edit(activity, R.id.nickname).getText().toString());
        // For a platform sign-up the email field is hidden, since no email or password is asked
        // for.
        assertEquals(View.GONE, activity.findViewById(R.id.email).getVisibility());
        // Submitting the second step registers the platform account, and the next line waits for
        // the photo step.
        click(activity, R.id.btRequest);
        TestSupport.idleUntil(() -> activity.signFragment instanceof UploadPhotoFragment, 10000);
        return activity;
    }

    @Test
    public void facebookSignUpRegistersThePlatformAccountAndCompletesTheProfile() throws Exception {
        String userId = facebookSignUp("fb-42");
        Store.User user = TestSupport.server().store().user(userId);
        assertEquals("Fiona", user.get("nickname"));
        assertEquals("1990-01-01", user.get("birthday"));
        // The same Facebook member comes back after logging out and gets the same account; another one gets through too.
        SPUtil.clearAccount();
        // The same uid must lead back to the same account id.
        assertEquals(userId, facebookSignUp("fb-42"));
        SPUtil.clearAccount();
        // A different uid must create a separate account.
        assertNotEquals(userId, facebookSignUp("fb-43"));
    }

    @Test
    public void aFailedPlatformSignUpStopsTheSpinnerAndIsSentAgain() throws Exception {
        // Stops at the photo step, with a picture chosen on the next line.
        SignActivity activity = facebookToPhotoStep("fb-44");
        TestSupport.pickPicture(activity.findViewById(R.id.upload_photo));
        CircularProgressButton button = activity.findViewById(R.id.btRequest);
        // Requests now go to a closed loopback port, so the sign-up call fails.
        TestSupport.pointAtNothing();
        click(activity, R.id.btRequest);
        // The failure must turn the spinner into its error state rather than leave it spinning.
        TestSupport.idleUntil(() -> button.getProgress() == CircularProgressButton.ERROR_STATE_PROGRESS, 10000);
        assertEquals(CircularProgressButton.ERROR_STATE_PROGRESS, button.getProgress());
        // Once the server is reachable again, pressing Done resends the sign-up and finishes it.
        TestSupport.pointAtServer();
        click(activity, R.id.btRequest);
        TestSupport.idleUntil(activity::isFinishing, 10000);
        assertSignedUpWithPhoto(activity, SPUtil.getUserInfo().getId());
    }
}
