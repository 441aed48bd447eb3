/*
 * Drives the list screen's share icons on list rl-1, opened through Home by ListScreenTest, for a
 * registered user. Forwarding goes from the row's share icon to a chooser around a phone-number
 * pick; the picked row is read from the Contacts provider, confirmed in a dialog, and the backend
 * then logs the forward to forwards.log in its store. The WhatsApp and Facebook icons send a
 * plain-text share naming item11. Packages put on the shadow package manager decide which Facebook
 * target exists.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.torteren.enablevaani.activity.AudioListActivity;

import java.nio.file.Files;
import java.nio.file.Path;

/** Forwarding an item to a phone contact, and sharing it to WhatsApp or Facebook. */
public class SharingTest extends ListScreenTest {

    /** The phone's contacts: phone-number row 7 holds a number, other rows hold none. */
    public static class Contacts extends ContentProvider {
        /**
         * Projection, selection and order are ignored: the cursor always has the single
         * Phone.NUMBER column. Only a uri whose last segment is "7" gets a row; any other row,
         * such as 8, yields an empty cursor, which the second forwarding test uses as a contact
         * without a number.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.NUMBER});
            if ("7".equals(uri.getLastPathSegment())) {
                // The test expects the confirmation to show this as "919876543210", digits only.
                cursor.addRow(new Object[] {"+91 98765-43210"});
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as started; the write methods change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void contacts() {
        // Registered under the contacts authority before each test, after AppTest's own setup, so
        // queries on Phone.CONTENT_URI reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Taps the row's share icon and answers the contact chooser with this phone-number row. */
    private ShadowActivity.IntentForResult pickContact(AudioListActivity list, int position) {
        row(list, position, R.id.iconShare).performClick();
        // The chooser is started for a result; keeping its intent lets receiveResult answer that
        // same request.
        return shadowOf(list).getNextStartedActivityForResult();
    }

    private static Uri contact(String row) {
        // For example, row "7" gives Phone.CONTENT_URI with "/7" appended, the last segment that
        // Contacts checks.
        return Uri.withAppendedPath(Phone.CONTENT_URI, row);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The shadow package manager then reports the package as installed, which the Facebook
        // test needs.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Row 0 of rl-1 carries item11, so both the WhatsApp and Facebook shares must quote its title
     * and link to its audio file.
     */
    private void assertSharesItem11(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\"New water pump at the school\""));
        assertTrue(text, text.contains("http://localhost:8765/audio?i=item11.mp3&d="));
    }

    @Test
    public void forwardAnItemToAPickedContact() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        ShadowActivity.IntentForResult chooser = pickContact(list, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.getType());

        // Answering with row 7 gives a number, so the confirmation dialog must follow.
        shadowOf(list).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(contact("7")));
        assertEquals(app.getString(R.string.prompt_confirm_forwarding) + " \"919876543210\" ?", message(dialog()));
        yes();
        Path forwards = store.resolve("forwards.log");
        // The backend writes the log after a network request, so the test waits on the looper
        // until the expected line is there.
        waitUntil(() -> Files.exists(forwards) && read(forwards).contains("12 919876543210\n"));
    }

    /**
     * IOException is turned into an AssertionError so that read can be called inside waitUntil's
     * BooleanSupplier, which cannot throw checked exceptions.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void forwardingNeedsAPickedNumberAndARegisteredUser() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        ShadowActivity.IntentForResult chooser = pickContact(list, 0);
        // A cancelled pick must not show the confirmation dialog.
        shadowOf(list).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFalse(dialog().isShowing());

        chooser = pickContact(list, 0);
        shadowOf(list).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(contact("8")));
        assertFalse(dialog().isShowing());
        // Row 8 has no number, so the screen shows this toast instead of asking.
        assertEquals(app.getString(R.string.connection_error_3), ShadowToast.getTextOfLatestToast());

        // With the flag cleared, the same tap must send the user to registration and close the
        // list.
        prefs.putBoolean("isRegistered", false);
        row(list, 0, R.id.iconShare).performClick();
        assertRegistrationRequested(list);
    }

    @Test
    public void shareToWhatsAppOrSayItIsMissing() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        row(list, 0, R.id.iconWhatsapp).performClick();
        Intent share = nextStarted();
        // The share is aimed at the WhatsApp package directly.
        assertEquals("com.whatsapp", share.getPackage());
        assertSharesItem11(share);

        // On a phone where nothing answers the share.
        shadowOf(app).checkActivities(true);
        row(list, 0, R.id.iconWhatsapp).performClick();
        // Once startActivity fails for an intent nothing resolves, the screen must answer with the
        // whatsapp_error toast.
        assertEquals(app.getString(R.string.whatsapp_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToFacebookOnlyWhenItsAppIsInstalled() throws Exception {
        register("Asha", "9876543210");
        AudioListActivity list = openList("rl-1");
        row(list, 0, R.id.iconFacebook).performClick();
        assertEquals(app.getString(R.string.facebook_app_not_exist), ShadowToast.getTextOfLatestToast());
        // Without Facebook installed, nothing may be started.
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.facebook.katana");
        // A new list screen is opened after each package change, and its icons are tapped on that
        // screen.
        list = openList("rl-1");
        row(list, 0, R.id.iconFacebook).performClick();
        Intent share = nextStarted();
        assertEquals("com.facebook.katana", share.getPackage());
        assertSharesItem11(share);

        // Facebook's services package hands the share to the Facebook app.
        shadowOf(app.getPackageManager()).deletePackage("com.facebook.katana");
        install("com.facebook.services");
        list = openList("rl-1");
        row(list, 0, R.id.iconFacebook).performClick();
        // With only the services package installed, the share still targets com.facebook.katana.
        assertEquals("com.facebook.katana", nextStarted().getPackage());
    }
}
