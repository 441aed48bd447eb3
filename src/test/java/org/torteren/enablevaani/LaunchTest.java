/*
 * Drives the launcher screen against a local backend whose settings each test can change, then
 * checks which screen it routes to and what it stored on the way. Each test starts the launcher
 * with launchSplash and reads the screen it asked for with nextStarted. The version check's
 * dialogs appear only after the backend replies, so they are awaited with waitUntil before they
 * are read. The connectivity test cuts the network through the ConnectivityManager shadow. The
 * unreachable-backend test stops the backend and restarts it in a finally block, so later tests
 * still find it running.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.SplashActivity;
import org.torteren.enablevaani.activity.UserRegistrationActivity;

/** The launcher's version check, resource groups, dialogs and routing. */
public class LaunchTest extends AppTest {

    @Test
    public void sameVersionStoresResourceGroupsThenOpensRegistration() {
        // With the backend's default settings no version dialog appears. No user is registered, so
        // the route goes straight to registration and the launcher finishes.
        SplashActivity splash = launchSplash(new Intent());
        Intent next = nextStarted();
        assertEquals(UserRegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The backend's library replaced the bundled one.
        assertEquals("Community Radio", App.localData.resourcesWrapper.libraries_map.get(0).name);
        // The launcher records itself as the previous screen in prefs under prevScreen_status.
        assertEquals("splash", prefs.getString("prevScreen_status"));
    }

    @Test
    public void registeredUserGoesHome() {
        // Registering first is the only difference from the test above, and it changes the route
        // from registration to Home.
        register("Asha", "9876543210");
        launchSplash(new Intent());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void notificationLaunchHandsItsExtrasToHome() {
        // No user is registered here, yet a launch carrying a notification's type extras goes to
        // Home. The type_meta extras must reach Home's intent unchanged.
        Intent intent = new Intent().putExtra("type", "RL").putExtra("type_meta_1", "rl-1")
                .putExtra("type_meta_2", "it-12");
        launchSplash(intent);
        Intent next = nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rl-1", next.getStringExtra("type_meta_1"));
        assertEquals("it-12", next.getStringExtra("type_meta_2"));
    }

    @Test
    public void otherVersionOffersUpgradeAndCancelContinues() {
        // A latest_version other than the default only offers the upgrade. The minimum supported
        // version is left as it is, so the upgrade stays optional.
        backend.settings.setProperty("latest_version", "1.0.3");
        launchSplash(new Intent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.optionalUpgradeMessage), shadowOf(dialog).getMessage().toString());
        // Back leaves the choice open instead of leaving the launcher stuck.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Cancel continues the normal route; with nobody registered that is registration.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(UserRegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void otherVersionOkOpensTheUpgradeUrl() {
        backend.settings.setProperty("latest_version", "1.0.3");
        launchSplash(new Intent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button answers the upgrade offer with an ACTION_VIEW intent for the
        // backend's latest_version_url.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(backend.settings.getProperty("latest_version_url"), next.getDataString());
        // Choosing to upgrade leaves updateQuery set in prefs.
        assertTrue(prefs.getBoolean("updateQuery"));
    }

    @Test
    public void unsupportedVersionForcesTheUpgrade() {
        // A minimum above the installed version turns the optional offer into the forced message.
        backend.settings.setProperty("min_supported_version", "2.0.0");
        SplashActivity splash = launchSplash(new Intent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.forceUpgradeMessage), shadowOf(dialog).getMessage().toString());
        // No way past it but the upgrade.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        // While the forced dialog shows, the launcher starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheDialogsCancelContinuesWithoutRequests() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The dialog is then shown at once, so it is
        // read without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        launchSplash(new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(UserRegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The bundled library is still the one in use.
        assertEquals("Library", App.localData.resourcesWrapper.libraries_map.get(0).name);
        // No toast shows that no request was attempted, unlike the unreachable-backend case below.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreachableBackendShowsTheErrorsAndStillOpensTheNextScreen() {
        // With the backend stopped, requests are sent and fail. The connection_error_4 toast
        // reports the failure, the bundled library stays in use and the route still continues.
        backend.stop();
        try {
            launchSplash(new Intent());
            assertEquals(UserRegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertEquals(app.getString(R.string.connection_error_4), ShadowToast.getTextOfLatestToast());
            assertEquals("Library", App.localData.resourcesWrapper.libraries_map.get(0).name);
        } finally {
            // Restarting in finally means a failed assertion cannot leave the backend down for the
            // tests that follow.
            backend.start();
        }
    }
}
