/*
 * Tests Home reached by two paths: openHome through the launcher with the local backend up, and
 * openHomeOffline with no active network, where the launcher's dialog is cancelled. The tests
 * check the tab texts, the menu's target screens and url extras, and Back inside a library folder.
 * They also check which library is shown, telling the bundled one ("Village news") from the stored
 * one ("Village News") by case. The last test counts lines of the backend's sessions.log to see
 * when session entries are posted and that they are kept when the post fails.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.UserRegistrationActivity;
import org.torteren.enablevaani.activity.WebviewActivity;
import org.torteren.enablevaani.helper.LocalData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Home's tabs, menu, Back and session posting (with the session log); the library. */
public class HomeTest extends HomeFlowTest {

    @Test
    public void tabsShowTheStoredLibraryThenDownloadsAndTheMenuOpensProfileAboutHelp() throws Exception {
        HomeActivity home = openHome();
        TabLayout tabs = home.findViewById(R.id.home_tabs);
        assertEquals("Library", tabs.getTabAt(0).getText());
        assertEquals("Downloads", tabs.getTabAt(1).getText());
        // The library the launch stored, not the bundled one.
        assertTrue(shows(home, "Farming and Health"));
        assertTrue(shows(home, "Village News"));
        tabs.getTabAt(1).select();
        assertTrue(shows(home, "Your downloads"));
        // Selecting the Downloads tab replaces the library fragment, so library rows are gone and
        // the downloads row shows instead.
        assertFalse(shows(home, "Village News"));

        // Read from the action bar once it is inflated; menu waits until it has items.
        Menu menu = menu(home, androidx.appcompat.R.id.action_bar);
        home.onOptionsItemSelected(menu.findItem(R.id.menu_profile));
        assertEquals(UserRegistrationActivity.class.getName(), nextScreen().getComponent().getClassName());
        home.onOptionsItemSelected(menu.findItem(R.id.menu_about));
        Intent about = nextScreen();
        assertEquals(WebviewActivity.class.getName(), about.getComponent().getClassName());
        // About passes an empty url, which WebviewActivity takes as its own About page.
        assertEquals("", about.getStringExtra("url"));
        home.onOptionsItemSelected(menu.findItem(R.id.menu_help));
        // The tutorial url comes from the settings the local backend serves on port 8765.
        assertEquals("http://localhost:8765/media/tutorial.html", nextScreen().getStringExtra("url"));
    }

    @Test
    public void backInAFolderFirstReturnsToTheLibraryRoot() throws Exception {
        HomeActivity home = openHome();
        tapRow(home, "Farming and Health");
        assertTrue(shows(home, "Health Talks"));
        // The first Back inside a folder shows the toast and keeps the screen open; only the
        // second one finishes it.
        home.onBackPressed();
        assertEquals("Library home", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(home, "Village News"));
        assertFalse(shows(home, "Health Talks"));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Started again from the launcher, the library is stored anew; Back at its root still leaves.
        launchSplash(new Intent());
        HomeActivity again = launch(nextStarted());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /** Launcher without network -> the dialog's Cancel -> Home, for a registered user. */
    private HomeActivity openHomeOffline() throws Exception {
        // With no active network the launcher shows a dialog, and its negative button still goes
        // on to Home.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launchSplash(new Intent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return launch(nextScreen());
    }

    /**
     * With no network on the first run nothing was stored, so the bundled library shows, and the
     * up icon leaves the folder just as Back does.
     */
    @Test
    public void firstRunShowsTheBundledLibraryWhoseFoldersOpenAndUpReturns() throws Exception {
        register("Asha", "9876543210");
        HomeActivity home = openHomeOffline();
        assertTrue(shows(home, "Village news"));
        tapRow(home, "Farming");
        assertEquals("Farming: opening folder", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(home, "Farming tips"));
        assertFalse(shows(home, "Village news"));
        home.findViewById(R.id.icon_up).performClick();
        assertTrue(shows(home, "Village news"));
        assertFalse(shows(home, "Farming tips"));
    }

    @Test
    public void laterStartWithoutNetworkShowsTheLibraryStoredBefore() throws Exception {
        register("Asha", "9876543210");
        launchSplash(new Intent());
        nextStarted();
        // A new process: the saved file read by a fresh init.
        App.localData = new LocalData();
        App.localData.init(app);
        HomeActivity home = openHomeOffline();
        assertTrue(shows(home, "Farming and Health"));
        assertTrue(shows(home, "Village News"));
    }

    @Test
    public void sessionEntriesOfTheScreensArePostedAtTenAndPutBackWhenThePostFails() throws Exception {
        register("Asha", "9876543210");
        launchSplash(new Intent());
        // A controller is kept so that pause and resume can be driven to fire Home's session hooks
        // directly.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, nextScreen()).setup();
        openList(home.get(), "Village News");
        home.get().onOptionsItemSelected(menu(home.get(), androidx.appcompat.R.id.action_bar).findItem(R.id.menu_about));
        launch(nextScreen());
        int posted = sessionLog().size();
        // Each resume adds an entry and tries the post; at most ten cycles, so a post that never
        // happens ends in the wait's failure instead of a loop.
        for (int i = 0; i < 10 && !App.localData.sessionData.isEmpty(); i++) {
            home.pause().resume();
        }
        // Exactly one new log line, holding the entries of every screen visited since the launch.
        waitUntil(() -> sessionLog().size() == posted + 1 && app.tempSessionData.isEmpty());
        String body = sessionLog().get(posted);
        for (String screen : new String[] {"SplashActivity", "HomeActivity", "AudioListActivity", "WebviewActivity"}) {
            assertTrue(screen, body.contains(screen));
        }

        backend.stop();
        try {
            home.pause();
            // Starting from a pause, the test relies on the loop ending after a pause with nine
            // entries, so the next resume adds the tenth and starts the post.
            while (App.localData.sessionData.size() < 9) {
                home.resume().pause();
            }
            home.resume();
            assertTrue(App.localData.sessionData.isEmpty());
            waitUntil(() -> app.tempSessionData.isEmpty());
            // The post failed against the stopped backend, and all ten entries are back in
            // sessionData.
            assertEquals(10, App.localData.sessionData.size());
        } finally {
            // The backend is shared by every test in the run, so it is started again even when an
            // assertion fails.
            backend.start();
        }
        assertEquals(posted + 1, sessionLog().size());
    }

    private static List<String> sessionLog() {
        try {
            // The log sits in the backend's temporary store, and until the first post there is no
            // file, which reads as no lines.
            Path log = store.resolve("sessions.log");
            return Files.exists(log) ? Files.readAllLines(log) : List.of();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
