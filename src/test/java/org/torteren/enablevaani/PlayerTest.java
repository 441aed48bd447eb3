/*
 * Plays rl-1 on the list screen through Robolectric's media player shadow, which knows each item's
 * audio with the duration that listIntent registered for it. advance moves the main looper's
 * clock, so progress updates and track completions fire in the order they would on a device.
 * assertPlaying checks the app's shared playback state, the player itself and the play/pause icon
 * together, so all three must agree. Each test registers first, since an unregistered user's
 * actions on the list are answered with a registration request.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.torteren.enablevaani.activity.AudioListActivity;

/** Playing a list's items, and its video rows. */
public class PlayerTest extends ListScreenTest {

    /** The item at index plays: rl-1's items last 30, 45 and 60 seconds. */
    private void assertPlaying(AudioListActivity list, int index, int seconds) {
        assertEquals(index, app.currentItemIndex);
        assertTrue(app.isPlaying);
        assertTrue(app.emAudioPlayer.isPlaying());
        // Durations are in milliseconds, so the seconds are multiplied by 1000.
        assertEquals(seconds * 1000, app.emAudioPlayer.getDuration());
        assertEquals(R.drawable.playerpause, icon(list.playerPlayPause));
    }

    @Test
    public void firstItemPlaysOnResumeAndTheControlsMoveThroughTheList() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        assertPlaying(list, 0, 30);
        // The playing item's title appears in quotes in the layout once the screen updates, so it
        // is awaited.
        waitUntil(() -> shows(list.findViewById(R.id.coordinatorRootLayout), "\"New water pump at the school\""));

        list.playerPlayPause.performClick();
        // One click pauses both the app's flag and the player, and swaps the icon to play.
        assertFalse(app.isPlaying);
        assertFalse(app.emAudioPlayer.isPlaying());
        assertEquals(R.drawable.playerplay, icon(list.playerPlayPause));
        list.playerPlayPause.performClick();
        assertPlaying(list, 0, 30);

        View next = list.findViewById(R.id.playerNext);
        View previous = list.findViewById(R.id.playerPrev);
        next.performClick();
        assertPlaying(list, 1, 45);
        next.performClick();
        assertPlaying(list, 2, 60);
        // Next from the last item, index 2, wraps around to index 0.
        next.performClick();
        assertPlaying(list, 0, 30);
        // Previous from the first item does not wrap; it stays on index 0.
        previous.performClick();
        assertPlaying(list, 0, 30);

        // Tapping a row's middlePanel plays that row's item, and previous then steps back from it
        // to index 1.
        row(list, 2, R.id.middlePanel).performClick();
        assertPlaying(list, 2, 60);
        previous.performClick();
        assertPlaying(list, 1, 45);
    }

    @Test
    public void seekBarAndTimeFollowThePlayerOnlyWhilePlaying() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        SeekBar seekBar = list.findViewById(R.id.seekBarPlayer);
        TextView time = list.findViewById(R.id.timeString);
        advance(5);
        // The seek bar's max is the item's duration in milliseconds, and the time reads
        // elapsed/total as mm:ss.
        assertEquals(30000, seekBar.getMax());
        assertEquals(5, seekBar.getProgress() / 1000);
        assertEquals("00:05/00:30", time.getText().toString());

        list.playerPlayPause.performClick();
        advance(3);
        // While paused, three seconds pass without moving the time.
        assertEquals("00:05/00:30", time.getText().toString());
        list.playerPlayPause.performClick();
        advance(2);
        // Playback resumes from 5 seconds, so two more seconds give 00:07.
        assertEquals("00:07/00:30", time.getText().toString());
    }

    @Test
    public void eachCompletionPlaysTheNextItem() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        // 31 seconds is one past the first item's 30, enough for its completion to start item 1.
        advance(31);
        assertPlaying(list, 1, 45);
        advance(45);
        assertPlaying(list, 2, 60);
        // Past the last item the list starts over.
        advance(60);
        assertPlaying(list, 0, 30);
        advance(31);
        assertPlaying(list, 1, 45);
    }

    @Test
    public void ringingCallPausesPlayback() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        // Setting the ringing state on the telephony shadow pauses playback asynchronously and
        // sets isRinging in prefs.
        shadowOf(list.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "9800000001");
        waitUntil(() -> !app.isPlaying);
        assertFalse(app.emAudioPlayer.isPlaying());
        assertEquals(R.drawable.playerplay, icon(list.playerPlayPause));
        assertTrue(prefs.getBoolean("isRinging"));
    }

    @Test
    public void onlyYouTubeWatchUrlsGetAVideoCard() throws Exception {
        register("Asha", "9876543210");
        // The list as the backend sends it, but for two items' video links.
        Intent intent = listIntent("rl-1");
        // These links are changed after the intent is built but before the screen launches, so the
        // screen sees the changed values.
        app.onPlayItems.get(1).youtubeUrl = "https://vimeo.com/76979871";
        app.onPlayItems.get(2).youtubeUrl = "   ";
        AudioListActivity list = launch(intent);
        // Item 0 keeps the backend's YouTube watch URL, from which a video id is taken. Its row
        // then shows the video card and hides the image.
        assertEquals("abcdefghijk", app.onPlayItems.get(0).video_id);
        assertEquals(View.VISIBLE, row(list, 0, R.id.ytviewcard).getVisibility());
        assertEquals(View.GONE, row(list, 0, R.id.itemImage).getVisibility());
        for (int i = 1; i < 3; i++) {
            // Neither the other-site link nor the blank one gets a video id, so neither row gets a
            // card.
            assertNull(app.onPlayItems.get(i).video_id);
            assertEquals(View.GONE, row(list, i, R.id.ytviewcard).getVisibility());
        }
    }
}
