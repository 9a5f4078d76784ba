/*
 * Robolectric tests for EditProfileActivity, reached from the Mine tab, checking that a save
 * reaches the server store, the cached profile and the Mine tab. The editor changes the nickname
 * field, wheel dialogs, a tag screen and a country screen. `clickText` finds and clicks labelled
 * views inside dialogs and top bars. `forResult` runs the screens the editor starts for a result
 * and returns what they picked. The second test checks that saving an unchanged profile only
 * closes the editor.
 */
package com.ixmevex.hoochat.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.TagContainerLayout;
import com.ixmevex.hoochat.page.common.CountryCodeChooseActivity;
import com.ixmevex.hoochat.page.mine.EditPersonalityAndInterestTagsActivity;
import com.ixmevex.hoochat.page.mine.EditProfileActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Store;

/** Edit the profile (fields, wheels, tags, location), save it, and the Mine tab redraws. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /**
     * Searches depth-first for a shown TextView whose text equals `text` exactly and returns
     * performClick's result. A match with no click listener returns false, so the search goes on
     * to later siblings; it returns false when nothing clicks.
     */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the screen the editor asked for a result, lets act pick in it, and hands its result back. */
    static <T extends Activity> void forResult(EditProfileActivity editor, Class<T> screen, java.util.function.Consumer<T> act)
            throws Exception {
        // Takes the next intent the application saw started and asserts it targets `screen`; act
        // must make the page finish, and the result is then delivered to the editor by hand.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), asked.getComponent().getClassName());
        T page = SettingsTest.start(asked);
        TestSupport.idleUntil(() -> false, 100);
        act.accept(page);
        assertTrue(page.isFinishing());
        shadowOf(editor).receiveResult(asked, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        TestSupport.idleUntil(() -> false, 100);
    }

    @Test
    public void editedFieldsWheelsTagsAndPlaceAreSavedAndTheMineTabRedraws() throws Exception {
        String email = "mine-edit@example.com";
        // Signs in, opens the Mine tab and returns the main screen.
        MainActivity main = MineTabTest.mineTab(email, "Edie");
        main.findViewById(R.id.edit_btn).performClick();
        EditProfileActivity editor = TestSupport.startNext();
        TestSupport.idleUntil(() -> false, 100);

        ((CommonInput) editor.findViewById(R.id.nickname)).setText("Edith");
        // Accepting the smoking wheel's default row gives "Never" on the server.
        editor.findViewById(R.id.setting_item_smoking).performClick();
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Done"));
        // The birthday default is kept; later it is only checked to be in yyyy-MM-dd form.
        editor.findViewById(R.id.birthday).performClick();
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Done"));
        // Looking for is kept 1-based: the second row, Female, is 2.
        editor.findViewById(R.id.setting_item_looking_for).performClick();
        View wheels = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) ((ViewGroup) wheels.findViewById(R.id.w_wheel_columns)).getChildAt(0)).setValue(1);
        assertTrue(clickText(wheels, "Done"));
        // Heights read in feet and inches: 170 cm is 5 ft 7 in.
        editor.findViewById(R.id.setting_item_height).performClick();
        wheels = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) ((ViewGroup) wheels.findViewById(R.id.w_wheel_columns)).getChildAt(0)).setValue(170 - 130);
        assertTrue(clickText(wheels, "Done"));

        TagContainerLayout personality = editor.findViewById(R.id.detail_person_tags);
        // Clicking the last tag view opens the tag screen, where two tags are picked and Done is
        // pressed.
        personality.getTagView(personality.getTags().size() - 1).performClick();
        forResult(editor, EditPersonalityAndInterestTagsActivity.class, tags -> {
            TagContainerLayout all = tags.findViewById(R.id.pb_tags_container);
            all.getTagView(0).performClick();
            all.getTagView(1).performClick();
            assertTrue(clickText(tags.findViewById(R.id.topBar), tags.getString(R.string.pb_done)));
        });
        // The container then shows 3 views, one more than the 2 personality values saved on the
        // server.
        assertEquals(3, personality.getTags().size());

        editor.findViewById(R.id.setting_item_location).performClick();
        forResult(editor, CountryCodeChooseActivity.class, countries -> {
            ListView list = countries.findViewById(R.id.pa_country_list);
            for (int i = 0; i < list.getCount(); i++) {
                if ("France".equals(list.getItemAtPosition(i))) {
                    // Clicking France finishes the picker with that country, which forResult
                    // requires.
                    shadowOf(list).performItemClick(i);
                }
            }
        });

        ((RadioButton) editor.findViewById(R.id.pb_edit_profile_preview)).setChecked(true);
        TestSupport.idleUntil(() -> false, 100);
        assertTrue(TestSupport.visibleTexts(editor).contains("Edith"));
        assertTrue(clickText(editor.findViewById(R.id.topBar), editor.getString(R.string.pb_save)));
        // Saving sends the edits and waits up to 10000 ms for the editor to finish before the
        // store is read.
        TestSupport.idleUntil(editor::isFinishing, 10000);
        Store.User user = TestSupport.server().store().userByEmail(email);
        assertEquals("Edith", user.get("nickname"));
        assertEquals("Never", user.get("smoking"));
        assertEquals("France", user.get("address"));
        assertEquals("2", user.get("seeking"));
        // The saved height keeps both forms, feet and inches plus centimetres.
        assertEquals("5'7'-170cm", user.get("height"));
        assertEquals(2, user.get("personality").split(",").length);
        assertTrue(user.get("birthday").matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals("France", SPUtil.getUserInfo().getAddress());
        // The Mine tab, still open behind the editor, redraws with the new name.
        assertTrue(TestSupport.visibleTexts(main).contains("Edith"));
    }

    @Test
    public void savingWithNothingEditedOnlyCloses() {
        MainActivity main = MineTabTest.mineTab("mine-edit-none@example.com", "Same");
        main.findViewById(R.id.edit_btn).performClick();
        EditProfileActivity editor = TestSupport.startNext();
        // With no edits, saving finishes at once and no dialog is left showing.
        assertTrue(clickText(editor.findViewById(R.id.topBar), editor.getString(R.string.pb_save)));
        assertTrue(editor.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
