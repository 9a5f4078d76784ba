/*
 * Exercises the moments tab from WelcomeActivity onward: liking, comments, posting, the filter,
 * the row menu, one member's activities with paging, and the cached first page. Data is seeded
 * with call and publish, which run store actions directly under a member's access token. Each test
 * calls TestSupport.signedIn for the viewer last, and the likes and comments then appear under
 * that viewer's name. openMomentsTab waits for the fragment's first row and clears started
 * activities. text and click act on rows by adapter position, while clickText, chooseItem and
 * confirm find their targets by walking view trees or the latest dialog.
 */
package com.ixmevex.hoochat.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.WelcomeActivity;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.page.moment.CommentsListActivity;
import com.ixmevex.hoochat.page.moment.FragmentMoment;
import com.ixmevex.hoochat.page.moment.MomentLikeListActivity;
import com.ixmevex.hoochat.page.moment.PostAddActivity;
import com.ixmevex.hoochat.page.moment.PostFliterSettingActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.server.Store;

/** The moments tab, from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    static JsonObject call(String action, UserInfo as, String... keyValues) {
        JsonObject p = new JsonObject();
        // Arguments are read in key, value pairs, so the count must be even; an odd count indexes
        // past the end on its last key. A null value is added as a JSON null.
        for (int i = 0; i < keyValues.length; i += 2) p.addProperty(keyValues[i], keyValues[i + 1]);
        // The store's reply is cast to an object, so this helper suits only actions that answer
        // with one; list actions go through store().call directly.
        return TestSupport.server().store().call(action, p, as.accessToken).getAsJsonObject();
    }

    static String publish(UserInfo author, String content, String title, String images) {
        // The store's reply carries the new moment's id, which later calls use to look the moment
        // up again.
        return call("publish", author, "content", content, "title", title, "imagelist", images).get("id").getAsString();
    }

    /** Starts the app and opens the moments tab (MainActivity's third page) until its list shows a row. */
    static FragmentMoment openMomentsTab() {
        // setup takes WelcomeActivity through create, start and resume, and startNext returns the
        // MainActivity it launched.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        MainActivity main = TestSupport.startNext();
        ((TabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(2).select();
        FragmentMoment moments = fragment(main);
        // At least one row must appear, so each test publishes a moment before opening the tab.
        TestSupport.idleUntil(() -> list(moments).getChildCount() > 0, 10000);
        // Clearing here means later peek and start checks see only activities started by the
        // test's own taps.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return moments;
    }

    static FragmentMoment fragment(FragmentActivity activity) {
        // The first FragmentMoment attached to the activity is returned; null when none is
        // attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentMoment) return (FragmentMoment) f;
        }
        return null;
    }

    static RecyclerView list(FragmentMoment moments) {
        return moments.getView().findViewById(R.id.moment_recycler);
    }

    static String text(FragmentMoment moments, int position, int id) {
        // findViewByPosition returns null for a position not laid out, so callers read only rows
        // near the top, mostly 0.
        View row = list(moments).getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(FragmentMoment moments, int position, int id) {
        list(moments).getLayoutManager().findViewByPosition(position).findViewById(id).performClick();
        TestSupport.idleUntil(() -> true, 0);
    }

    /** Clicks the shown view whose text is the given one (the top bars' text buttons). */
    static boolean clickText(View view, String text) {
        // A matching text view that is not shown is skipped, and performClick returns false when
        // no listener is set, so the depth-first search then goes on to later views.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static void chooseItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's decor view is searched for its first ListView, which holds the menu items.
        ListView items = findList(dialog.getWindow().getDecorView());
        // getChildAt counts only laid-out rows, so the position matches the adapter position only
        // while the list is unscrolled; the position is also passed as the id.
        items.performItemClick(items.getChildAt(position), position, position);
        TestSupport.idleUntil(() -> true, 0);
    }

    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void waitForToast(String text) {
        // Waiting for the exact text, then asserting it, makes a timeout report the last toast
        // that was actually shown.
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listLikeAndLikesList() {
        UserInfo other = TestSupport.signedIn("moments-like-other@example.com", "Olive", 2);
        // Olive publishes before Milo signs in, so the list Milo opens holds her moment at row 0.
        String id = publish(other, "Sunny day at the lake", "travel", null);
        UserInfo me = TestSupport.signedIn("moments-like-me@example.com", "Milo", 1);
        FragmentMoment moments = openMomentsTab();
        assertEquals("Sunny day at the lake", text(moments, 0, R.id.moment_content));
        assertEquals("Olive", text(moments, 0, R.id.pb_moment_name));

        click(moments, 0, R.id.pb_moment_like);
        // The row's count changes as soon as it is tapped; the wait that follows checks that the
        // store recorded the like.
        assertEquals("1 likes", text(moments, 0, R.id.pb_moment_like_num));
        TestSupport.idleUntil(() -> call("getpublishByid", me, "id", id).get("isLiked").getAsInt() == 1, 10000);
        // The first tap on an unliked moment starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // A liked moment is not liked twice: its like button opens the list of who liked it.
        click(moments, 0, R.id.pb_moment_like);
        Activity likes = TestSupport.startNext();
        assertTrue(likes instanceof MomentLikeListActivity);
        TestSupport.idleUntil(() -> TestSupport.visibleTexts(likes).contains("Milo"), 10000);
        assertTrue(TestSupport.visibleTexts(likes).contains("Milo"));
        // The second tap left the store's count at one, so it did not add a like.
        assertEquals("1", call("getpublishByid", me, "id", id).get("likeCount").getAsString());
        // Each row opens that member's detail page.
        ((RecyclerView) likes.findViewById(R.id.pb_like_recycler)).getChildAt(0).findViewById(R.id.view_item).performClick();
        assertTrue(TestSupport.startNext() instanceof DetailPersonActivity);
    }

    @Test
    public void commentsListPostAndCountBroadcast() {
        UserInfo other = TestSupport.signedIn("moments-comments-other@example.com", "Olive", 2);
        String id = publish(other, "Coffee time", null, null);
        call("comment", other, "publishid", id, "content", "Who joins?");
        TestSupport.signedIn("moments-comments-me@example.com", "Milo", 1);
        FragmentMoment moments = openMomentsTab();
        // The row's label counts the one comment seeded before the tab opened.
        assertEquals("Comments 1", text(moments, 0, R.id.pb_moment_comment));
        click(moments, 0, R.id.pb_moment_comment);
        CommentsListActivity comments = TestSupport.startNext();
        TestSupport.idleUntil(() -> TestSupport.visibleTexts(comments).contains("Who joins?"), 10000);
        assertTrue(TestSupport.visibleTexts(comments).contains("Coffee time"));

        comments.findViewById(R.id.send).performClick();
        // An empty comment is refused with a toast before any request.
        assertEquals("Please enter a comment", ShadowToast.getTextOfLatestToast());
        ((EditText) comments.findViewById(R.id.input_edit_text)).setText("Me!");
        comments.findViewById(R.id.send).performClick();
        waitForToast("Your comment has been posted.");
        assertTrue(TestSupport.visibleTexts(comments).contains("Me!"));
        // Olive's token reads the same two comments, the seeded one and Milo's.
        assertEquals(2, TestSupport.server().store().call("getcomments",
                jsonOf("publishid", id), other.accessToken).getAsJsonArray().size());
        // The count broadcast raises the count of that moment in the list without a reload.
        assertEquals("Comments 2", text(moments, 0, R.id.pb_moment_comment));
        // The new comment is on top, and stays there when the comments are opened again.
        List<String> shown = TestSupport.visibleTexts(comments);
        // Both texts are present, as checked above, so neither index is -1 and the order check is
        // meaningful.
        assertTrue(shown.indexOf("Me!") < shown.indexOf("Who joins?"));
        // The moments list behind the comments page is tapped again to open a second comments
        // page.
        click(moments, 0, R.id.pb_moment_comment);
        CommentsListActivity reopened = TestSupport.startNext();
        TestSupport.idleUntil(() -> TestSupport.visibleTexts(reopened).contains("Me!"), 10000);
        shown = TestSupport.visibleTexts(reopened);
        // The shown texts form the failure message, so a wrong order can be read from the report.
        assertTrue(shown.toString(), shown.indexOf("Me!") >= 0 && shown.indexOf("Me!") < shown.indexOf("Who joins?"));
    }

    static JsonObject jsonOf(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    @Test
    public void postMomentWithPhotoAndLabels() throws Exception {
        UserInfo other = TestSupport.signedIn("moments-post-other@example.com", "Olive", 2);
        publish(other, "Hello there", null, null);
        TestSupport.signedIn("moments-post-me@example.com", "Milo", 1);
        // Only Milo's stored record gets a head photo; the wait below lasts until the app has
        // loaded it into the cached user, without which adding a moment shows the notice tested
        // further down.
        TestSupport.server().store().userByEmail("moments-post-me@example.com").set("icon_url", TestSupport.server().baseUrl() + "head.jpg");
        FragmentMoment moments = openMomentsTab();
        TestSupport.idleUntil(() -> SPUtil.getUserInfo().getIcon_url().length() > 0, 10000);
        moments.getView().findViewById(R.id.moment_add_icon).performClick();
        PostAddActivity post = TestSupport.startNext();

        clickText(post.getWindow().getDecorView(), "Post");
        // A post with no text and no photo is refused with this toast.
        assertEquals("Please write something or add a photo.", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.pb_post_content)).setText("My first hike");
        ((EditText) post.findViewById(R.id.pb_post_labels)).setText("travel, food");
        // The gallery is PictureSelector's screen; the picture it hands back is one this test made.
        TestSupport.pickPicture(post.findViewById(R.id.pb_post_add_photo));
        // The picked picture adds one thumbnail to the photo strip.
        assertEquals(1, ((ViewGroup) post.findViewById(R.id.pb_post_photos)).getChildCount());

        clickText(post.getWindow().getDecorView(), "Post");
        TestSupport.idleUntil(post::isFinishing, 15000);
        assertTrue(post.isFinishing());
        TestSupport.idleUntil(() -> "My first hike".equals(text(moments, 0, R.id.moment_content)), 10000);
        assertEquals("My first hike", text(moments, 0, R.id.moment_content));
        // The label text "travel, food" is shown as hashtags joined by two spaces.
        assertEquals("#travel  #food", text(moments, 0, R.id.pb_moment_labels));
        ViewGroup images = list(moments).getLayoutManager().findViewByPosition(0).findViewById(R.id.moment_img_list);
        assertEquals(1, images.getChildCount());
        JsonObject stored = TestSupport.server().store().call("getpublishByUserid", jsonOf("id", SPUtil.getUserID()),
                other.accessToken).getAsJsonArray().get(0).getAsJsonObject();
        // The stored image URL starts with the server's base URL with its "v2/" part removed.
        assertTrue(stored.get("images").getAsString().startsWith(TestSupport.server().baseUrl().replace("v2/", "")));
    }

    @Test
    public void withoutHeadPhotoOnlyTheNoticeShows() {
        UserInfo other = TestSupport.signedIn("moments-nophoto-other@example.com", "Olive", 2);
        publish(other, "Hello", null, null);
        TestSupport.signedIn("moments-nophoto-me@example.com", "Milo", 1);
        FragmentMoment moments = openMomentsTab();
        // Milo has no head photo here, so the add icon shows a notice dialog instead of opening
        // the post page.
        moments.getView().findViewById(R.id.moment_add_icon).performClick();
        TestSupport.idleUntil(() -> true, 0);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().startsWith("Sorry, you cannot post"));
        // Nothing is queued to start, which confirms that the post page was not opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void filterIsSavedAndTheListReloadsWithIt() {
        String images = TestSupport.server().baseUrl() + "a.jpg";
        UserInfo woman = TestSupport.signedIn("moments-filter-woman@example.com", "Wendy", 2);
        // Of the four moments seeded here only this one is by a woman, has a photo and is tagged
        // "lake": the next lacks a photo, the third has another tag, and Mark's is by a man.
        publish(woman, "Lake with photo", "lake", images);
        publish(woman, "Lake without photo", "lake", null);
        publish(woman, "Other tag", "city", images);
        UserInfo man = TestSupport.signedIn("moments-filter-man@example.com", "Mark", 1);
        publish(man, "His lake photo", "lake", images);
        TestSupport.signedIn("moments-filter-me@example.com", "Milo", 1);
        FragmentMoment moments = openMomentsTab();

        clickText(moments.getView(), "Filter");
        PostFliterSettingActivity filter = TestSupport.startNext();
        ((RadioGroup) filter.findViewById(R.id.pb_filter_sex)).check(R.id.pb_filter_female);
        ((CheckBox) filter.findViewById(R.id.pb_filter_photo)).setChecked(true);
        ((EditText) filter.findViewById(R.id.pb_filter_tags)).setText("lake");
        clickText(filter.getWindow().getDecorView(), "Save");
        // Saving closes the filter page at once; the list then reloads with the saved settings.
        assertTrue(filter.isFinishing());
        TestSupport.idleUntil(() -> list(moments).getAdapter().getItemCount() == 1, 10000);
        assertEquals(1, list(moments).getAdapter().getItemCount());
        assertEquals("Lake with photo", text(moments, 0, R.id.moment_content));

        // A new filter page restores the saved choices, so they outlive the page that saved them.
        PostFliterSettingActivity again = Robolectric.buildActivity(PostFliterSettingActivity.class).setup().get();
        assertEquals(R.id.pb_filter_female, ((RadioGroup) again.findViewById(R.id.pb_filter_sex)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) again.findViewById(R.id.pb_filter_photo)).isChecked());
    }

    @Test
    public void deleteOwnReportAndBlockAnothers() {
        UserInfo other = TestSupport.signedIn("moments-delete-other@example.com", "Olive", 2);
        publish(other, "Olive's post", null, null);
        UserInfo me = TestSupport.signedIn("moments-delete-me@example.com", "Milo", 1);
        // Milo's own post is the newest one, so it sits at row 0, as the next check shows.
        String mine = publish(me, "My post", null, null);
        FragmentMoment moments = openMomentsTab();
        assertEquals("My post", text(moments, 0, R.id.moment_content));

        // On his own post, the more button leads straight to a confirm dialog that deletes.
        click(moments, 0, R.id.moment_menu_more);
        confirm();
        waitForToast("You deleted this post successfully.");
        assertEquals("Olive's post", text(moments, 0, R.id.moment_content));
        // The store holds no moments by Milo after the delete.
        assertEquals(0, TestSupport.server().store().call("getpublishByUserid", jsonOf("id", me.getId()), me.accessToken).getAsJsonArray().size());

        click(moments, 0, R.id.moment_menu_more);
        // On another member's post the menu is a list; item 0 leads to a second list, whose item 1
        // sends the report.
        chooseItem(0);
        chooseItem(1);
        waitForToast("You reported this user!");

        click(moments, 0, R.id.moment_menu_more);
        // Item 1 of the same menu leads to a confirm dialog for blocking.
        chooseItem(1);
        confirm();
        waitForToast("You blocked Olive");
        JsonArray blocked = TestSupport.server().store().call("getblacklist", jsonOf("id", me.getId()), me.accessToken).getAsJsonArray();
        // The blocked member is the first entry of Milo's blacklist in the store.
        assertEquals(other.getId(), blocked.get(0).getAsJsonObject().get("userId").getAsString());
    }

    @Test
    public void oneUsersActivitiesFromTheDetailPageWithPaging() {
        UserInfo other = TestSupport.signedIn("moments-activities-other@example.com", "Olive", 2);
        // Sixteen moments are seeded, so the first load stops at a full page of Store.MOMENT_PAGE
        // and the scroll below brings in the rest.
        for (int i = 1; i <= 16; i++) publish(other, "Olive's day " + i, null, null);
        TestSupport.signedIn("moments-activities-me@example.com", "Milo", 1);
        FragmentMoment moments = openMomentsTab();
        click(moments, 0, R.id.pb_moment_avatar);
        Activity detail = TestSupport.startNext();
        // The row shows at once; it opens the activities once the profile has filled the page.
        TestSupport.idleUntil(() -> detail.findViewById(R.id.detail_person_activity).hasOnClickListeners(), 10000);
        detail.findViewById(R.id.detail_person_activity).performClick();
        CommonActivity activities = TestSupport.startNext();
        FragmentMoment hers = fragment(activities);
        // The fragment's list exists only after it has been created, so the adapter check comes
        // first.
        TestSupport.idleUntil(() -> list(hers).getAdapter() != null && list(hers).getAdapter().getItemCount() == Store.MOMENT_PAGE, 10000);
        // Newest first: the last moment published sits at row 0.
        assertEquals("Olive's day 16", text(hers, 0, R.id.moment_content));
        assertTrue(TestSupport.visibleTexts(activities).contains("My activities"));
        // The add icon is hidden on another member's activities.
        assertFalse(hers.getView().findViewById(R.id.moment_add_icon).isShown());

        // Scrolling far past the end is what makes the list ask for its next page.
        list(hers).scrollBy(0, 100000);
        TestSupport.idleUntil(() -> list(hers).getAdapter().getItemCount() == 16, 10000);
        assertEquals(16, list(hers).getAdapter().getItemCount());
    }

    @Test
    public void cachedFirstPageShowsWhenTheServerFails() throws Exception {
        UserInfo other = TestSupport.signedIn("cache-other@example.com", "Olive", 2);
        publish(other, "Kept in cache", null, null);
        TestSupport.signedIn("cache-me@example.com", "Milo", 1);
        // The first open loads the page from the server, and the app keeps that first page.
        openMomentsTab();
        TestSupport.pointAtNothing();
        // After pointAtNothing, toasts are reset so the wait below sees only a new toast from the
        // second open.
        ShadowToast.reset();
        FragmentMoment moments = openMomentsTab();
        assertEquals("Kept in cache", text(moments, 0, R.id.moment_content));
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        // The cached row is still shown after that toast appears.
        assertEquals("Kept in cache", text(moments, 0, R.id.moment_content));
        // pointAtServer restores the server address for code that runs after this test.
        TestSupport.pointAtServer();
    }

    @Test
    public void anEmptyLaterPageKeepsTheMomentsAndAFailedLoadMoreOfCommentsIsAskedAgain() throws Exception {
        UserInfo other = TestSupport.signedIn("paging-other@example.com", "Olive", 2);
        // Olive publishes exactly Store.MOMENT_PAGE moments, so her next page comes back empty.
        for (int i = 1; i <= Store.MOMENT_PAGE; i++) publish(other, "Olive's page " + i, null, null);
        UserInfo talker = TestSupport.signedIn("paging-talker@example.com", "Tara", 2);
        String talked = publish(talker, "Talk to me", null, null);
        // The loop runs from 0 to Store.COMMENT_PAGE inclusive, seeding one comment more than a
        // page.
        for (int i = 0; i <= Store.COMMENT_PAGE; i++) call("comment", talker, "publishid", talked, "content", "Comment " + i);
        TestSupport.signedIn("paging-me@example.com", "Milo", 1);

        // Exactly a page of her activities: the empty next page leaves them shown.
        Activity activities = Robolectric.buildActivity(CommonActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommonActivity.class).putExtra(Constants.DATA_KEY, 11).putExtra(Constants.GROUPKD_KEY, other.getId())).setup().get();
        // The intent's extras make this CommonActivity host a FragmentMoment that lists Olive's
        // moments, chosen by her id.
        FragmentMoment hers = fragment((FragmentActivity) activities);
        TestSupport.idleUntil(() -> list(hers).getAdapter() != null && list(hers).getAdapter().getItemCount() == Store.MOMENT_PAGE, 10000);
        TestSupport.loadMore(list(hers));
        // After the empty page the empty view stays hidden, and the list keeps its full page.
        assertEquals(View.GONE, hers.getView().findViewById(R.id.empty).getVisibility());
        assertEquals(Store.MOMENT_PAGE, list(hers).getAdapter().getItemCount());

        // A failed second page of comments is asked for again once the server answers.
        FragmentMoment moments = openMomentsTab();
        // Tara's moment is newer than Olive's, so it is row 0 in the tab.
        click(moments, 0, R.id.pb_moment_comment);
        CommentsListActivity comments = TestSupport.startNext();
        RecyclerView recycler = comments.findViewById(R.id.comment_recycler);
        TestSupport.idleUntil(() -> recycler.getAdapter().getItemCount() == Store.COMMENT_PAGE + 1, 10000);
        TestSupport.loadMoreAfterAFailure(recycler);
        // After the retried load the list grows by one, the single comment beyond the first page.
        assertEquals(Store.COMMENT_PAGE + 2, recycler.getAdapter().getItemCount());
    }
}
