package org.torteren.enablevaani;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.activity.HomeActivity;

/** Base of the tests that start at Home: the launcher's path there for a registered user. */
public abstract class HomeFlowTest extends AppTest {

    /** Launcher -> version check and resource groups stored -> Home, for a registered user. */
    protected HomeActivity openHome() throws Exception {
        register("Asha", "9876543210");
        launchSplash(new Intent());
        return launch(nextStarted());
    }

    /** Taps the library row of that name and opens the list screen that the app starts. */
    protected AudioListActivity openList(HomeActivity home, String name) throws Exception {
        tapRow(home, name);
        return launch(nextScreen());
    }

    /** Waits for the next screen of the app that is started, passing over permission requests. */
    protected Intent nextScreen() {
        Intent next;
        do {
            next = nextStarted();
        } while (next.getComponent() == null);
        return next;
    }

    /** Fails if the app started one of its screens (permission requests aside). */
    protected void assertNoScreenStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertNull("started " + started, started.getComponent());
        }
    }

    /** Taps the list row that shows this text (the row, not the text, has the listener). */
    protected static void tapRow(Activity activity, String text) {
        ((View) find(activity, text).getParent()).performClick();
    }

    /** The shown text view of the activity with this text, once the main looper is idle. */
    protected static TextView find(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("shown: " + text, found);
        return found;
    }

    protected static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** The options menu as the toolbar (or the action bar, androidx.appcompat.R.id.action_bar) holds it. */
    protected static Menu menu(Activity activity, int toolbarId) {
        waitUntil(() -> ((Toolbar) activity.findViewById(toolbarId)).getMenu().size() > 0);
        return ((Toolbar) activity.findViewById(toolbarId)).getMenu();
    }
}
