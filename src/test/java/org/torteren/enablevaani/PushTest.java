/*
 * Drives the messaging service with a data message and follows the tap all the way through. The
 * service should add a session-log entry and show one system notification whose content intent
 * points at the splash screen, carrying the message's routing fields as extras. Replaying that
 * intent goes through splash, then home, then the audio list, which must open at the named item
 * and start playing it. A second test checks that a token given to onNewToken can be read back
 * through getToken_2.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.SplashActivity;

import java.util.List;

/** A push message's notification, followed from the launcher to the list at its item. */
public class PushTest extends HomeFlowTest {

    /**
     * The bundle mixes display fields (title, body) with the routing fields type, type_meta_1 and
     * type_meta_2. Only the routing fields have to reach the notification's intent unchanged, and
     * they decide which list and item open.
     */
    @Test
    public void aDataMessageNotifiesAndOpensTheListAtItsItem() throws Exception {
        Bundle data = new Bundle();
        data.putString("id", "n-7");
        data.putString("title", "Market news");
        data.putString("body", "Prices of the week");
        data.putString("type", "RL");
        data.putString("type_meta_1", "rl-1");
        data.putString("type_meta_2", "it-12");
        MVFireBaseService service = Robolectric.buildService(MVFireBaseService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        // Only the newest sessionData entry is checked, so the receipt event must be the last
        // thing logged. The entry is also passed as the assertion message, so a failure prints it.
        String entry = App.localData.sessionData.get(App.localData.sessionData.size() - 1);
        assertTrue(entry, entry.contains("\"FCM\":\"n-7\"") && entry.contains("RECEIVED_NOTIFICATION"));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Market news", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Prices of the week", shadowOf(shown.get(0)).getContentText().toString());
        // getSavedIntent reads the intent held inside the notification's PendingIntent, so the tap
        // can be replayed without a notification system.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("RL", tap.getStringExtra("type"));
        assertEquals("rl-1", tap.getStringExtra("type_meta_1"));
        assertEquals("it-12", tap.getStringExtra("type_meta_2"));

        // Each screen is launched from the intent the previous one started, as a user's tap would.
        // The list intent must carry fromFCM for the item selection below to happen.
        launch(tap);
        Intent home = nextScreen();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        launch(home);
        Intent list = nextScreen();
        assertEquals(AudioListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("fromFCM", false));
        // What the phone would play: the item's audio from the backend.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://localhost:8765/media/audios/item12.mp3")),
                new ShadowMediaPlayer.MediaInfo(45000, 0));
        // Index 1 holding item "it-12" shows that the list moved past its first row to the item
        // the message named, and began playback there.
        launch(list);
        assertEquals(1, app.currentItemIndex);
        assertEquals("it-12", app.onPlayItems.get(app.currentItemIndex).itemId);
        assertTrue(app.isPlaying && app.emAudioPlayer.isPlaying());
    }

    @Test
    public void aNewTokenIsStored() {
        Robolectric.buildService(MVFireBaseService.class).create().get().onNewToken("token-1");
        // The token is read back through a static accessor given only the app context, so this
        // checks what was stored, not the service instance.
        assertEquals("token-1", MVFireBaseService.getToken_2(app));
    }
}
