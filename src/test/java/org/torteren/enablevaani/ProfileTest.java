/*
 * Edits a registered user's profile on UserRegistrationActivity using RegistrationScreen's
 * helpers. Each outcome is checked in two places: the app's prefs, and the backend's
 * users.properties store read through backendField. A change therefore counts only if it is kept
 * locally and accepted remotely. registerThroughTheForms returns the api key that names the user's
 * record in that store. A name-only change and the detailed profile post at once. A number change
 * relaunches the activity on an OTP form, and the old number stays in prefs until the code is
 * verified. A reset or a refused update leaves the pending number_pre and name_pre values empty.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.UserRegistrationActivity;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/** A registered user's profile, basic and detailed, and the rules its updates rest on. */
public class ProfileTest extends RegistrationScreen {

    /** What the backend keeps of the user with this api key. */
    static String backendField(String apiKey, String field) throws Exception {
        // The store file is read anew on every call, so it reflects the backend's writes since the
        // last read.
        Properties users = new Properties();
        try (InputStream in = Files.newInputStream(store.resolve("users.properties"))) {
            users.load(in);
        }
        // Entries are keyed by the api key, a dot and the field name; an unknown key gives null.
        return users.getProperty(apiKey + "." + field);
    }

    static String text(UserRegistrationActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Opens the profile and changes the number; returns the OTP form the activity relaunches on. */
    UserRegistrationActivity numberChanged(String number) throws Exception {
        UserRegistrationActivity profile = open();
        type(profile, R.id.update_phoneNumber, number);
        click(profile, R.id.update_basic_profile);
        // The profile asks for its own relaunch rather than switching forms in place. The old
        // instance is ended before the new one starts, so only one profile is live.
        Intent next = nextStarted();
        end(profile);
        UserRegistrationActivity otp = start(next);
        assertTrue(visible(otp, R.id.layout_otp_form));
        return otp;
    }

    @Test
    public void aNameOnlyChangeUpdatesAtOnce() throws Exception {
        String key = registerThroughTheForms("Suresh", "9810000001");
        UserRegistrationActivity profile = open();
        assertTrue(visible(profile, R.id.layout_update_form));
        assertFalse(visible(profile, R.id.layout_registration_form));
        assertEquals("Suresh", text(profile, R.id.update_userName));
        assertEquals("9810000001", text(profile, R.id.update_phoneNumber));

        click(profile, R.id.update_basic_profile);
        // Submitting unchanged values only shows nothing_to_update.
        assertTrue(showsText(profile, R.string.nothing_to_update));

        type(profile, R.id.update_userName, "Suresh Kumar");
        click(profile, R.id.update_basic_profile);
        // A name change goes Home at once, with no OTP step.
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(showsText(profile, R.string.update_confirmed));
        assertEquals("Suresh Kumar", prefs.getString("name"));
        // The name change leaves updateQuery false.
        assertFalse(prefs.getBoolean("updateQuery"));
        assertEquals("Suresh Kumar", backendField(key, "name"));
    }

    @Test
    public void aChangedNumberIsVerifiedThroughTheOtpForm() throws Exception {
        String key = registerThroughTheForms("Farida", "9810000002");
        UserRegistrationActivity otp = numberChanged("9810000012");
        // The number stays the old one until the code is verified.
        assertEquals("9810000002", prefs.getString("number"));
        type(otp, R.id.edit_text_otp, smsCode("9810000012"));
        // A first try that can't reach the backend; the retry sends the same new number.
        backend.stop();
        try {
            click(otp, R.id.otp_verify);
            // Once the progress dialog closes, the failed attempt is over and the backend can be
            // restarted.
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            backend.start();
        }
        // The retry succeeds with the same code, because the pending number was kept through the
        // failure.
        click(otp, R.id.otp_verify);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("9810000012", prefs.getString("number"));
        assertEquals("Farida", prefs.getString("name"));
        // The api key is unchanged, so the update edits the existing record rather than
        // registering again.
        assertEquals(key, prefs.getString("uuid"));
        assertFalse(prefs.getBoolean("updateQuery"));
        assertEquals("9810000012", backendField(key, "number"));
    }

    @Test
    public void theDetailedProfileIsPostedAndKept() throws Exception {
        String key = registerThroughTheForms("Kavita", "9810000003");
        // First with no gender chosen: it is posted empty.
        UserRegistrationActivity first = open();
        click(first, R.id.toogleToDetailedProfile);
        click(first, R.id.update_detailed_profile);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With no gender chosen, an empty string is stored for it.
        assertEquals("", backendField(key, "gender"));
        // Each visit is ended before the next open, so the helpers find the new instance.
        end(first);

        UserRegistrationActivity profile = open();
        click(profile, R.id.toogleToDetailedProfile);
        type(profile, R.id.short_description, "Farmer");
        type(profile, R.id.long_description, "Grows millet");
        type(profile, R.id.state, "Rajasthan");
        type(profile, R.id.age, "34");
        click(profile, R.id.radio_gender_female);
        type(profile, R.id.address, "Main road 4");
        type(profile, R.id.email, "kavita@example.org");
        type(profile, R.id.district, "Ajmer");
        type(profile, R.id.block, "Kishangarh");
        // The spaces around the referral code are trimmed before it is kept.
        type(profile, R.id.referralCode, " REF42 ");
        click(profile, R.id.update_detailed_profile);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        String[][] saved = {{"shortDesc", "Farmer"}, {"longDesc", "Grows millet"}, {"state", "Rajasthan"},
                {"age", "34"}, {"gender", "FEMALE"}, {"address", "Main road 4"}, {"email", "kavita@example.org"},
                {"district", "Ajmer"}, {"block", "Kishangarh"}};
        for (String[] field : saved) {
            assertEquals(field[1], prefs.getString(field[0]));
            assertEquals(field[1], backendField(key, field[0]));
        }
        assertEquals("REF42", prefs.getString("referral_code"));
        // The referral code reaches the backend inside attributesDataPacket as name:value.
        assertEquals("referral_code:REF42", backendField(key, "attributesDataPacket"));
        // The backend's id field for the user holds the phone number.
        assertEquals("9810000003", backendField(key, "id"));
        // A successful detailed update sets isUpdated.
        assertTrue(prefs.getBoolean("isUpdated"));
        end(profile);

        // The next visit shows what was saved.
        UserRegistrationActivity again = open();
        assertEquals("Grows millet", text(again, R.id.long_description));
        assertEquals("34", text(again, R.id.age));
        assertEquals("Kishangarh", text(again, R.id.block));
        assertTrue(((RadioButton) again.findViewById(R.id.radio_gender_female)).isChecked());
    }

    @Test
    public void theToggleButtonsSwapBasicAndDetailedSections() {
        register("Asha", "9810000004");
        UserRegistrationActivity profile = open();
        assertTrue(visible(profile, R.id.basic_profile_layout));
        assertFalse(visible(profile, R.id.detailed_profile_layout));
        click(profile, R.id.toogleToDetailedProfile);
        assertFalse(visible(profile, R.id.basic_profile_layout));
        assertTrue(visible(profile, R.id.detailed_profile_layout));
        assertTrue(visible(profile, R.id.stickyButtonsDetailedView));
        click(profile, R.id.toogleToBasicProfile);
        assertTrue(visible(profile, R.id.basic_profile_layout));
        assertFalse(visible(profile, R.id.detailed_profile_layout));
        assertFalse(visible(profile, R.id.stickyButtonsDetailedView));
    }

    @Test
    public void refusedUpdatesShowTheFailureAndChangeNothing() throws Exception {
        // A wrong code for a changed number.
        registerThroughTheForms("Bina", "9810000006");
        UserRegistrationActivity otp = numberChanged("9810000016");
        String code = smsCode("9810000016");
        // Picks a code that must differ from the real one: 54321 if the real code is 12345,
        // otherwise 12345.
        type(otp, R.id.edit_text_otp, code.equals("12345") ? "54321" : "12345");
        click(otp, R.id.otp_verify);
        waitUntil(() -> showsText(otp, R.string.error_invalid_otp));
        // A rejected code leaves the committed number in place.
        assertEquals("9810000006", prefs.getString("number"));

        // A key the backend doesn't know: it refuses both updates.
        register("Asha", "9810000005");
        UserRegistrationActivity profile = open();
        type(profile, R.id.update_userName, "Asha Devi");
        click(profile, R.id.update_basic_profile);
        waitUntil(() -> showsText(profile, R.string.error_update_failed));
        // The refused basic update leaves the name as it was, with no pending name_pre kept.
        assertEquals("Asha", prefs.getString("name"));
        assertEquals("", prefs.getString("name_pre"));

        click(profile, R.id.toogleToDetailedProfile);
        click(profile, R.id.radio_gender_male);
        click(profile, R.id.update_detailed_profile);
        // The refused detailed update ends when its progress dialog closes. isUpdated stays false
        // and no screen is started.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs.getBoolean("isUpdated"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPendingUpdateIsVerifiedBeforeARegistration() throws Exception {
        String key = registerThroughTheForms("Mohan", "9810000007");
        UserRegistrationActivity otp = numberChanged("9810000017");
        // A registration left pending too: the code is the update's.
        prefs.putBoolean("registerQuery", true);
        type(otp, R.id.edit_text_otp, smsCode("9810000017"));
        // With both updateQuery and registerQuery set, verification takes the update path, so the
        // existing record gets the new number.
        click(otp, R.id.otp_verify);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("9810000017", prefs.getString("number"));
        assertEquals("9810000017", backendField(key, "number"));
    }

    @Test
    public void resetDuringAnUpdateClearsThePendingValues() throws Exception {
        registerThroughTheForms("Usha", "9810000008");
        UserRegistrationActivity otp = numberChanged("9810000018");
        click(otp, R.id.reset_details);
        Intent next = nextStarted();
        end(otp);
        // Reset clears both pending values and the updateQuery flag.
        assertEquals("", prefs.getString("number_pre"));
        assertEquals("", prefs.getString("name_pre"));
        assertFalse(prefs.getBoolean("updateQuery"));
        // Back on the profile with the committed values.
        UserRegistrationActivity profile = start(next);
        assertTrue(visible(profile, R.id.layout_update_form));
        // The form shows the committed number again, not the one that was pending.
        assertEquals("9810000008", text(profile, R.id.update_phoneNumber));
        assertEquals("9810000008", prefs.getString("number"));
    }
}
