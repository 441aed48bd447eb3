/*
 * Tests the actions on list rows and on the list menu through ListScreenTest's helpers:
 * favourites, likes, downloads, deleting and the call-back request. Download requests are read
 * from Robolectric's shadow of DownloadManager and compared, url and destination, against files
 * under the app's external files directory. Deleting is checked on the real files, with a few
 * bytes written in place of what the download manager would have saved. The call-back tests change
 * the backend's settings and wait for the toast that answers the reply.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.activity.HomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Favourites and likes, downloads, and the call-back request. */
public class ItemActionsTest extends ListScreenTest {

    /**
     * Item ids in their stored order, so that a List.of comparison also checks the order.
     */
    private static List<String> downloadedIds() {
        return App.localData.downloads.item_List.stream().map(item -> item.itemId).collect(Collectors.toList());
    }

    /**
     * Each download asks first; the prompt text is checked before it is accepted.
     */
    private void download(AudioListActivity list, int position) {
        row(list, position, R.id.iconDownloadFile).performClick();
        assertEquals(app.getString(R.string.prompt_download_file), message(dialog()));
        yes();
    }

    /**
     * Downloads are placed under the app's external files directory, so "audios/…" and "images/…"
     * resolve against it.
     */
    private File saved(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    /**
     * Both paths are made canonical so that relative segments or different spellings of the same
     * file still compare equal.
     */
    private static void assertRequest(DownloadManager.Request request, String url, File destination) throws Exception {
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(destination.getCanonicalFile(), new File(shadowOf(request).getDestination().getPath()).getCanonicalFile());
    }

    @Test
    public void favouriteAndUnfavouriteTheListFromTheMenu() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        MenuItem on = menuItem(list, R.id.favourite_on);
        MenuItem off = menuItem(list, R.id.favourite_off);
        // The off item is shown while the list is not a favourite, and tapping it marks the list.
        assertTrue(off.isVisible());
        assertFalse(on.isVisible());

        list.onOptionsItemSelected(off);
        assertTrue(on.isVisible());
        assertFalse(off.isVisible());
        assertEquals(List.of("rl-1"), App.localData.favourites);
        assertEquals(app.getString(R.string.mark_Favourite_on), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("download_list_refresh"));

        // Reset so the next assertion shows that removing the favourite sets the flag again.
        prefs.putBoolean("download_list_refresh", false);
        list.onOptionsItemSelected(on);
        assertFalse(on.isVisible());
        assertTrue(off.isVisible());
        assertTrue(App.localData.favourites.isEmpty());
        assertTrue(prefs.getBoolean("download_list_refresh"));
    }

    @Test
    public void likeAndUnlikeARow() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        // Row 2 holds item it-13, which starts with 7 likes.
        TextView count = (TextView) row(list, 2, R.id.labelLikes);
        assertEquals("7", count.getText().toString());

        row(list, 2, R.id.iconLikes).performClick();
        assertEquals("8", count.getText().toString());
        // ic_thumbup marks a row this phone liked, and ic_thumbs1 marks one it has not.
        assertEquals(R.drawable.ic_thumbup, icon((ImageView) row(list, 2, R.id.iconLikes)));
        assertEquals(List.of("it-13"), App.localData.likedItems);
        // Shown again, the row still counts this phone's like.
        ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.audioList)).getAdapter().notifyDataSetChanged();
        assertEquals("8", ((TextView) row(list, 2, R.id.labelLikes)).getText().toString());

        row(list, 2, R.id.iconLikes).performClick();
        assertEquals("7", ((TextView) row(list, 2, R.id.labelLikes)).getText().toString());
        assertEquals(R.drawable.ic_thumbs1, icon((ImageView) row(list, 2, R.id.iconLikes)));
        assertTrue(App.localData.likedItems.isEmpty());
    }

    @Test
    public void downloadARowThenTheSameItemAgainIsADuplicate() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        download(list, 0);
        var manager = shadowOf(app.getSystemService(DownloadManager.class));
        // One download queues two requests, the audio and then the image of item11, both from the
        // local backend.
        assertEquals(2, manager.getRequestCount());
        assertRequest(manager.getRequest(0), "http://localhost:8765/media/audios/item11.mp3", saved("audios/item11.mp3"));
        assertRequest(manager.getRequest(1), "http://localhost:8765/media/images/item11.png", saved("images/item11.png"));
        assertEquals(List.of("it-11"), downloadedIds());

        // The app starts again: the downloads come back from the saved local data.
        setStatic(App.class, "initialized", false);
        App.getApplication();
        // The id strings are distinct objects, so the duplicate check has to compare ids by value.
        assertNotSame(app.onPlayItems.get(0).itemId, App.localData.downloads.item_List.get(0).itemId);
        download(list, 0);
        assertEquals(app.getString(R.string.download_duplicate), ShadowToast.getTextOfLatestToast());
        // No third request is queued, and the duplicate is not added to the downloads.
        assertEquals(2, manager.getRequestCount());
        assertEquals(List.of("it-11"), downloadedIds());
    }

    @Test
    public void deleteRowsInTheDownloadsListAndTheLastOneGoesHome() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity channel = openList("rl-1");
        download(channel, 0);
        download(channel, 1);
        // What the download manager would have written.
        for (String name : new String[] {"item11.mp3", "item12.mp3"}) {
            saved("audios/" + name).getParentFile().mkdirs();
            Files.write(saved("audios/" + name).toPath(), new byte[] {1, 2, 3});
        }

        // Opened as from the Downloads tab's "Your downloads" row.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(1).select();
        // The downloads list opens under the id of App.localData.downloads and is titled "Your
        // downloads".
        AudioListActivity list = openList(App.localData.downloads.getId());
        assertEquals(app.getString(R.string.your_downloads), list.getSupportActionBar().getTitle());
        assertEquals(2, rowCount(list));
        // Downloading a row inside the downloads list gives the failure toast without a prompt.
        row(list, 0, R.id.iconDownloadFile).performClick();
        assertEquals(app.getString(R.string.download_failure), ShadowToast.getTextOfLatestToast());
        // Deleting asks first; once confirmed, only row 0's file and entry go, and item12 stays.
        row(list, 0, R.id.iconDelete).performClick();
        assertEquals(app.getString(R.string.deleting_file_permission), message(dialog()));
        yes();
        assertFalse(saved("audios/item11.mp3").exists());
        assertTrue(saved("audios/item12.mp3").exists());
        assertEquals(List.of("it-12"), downloadedIds());
        assertEquals(1, rowCount(list));

        // Deleting the last download finishes the list and starts Home.
        row(list, 0, R.id.iconDelete).performClick();
        yes();
        assertFalse(saved("audios/item12.mp3").exists());
        assertTrue(App.localData.downloads.item_List.isEmpty());
        assertTrue(list.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void callBackFromTheMenuUntilTheLimit() throws Exception {
        // A limit of one per contact means the second request for the same number is refused.
        backend.settings.setProperty("callback_limit_per_contact", "1");
        register("Asha", "9811100001");
        AudioListActivity list = openList("rl-1");
        list.onOptionsItemSelected(menuItem(list, R.id.callback));
        waitForToast(app.getString(R.string.obd_success));
        // Cleared so the wait below can only match the second reply's toast.
        ShadowToast.reset();
        list.onOptionsItemSelected(menuItem(list, R.id.callback));
        // The backend's refusal text is shown as it comes.
        waitForToast("कॉल सीमा पार");
    }

    @Test
    public void callBackWithoutANumberAsksToTryAgain() throws Exception {
        // No user is registered here, so no number is stored and the request gets the retry
        // message.
        AudioListActivity list = openList("rl-1");
        list.onOptionsItemSelected(menuItem(list, R.id.callback));
        waitForToast("कृपया पुन: प्रयास करें");
    }
}
