/*
 * Drives the app under Robolectric to check the settings block list: a member blocked through the
 * API shows there, opens a detail page without chat or More actions, and leaves the list after a
 * long press and the first dialog option. The test seeds both members in the server store and
 * launches the main screen. It then walks the Me tab, settings and the block list in that order,
 * because People.start builds each activity only from the intent the previous click started.
 */
package com.ixmevex.hoochat.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.page.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/** The block list in the settings, reached from the Me tab; a long press unblocks. */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    @Test
    public void blockedMembersAreListedShownWithoutActionsAndUnblockedByLongPress() {
        TestSupport.signedIn("blocklist-me@example.com", "Me", 1);
        String other = People.member("blocklist-other@example.com", "Nora", 2, "35").id;
        MainActivity main = People.launch().get();
        AtomicBoolean blocked = new AtomicBoolean();
        // The block goes through the app's own API call, and the callback sets the flag only when
        // the reply reports success; the test then idles for at most 10 s waiting for it.
        ApiManager.getInstance().addBlacklist(main, other, data -> blocked.set(data.success));
        TestSupport.idleUntil(blocked::get, 10000);

        ((TabLayout) main.findViewById(R.id.bottom_tabs)).getTabAt(4).select();
        // Tab index 4 is the Me tab, whose setting button starts SettingActivity, and People.start
        // builds it from that intent.
        main.findViewById(R.id.setting_btn).performClick();
        Activity settings = People.start(SettingActivity.class);
        settings.findViewById(R.id.pa_block_list).performClick();
        RecyclerView list = settings.findViewById(R.id.pa_block_recycler);
        // The list fills from the server asynchronously, so the test idles until exactly the one
        // blocked member has a row.
        TestSupport.idleUntil(() -> list.getChildCount() == 1, 10000);
        View row = list.getChildAt(0).findViewById(R.id.view_item);
        // Blocked rows hide the chat button, and view_item is the whole row, used for both the tap
        // and the long press below.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.chat_view_btn).getVisibility());

        row.performClick();
        Activity detail = People.start(DetailPersonActivity.class);
        People.idleUntilShown(detail, "Nora");
        assertEquals(View.GONE, detail.findViewById(R.id.detail_user_buttons).getVisibility());
        // People.find returns null when no shown TextView reads More, so this checks that the page
        // offers no options menu for a blocked member.
        assertNull(People.find(detail.getWindow().getDecorView(), "More"));

        // performLongClick returns true only when a long-click listener handled it, and pick(0)
        // then chooses the first option of the dialog it opened.
        assertTrue(row.performLongClick());
        People.pick(0);
        TestSupport.idleUntil(() -> list.getChildCount() == 0, 10000);
        assertEquals("You unblocked the user! ", ShadowToast.getTextOfLatestToast());
        // Leaving and reopening the block list fetches it again, so the empty view showing here
        // means the unblock reached the server and not only the adapter.
        settings.onBackPressed();
        settings.findViewById(R.id.pa_block_list).performClick();
        TestSupport.idleUntil(() -> settings.findViewById(R.id.pa_block_empty).isShown(), 10000);
        assertTrue(settings.findViewById(R.id.pa_block_empty).isShown());
        assertFalse(settings.isFinishing());
    }
}
