/*
 * Opens resource lists every way the app offers: library rows on Home, the downloads tab, the list
 * screen's linked-lists popup, hashtags and reporter panels. Each test then checks which list
 * became app.currentResourceList and whether a list screen was started. HomeFlowTest's helpers
 * drive Home, and the two private helpers here scroll or idle the main looper so RecyclerView rows
 * are bound before they are read. Where a test must tell a fetch from a cache hit or a duplicate
 * click, it listens to request events on the app's Volley queue.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.adapter.AudioItemAdapter;

import java.util.Date;

/** Opening lists from the library, the downloads tab and the list screen. */
public class ListOpeningTest extends HomeFlowTest {

    @Test
    public void aListIsFetchedThenServedFromTheCacheForTenMinutes() throws Exception {
        HomeActivity home = openHome();
        tapRow(home, "Village News");
        assertEquals(AudioListActivity.class.getName(), nextScreen().getComponent().getClassName());
        // Opening rl-1 makes it the current list.
        assertEquals("rl-1", app.currentResourceList.getId());
        // Opening also loads rl-1's three items into onPlayItems.
        assertEquals(3, app.onPlayItems.size());

        // From here every request fails, so a reopen that still succeeds proves the cached copy
        // was used.
        backend.stop();
        try {
            // Opened again without a request.
            tapRow(home, "Village News");
            assertEquals(AudioListActivity.class.getName(), nextScreen().getComponent().getClassName());
            // Older than 10 minutes: asked for again, which fails now.
            App.localData.resourceListsCacheMap.put("rl-1", new Date(System.currentTimeMillis() - 11 * 60 * 1000));
            tapRow(home, "Village News");
            // The failed fetch reports connection_error_2 after the request completes, so the
            // toast is awaited rather than read at once.
            waitUntil(() -> app.getString(R.string.connection_error_2).equals(ShadowToast.getTextOfLatestToast()));
            assertNoScreenStarted();
        } finally {
            backend.start();
        }
    }

    @Test
    public void anEmptyListOpensNoScreenAndIsNotCached() throws Exception {
        HomeActivity home = openHome();
        tapRow(home, "Farming and Health");
        boolean[] finished = new boolean[1];
        // The listener is added after the first tap, so only the Health Talks request can set the
        // flag. A one-element array lets the lambda write it.
        app.getRequestQueue().addRequestEventListener((request, event) ->
                finished[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED);
        tapRow(home, "Health Talks");
        // The updating_resourcelist toast shows as soon as the fetch starts, before any reply.
        assertEquals(app.getString(R.string.updating_resourcelist), ShadowToast.getTextOfLatestToast());
        // Waiting for the request to finish keeps the next checks from passing merely because the
        // reply has not arrived.
        waitUntil(() -> finished[0]);
        assertNoScreenStarted();
        // An empty list is not kept in resourceListsMap, so a later tap fetches it again.
        assertFalse(App.localData.resourceListsMap.containsKey("rl-3"));
    }

    @Test
    public void downloadsTabShowsYourDownloadsThenFavouritesAndOpensThem() throws Exception {
        HomeActivity home = openHome();
        tapRow(home, "Farming and Health");
        AudioListActivity farming = openList(home, "Farming Tips");
        // Selecting the toolbar's favourite_off item marks Farming Tips as a favourite, which is
        // what puts it on the downloads tab.
        farming.onOptionsItemSelected(menu(farming, R.id.AudioActivityToolbar).findItem(R.id.favourite_off));
        farming.onBackPressed();

        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(1).select();
        RecyclerView rows = home.findViewById(R.id.downloadList);
        assertEquals("Your downloads", title(rows, 0));
        assertEquals("Farming Tips", title(rows, 1));
        assertEquals(2, rows.getAdapter().getItemCount());

        // A favourite's row on the downloads tab opens its list, rl-2.
        find(home, "Farming Tips").performClick();
        assertEquals(AudioListActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("rl-2", app.currentResourceList.getId());
        // Nothing downloaded yet.
        find(home, "Your downloads").performClick();
        assertEquals("Your downloads: " + app.getString(R.string.unable_to_enqueue_empty_queue),
                ShadowToast.getTextOfLatestToast());
        assertNoScreenStarted();
    }

    @Test
    public void theLinkedListsPopupOpensALinkedListAndBackReturnsOnce() throws Exception {
        AudioListActivity village = openList(openHome(), "Village News");
        village.findViewById(R.id.linked_res_list).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 0 is the first linked list.
        MenuItem linked = popup.getMenu().findItem(0);
        assertEquals("Farming Tips", linked.getTitle().toString());
        // Picking it asks for confirmation first, in a dialog titled with the list's name in
        // quotes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(linked);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\"Farming Tips\"", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming only requests the screen, so the test launches it itself.
        AudioListActivity farming = launch(nextScreen());
        // The village list finishes at this point, so pressing back from Farming Tips must start
        // Village News again.
        assertTrue(village.isFinishing());
        assertEquals("Farming Tips", farming.getSupportActionBar().getTitle().toString());
        farming.onBackPressed();
        AudioListActivity back = launch(nextScreen());
        // Coming back makes rl-1 current again.
        assertEquals("rl-1", app.currentResourceList.getId());
        back.onBackPressed();
        assertTrue(back.isFinishing());
        // Back from the restarted list closes it without starting anything, so the return happens
        // only once.
        assertNoScreenStarted();
    }

    @Test
    public void hashtagsAndReportersOpenTheirLists() throws Exception {
        HomeActivity home = openHome();
        AudioListActivity village = openList(home, "Village News");
        // Row 1 is the item tagged #farming.
        assertTrue(shows(row(village, 1), "Market prices this week"));
        find(village, "#farming").performClick();
        assertEquals(AudioListActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("rl-2", app.currentResourceList.getId());
        // Following a hashtag records the list it was followed from in previousResourcelistId.
        assertEquals("rl-1", app.previousResourcelistId);

        village = openList(home, "Village News");
        View reporter = row(village, 2);
        assertTrue(shows(reporter, "Meena"));
        // Tapping the reporter row's topPanel opens a list with id 100000042 rather than an rl-
        // id.
        reporter.findViewById(R.id.topPanel).performClick();
        assertEquals(AudioListActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("100000042", app.currentResourceList.getId());
    }

    @Test
    public void aRecycledRowShowsAndOpensOnlyItsOwnItem() throws Exception {
        AudioListActivity village = openList(openHome(), "Village News");
        RecyclerView items = village.findViewById(R.id.audioList);
        AudioItemAdapter adapter = (AudioItemAdapter) items.getAdapter();
        // Laying out row 0 creates the holder that is then rebound by hand.
        row(village, 0);
        AudioItemAdapter.AudioItemViewHolder holder =
                (AudioItemAdapter.AudioItemViewHolder) items.findViewHolderForAdapterPosition(0);
        // Scrolling binds the video row's holder to the tagged item, twice, then to an untagged one.
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 1);
        // Item 1 has no video, so rebinding must hide the card that item 0 had shown, even after
        // two binds in a row.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.ytviewcard).getVisibility());
        adapter.bindViewHolder(holder, 2);
        // Item 2 has no hashtags, so rebinding must hide the hashtag view that item 1 had shown.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.hashtags_view).getVisibility());

        adapter.bindViewHolder(holder, 1);
        int[] queued = new int[1];
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued[0]++;
        });
        find(holder.itemView, "#farming").performClick();
        // The row was bound to item 1 three times, yet one click queues exactly one request. The
        // click therefore opens only the current binding's list, not one per earlier bind.
        assertEquals(1, queued[0]);
        assertEquals(AudioListActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("rl-2", app.currentResourceList.getId());
    }

    /** The list screen's row of this position, scrolled into view. */
    private static View row(AudioListActivity list, int position) {
        RecyclerView items = list.findViewById(R.id.audioList);
        // Scrolling and then idling the main looper runs the layout pass that binds the holder.
        // Otherwise findViewHolderForAdapterPosition can return null for an unbound position.
        items.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return items.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView rows, int position) {
        // Idling first lets the layout pass after a tab change bind the rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }
}
