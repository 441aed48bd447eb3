/*
 * Shows the library or the downloads list in one container, switching fragments as the tabs
 * change, and opens the player when started from a notification. The tab listener is registered
 * before any tab exists, so the automatic selection of the first tab already reaches showTab. Each
 * resume and pause adds an entry to the session data in App.localData, and only onResume also
 * tries to post it. Every context the screen uses is wrapped first by AppUtil's locale update.
 */
package org.torteren.enablevaani.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.fragment.Download;
import org.torteren.enablevaani.fragment.Library;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.helper.LocalData;

/**
 * Main screen with the Library and Downloads tabs, and a menu to the profile, About and Help.
 * Opened from a notification ("type" RL), it opens the notification's list at its item.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        TabLayout tabs = findViewById(R.id.home_tabs);
        // Registered before the tabs are added; added after, the first tab's automatic selection
        // would go unheard and the container would stay empty until a tab was tapped.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Adding the first tab selects it, which shows the library.
        tabs.addTab(tabs.newTab().setText(R.string.tab_library));
        tabs.addTab(tabs.newTab().setText(R.string.tab_downloads));

        Bundle extras = getIntent().getExtras();
        // The check on savedInstanceState keeps a recreated screen, such as after rotation, from
        // opening the player a second time; the list id comes from type_meta_1 and the item id
        // defaults to "".
        if (savedInstanceState == null && extras != null && "RL".equals(extras.getString("type"))) {
            AppUtil.goToPlayActivity(extras.getString("type_meta_1"), extras.getString("type_meta_2", ""), true);
        }
    }

    private void showTab(int position) {
        // Position 0 gives the library and any other gives the downloads, each time as a new
        // fragment, so a library folder that was open is left when the tabs are switched.
        Fragment fragment = position == 0 ? new Library() : new Download();
        // commitNow applies the swap at once, so onBackPressed finds the current fragment in
        // home_container straight after a tab change.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, fragment).commitNow();
    }

    /**
     * Opens a resource list in the player, loading it first when it isn't cached.
     */
    public void goToPlayActivity(String resourceListId) {
        // Passes no item id and false, where the notification path passes its item id and true.
        AppUtil.goToPlayActivity(resourceListId, "", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_profile) {
            startActivity(new Intent(this, UserRegistrationActivity.class));
            return true;
        }
        // About and Help share one screen and differ only in the url extra: "" for About and the
        // stored tutorial_url for Help.
        if (id == R.id.menu_about || id == R.id.menu_help) {
            // WebviewActivity shows its own About page for an empty url.
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("url", id == R.id.menu_help ? App.localData.resourcesWrapper.tutorial_url : "");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Back in a library folder first returns to the library's root.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.home_container);
        // resetToLibraryHome reports whether it used the press; false, at the library root or on
        // the Downloads tab, lets the screen finish.
        if (current instanceof Library && ((Library) current).resetToLibraryHome()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("METHOD", "ONRESUME"));
        // Posting follows the add, so the resume entry is already counted; onPause adds without
        // posting, so its entry waits for the next resume.
        AppUtil.postSessionData(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        App.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("METHOD", "ONPAUSE"));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtil.updateBaseContextLocale(newBase));
    }
}
