/*
 * Each test builds one screen straight from Robolectric, not through the launcher, and checks what
 * it shows right after setup: Home's library and downloads tabs, the registration form with the
 * OTP form hidden, the web page with and without a url, and the list screen running on a resource
 * list put into App by hand. The tests rely on AppTest's backend on port 8765 and its fresh App
 * for each test.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.UserRegistrationActivity;
import org.torteren.enablevaani.activity.WebviewActivity;
import org.torteren.enablevaani.model.ResourceList;

import java.nio.file.Files;

/** Every screen opens with its resources and classes in place. */
public class ScreensTest extends AppTest {

    @Test
    public void homeShowsBothTabs() {
        // Built with no intent, so Home's tabs are checked without the splash path's version
        // check.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        assertTrue(shows(root, "Library"));
        assertTrue(home.findViewById(R.id.libraryList).isShown());
        TabLayout tabs = home.findViewById(R.id.home_tabs);
        // Selecting the second tab must bring the downloads list into view in place of the library
        // list.
        tabs.getTabAt(1).select();
        assertTrue(home.findViewById(R.id.downloadList).isShown());
        // The downloads text is waited for on the looper rather than asserted at once, so it may
        // appear only after setup returns.
        waitUntil(() -> shows(root, app.getString(R.string.your_downloads)));
    }

    @Test
    public void registrationShowsItsForm() {
        UserRegistrationActivity registration = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        assertTrue(registration.findViewById(R.id.layout_registration_form).isShown());
        assertFalse(registration.findViewById(R.id.layout_otp_form).isShown());
    }

    @Test
    public void webPageWithAndWithoutUrl() {
        // The url points at the backend started in AppTest.
        String url = "http://localhost:8765/media/tutorial.html";
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", url)).setup().get();
        // The WebView shadow records the last url handed to it, so this checks the url the screen
        // loaded.
        assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertFalse(page.findViewById(R.id.enablevaaniHeading).isShown());

        // An empty url gives the other layout: the heading and the version string are shown.
        WebviewActivity about = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", "")).setup().get();
        assertTrue(about.findViewById(R.id.enablevaaniHeading).isShown());
        assertTrue(shows(about.getWindow().getDecorView(), app.getString(R.string.app_version)));
    }

    @Test
    public void listScreenOpensOnTheListHeldInApp() throws Exception {
        // The list comes from the backend's own data file, so the screen gets the same items the
        // backend serves.
        ResourceList list = new Gson().fromJson(Files.readString(DATA.resolve("resourcelists/rl-1.json")), ResourceList.class);
        list.removeNullsFromItems(app);
        // The screen is built with no intent, so it can only get the list and items through these
        // two App fields.
        app.currentResourceList = list;
        app.onPlayItems.addAll(list.getItem_List());
        AudioListActivity screen = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        // Only the storage permission is asked for; a failed setup would restart from the splash.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals(list.getName(), screen.getSupportActionBar().getTitle());
        // Here each item of the list must become one row of the adapter.
        assertEquals(list.getItem_List().size(), ((androidx.recyclerview.widget.RecyclerView) screen.findViewById(R.id.audioList)).getAdapter().getItemCount());
    }
}
