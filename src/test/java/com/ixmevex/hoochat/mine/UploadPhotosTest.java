/*
 * Drives the profile photo page from the Mine tab and checks, against the server's store, that
 * cell 0 sets the head photo and later cells add or replace extra photos. open taps the Mine tab's
 * upload row and returns the started page. pick lets the grid lay out, then hands a cell to
 * TestSupport.pickPicture. photos reads the member's extra photos straight from the store. Uploads
 * finish asynchronously, so each step polls with idleUntil before it asserts, and the reopen steps
 * depend on the cached user info in SPUtil having caught up first.
 */
package com.ixmevex.hoochat.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmevex.hoochat.MainActivity;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.TestSupport;
import com.ixmevex.hoochat.page.mine.UploadProfilePhotosActivity;
import com.ixmevex.hoochat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.Store;

/** The avatar and the extra photo slots go through the upload flow. */
@RunWith(RobolectricTestRunner.class)
public class UploadPhotosTest {

    /** Taps a cell, then answers the gallery the app opened with a picture file, as PictureSelector does. */
    static void pick(RecyclerView grid, int position) throws Exception {
        // A second of main-looper time lets the RecyclerView bind its rows;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the next line would then throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pick(grid.findViewHolderForAdapterPosition(position).itemView);
    }

    static void pick(View cell) throws Exception {
        TestSupport.pickPicture(cell);
    }

    static UploadProfilePhotosActivity open(MainActivity main) {
        main.findViewById(R.id.mine_upload_photo).performClick();
        UploadProfilePhotosActivity page = TestSupport.startNext();
        // The condition is never true, so this only waits out the 100 limit, which gives the new
        // page time to start its first load.
        TestSupport.idleUntil(() -> false, 100);
        return page;
    }

    /** The member's photos other than the head photo, as the server's profile lists them, joined by commas. */
    static String photos(Store.User user) {
        // The store is queried directly with the token cached in SPUtil, so the result is what the
        // server saved rather than what the page shows.
        JsonObject params = new JsonObject();
        params.addProperty("id", user.id);
        List<String> urls = new ArrayList<>();
        for (JsonElement photo : TestSupport.server().store().call("getusermessbyid/active", params, SPUtil.getToken())
                .getAsJsonObject().getAsJsonArray("list")) {
            urls.add(photo.getAsJsonObject().get("location").getAsString());
        }
        // With no extra photos this is an empty string; callers wait for it to be non-empty for
        // one photo, or to hold a comma for two.
        return String.join(",", urls);
    }

    @Test
    public void avatarAndSlotsUploadAndALoadedSlotIsReplaced() throws Exception {
        MainActivity main = MineTabTest.mineTab("mine-photos@example.com", "Upla");
        // The store's record for the same email is used to compare server fields with the values
        // the app cached in SPUtil.
        Store.User user = TestSupport.server().store().userByEmail("mine-photos@example.com");
        UploadProfilePhotosActivity page = open(main);
        RecyclerView grid = page.findViewById(R.id.recycler_image);
        // Six cells: the picks below treat position 0 as the head photo and positions 1 and 2 as
        // extra photo slots.
        assertEquals(6, grid.getAdapter().getItemCount());

        pick(grid, 0);
        TestSupport.idleUntil(() -> !SPUtil.getUserInfo().getIcon_url().isEmpty(), 10000);
        // The head-photo URL points at the local server, and the next check shows the store saved
        // exactly the cached value.
        assertTrue(SPUtil.getUserInfo().getIcon_url().startsWith("http://127.0.0.1:"));
        assertEquals(SPUtil.getUserInfo().getIcon_url(), user.get("icon_url"));

        pick(grid, 1);
        TestSupport.idleUntil(() -> !photos(user).isEmpty(), 10000);
        String first = photos(user);
        pick(grid, 2);
        TestSupport.idleUntil(() -> photos(user).contains(","), 10000);
        // The photo listed second is kept aside; both replacements below must leave it at the end
        // of the list.
        String second = photos(user).split(",")[1];

        // Opened again, the slots show the stored photos; a new pick for a loaded slot replaces that photo.
        page.finish();
        page = open(main);
        grid = page.findViewById(R.id.recycler_image);
        // Slot 2 only counts as a loaded slot once the reopened page has put both stored photos
        // into the cached user's list.
        TestSupport.idleUntil(() -> SPUtil.getUserInfo().list != null && SPUtil.getUserInfo().list.size() == 2, 10000);
        pick(grid, 2);
        TestSupport.idleUntil(() -> !photos(user).startsWith(first), 10000);
        // Replacing keeps the count at two; a pick that added instead would leave three entries.
        assertEquals(2, photos(user).split(",").length);
        assertTrue(photos(user).endsWith("," + second));

        // Picked again without reopening, the same slot replaces the photo it shows now.
        String replaced = photos(user).split(",")[0];
        // Waiting until the cached list's first entry is the new photo keeps the second pick from
        // acting on the photo that was just replaced.
        TestSupport.idleUntil(() -> SPUtil.getUserInfo().list.get(0).location.equals(replaced), 10000);
        pick(page.findViewById(R.id.recycler_image), 2);
        TestSupport.idleUntil(() -> !photos(user).startsWith(replaced), 10000);
        assertEquals(2, photos(user).split(",").length);
        assertTrue(photos(user).endsWith("," + second));
    }
}
