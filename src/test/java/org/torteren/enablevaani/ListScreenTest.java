package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.UserRegistrationActivity;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.model.Item;

import java.time.Duration;

/** Base of the list screen's tests: a list opened from Home the way the app does it. */
public abstract class ListScreenTest extends AppTest {

    /**
     * From Home, opens the list through the app and starts the list screen it asks for. Each item's
     * audio is known to the player with the item's own duration; the user granted the permissions.
     */
    protected AudioListActivity openList(String id) throws Exception {
        return launch(listIntent(id));
    }

    /** The intent of the list screen that the app starts from Home for this list. */
    protected Intent listIntent(String id) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS);
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppUtil.goToPlayActivity(id, "", false);
        Intent intent = nextStarted();
        for (Item item : app.onPlayItems) {
            addMedia(app.currentResourceList.getResource_url() + "audios/" + app.EncodeS3Urls(item.audio), item.duration * 1000);
        }
        return intent;
    }

    protected static void addMedia(String source, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** A view of the list's row at this position, as laid out on the screen. */
    protected static View row(AudioListActivity activity, int position, int viewId) {
        RecyclerView list = activity.findViewById(R.id.audioList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    protected static int rowCount(AudioListActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.audioList)).getAdapter().getItemCount();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps the latest dialog's positive button. */
    protected static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Lets time pass on the phone's clock, running what falls due. */
    protected static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The list screen's options-menu item, as the toolbar shows it. */
    protected static MenuItem menuItem(AudioListActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.AudioActivityToolbar)).getMenu().findItem(id);
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An unregistered user's action: the toast asks for registration, which opens, and the list closes. */
    protected void assertRegistrationRequested(AudioListActivity list) {
        assertEquals(app.getString(R.string.request_registration), ShadowToast.getTextOfLatestToast());
        assertEquals(UserRegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
