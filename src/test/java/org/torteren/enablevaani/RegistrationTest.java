/*
 * Tests UserRegistrationActivity against the test backend. Covered paths: the launcher route to
 * the form, local input checks and a backend refusal, the OTP form's countdown with resend and
 * skip, verification that stores the api key and profile in prefs, reset back to a prefilled form,
 * and verification from an SMS Retriever broadcast. RegistrationScreen helpers fill and click the
 * forms. Each relaunch is started from the intent the previous screen started, after that screen
 * is ended. Sent codes are read from the backend's sms.log.
 */
package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.SplashActivity;
import org.torteren.enablevaani.activity.UserRegistrationActivity;

import java.nio.file.Files;
import java.time.Duration;

/** Registering with name and number, the OTP form, and the OTP read from the SMS. */
public class RegistrationTest extends RegistrationScreen {

    @Test
    public void registeringFromTheLauncherOpensTheOtpFormWithItsCountdown() throws Exception {
        // A launcher start without registration makes splash forward to the registration form.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        UserRegistrationActivity form = start(nextStarted());
        assertTrue(visible(form, R.id.layout_registration_form));

        UserRegistrationActivity otp = otpForm(form, "Asha", "9800000001");
        // A logged code shows the backend sent an SMS for this number. isRegistered stays false
        // until that code is verified.
        assertNotNull(smsCode("9800000001"));
        assertTrue(visible(otp, R.id.layout_otp_form));
        assertFalse(visible(otp, R.id.layout_registration_form));
        assertFalse(prefs.getBoolean("isRegistered"));

        TextView timer = otp.findViewById(R.id.time_rem);
        // After 61 seconds the timer still reads "02 : 5x", meaning 170 to 179 seconds remain, so
        // the count began between 231 and 240 seconds. After three more minutes, 241 seconds in
        // total, it has ended: the timer is hidden and resend and skip appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(timer.getText().toString().startsWith("02 : 5"));
        assertFalse(visible(otp, R.id.resend_otp));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(visible(otp, R.id.time_rem));
        assertTrue(visible(otp, R.id.resend_otp));
        assertTrue(visible(otp, R.id.skip_otp));
    }

    @Test
    public void registrationFormRefusesBadInputAndTheBackendsRefusal() {
        UserRegistrationActivity form = open();
        // A whitespace-only name is rejected on the phone before any request is made.
        type(form, R.id.userName, "  ");
        type(form, R.id.phoneNumber, "9800000002");
        click(form, R.id.registration_button);
        assertTrue(showsText(form, R.string.error_invalid_name));

        type(form, R.id.userName, "Ravi");
        // A nine-digit number is rejected locally in the same way.
        type(form, R.id.phoneNumber, "980000000");
        click(form, R.id.registration_button);
        assertTrue(showsText(form, R.string.error_invalid_phoneNumber));
        // Neither sent a request.
        assertNull(ShadowDialog.getLatestDialog());

        // Ten characters, but not ten digits: the backend refuses.
        type(form, R.id.phoneNumber, "98000-0002");
        // This input passes the local check, so the request goes out. After the refusal, the
        // progress dialog is closed, neither number_pre nor registerQuery is stored, and no next
        // screen starts.
        click(form, R.id.registration_button);
        waitUntil(() -> showsText(form, R.string.error_registration_failed));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", prefs.getString("number_pre"));
        assertFalse(prefs.getBoolean("registerQuery"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otpVerificationStoresTheApiKeyAndGoesHome() throws Exception {
        UserRegistrationActivity otp = otpForm(open(), "Meena", "9800000003");
        // An empty code fails locally before any request, so no progress dialog is added.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(otp, R.id.otp_verify);
        assertTrue(showsText(otp, R.string.error_invalid_otp_user_error));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        String code = smsCode("9800000003");
        // Builds a code that surely differs from the sent one: 12345, or 54321 if 12345 happens to
        // be the sent code.
        type(otp, R.id.edit_text_otp, code.equals("12345") ? "54321" : "12345");
        click(otp, R.id.otp_verify);
        waitUntil(() -> showsText(otp, R.string.error_invalid_otp));
        assertFalse(prefs.getBoolean("isRegistered"));

        type(otp, R.id.edit_text_otp, code);
        click(otp, R.id.otp_verify);
        // On success the home screen starts. The api key stored under uuid has 36 characters, the
        // length of a UUID's canonical text form, and name and number are saved with it.
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs.getBoolean("isRegistered"));
        assertFalse(prefs.getBoolean("registerQuery"));
        assertEquals(36, prefs.getString("uuid").length());
        assertEquals("Meena", prefs.getString("name"));
        assertEquals("9800000003", prefs.getString("number"));
    }

    @Test
    public void afterTheCountdownResendSendsANewCode() throws Exception {
        UserRegistrationActivity otp = otpForm(open(), "Gita", "9800000004");
        // Four minutes lies past the countdown's end (see the first test), so the resend button is
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        click(otp, R.id.resend_otp);
        waitUntil(() -> showsText(otp, R.string.success_otp_resent));
        // Two sms.log lines for this number, the first code and the resent one, confirm that a new
        // SMS went out.
        assertEquals(2, Files.readAllLines(store.resolve("sms.log")).stream()
                .filter(line -> line.startsWith("9800000004 ")).count());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A fresh countdown.
        assertTrue(visible(otp, R.id.time_rem));
        assertFalse(visible(otp, R.id.resend_otp));
        assertFalse(visible(otp, R.id.skip_otp));
        // registerQuery stays true because the OTP is still pending; the skip test shows that
        // skipping clears this pending state.
        assertTrue(prefs.getBoolean("registerQuery"));
    }

    @Test
    public void skippingRegistrationOrTheOtpGoesHome() throws Exception {
        UserRegistrationActivity form = open();
        // Skipping the registration form goes home and finishes the form.
        click(form, R.id.registration_skip_button);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(form.isFinishing());

        UserRegistrationActivity otp = otpForm(open(), "Lata", "9800000006");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // The skip button is tapped only after the countdown, when it becomes visible. Skipping
        // leaves the user unregistered.
        click(otp, R.id.skip_otp);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(prefs.getBoolean("isRegistered"));
        // The next visit opens the registration form, not the OTP form.
        UserRegistrationActivity again = open();
        assertTrue(visible(again, R.id.layout_registration_form));
        assertFalse(visible(again, R.id.layout_otp_form));
    }

    @Test
    public void resetDetailsReturnsToTheFormPrefilled() throws Exception {
        UserRegistrationActivity otp = otpForm(open(), "Kiran", "9800000005");
        // Reset starts a new registration activity. The OTP form is ended before the new one
        // starts, so its lifecycle and dialogs do not overlap the new form.
        click(otp, R.id.reset_details);
        Intent next = nextStarted();
        end(otp);
        UserRegistrationActivity form = start(next);
        assertTrue(visible(form, R.id.layout_registration_form));
        assertEquals("Kiran", ((EditText) form.findViewById(R.id.userName)).getText().toString());
        assertEquals("9800000005", ((EditText) form.findViewById(R.id.phoneNumber)).getText().toString());
        assertFalse(prefs.getBoolean("registerQuery"));
        // Only once: a later visit starts empty.
        assertEquals("", ((EditText) open().findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void otpReadFromTheSmsIsVerified() throws Exception {
        UserRegistrationActivity otp = otpForm(open(), "Nisha", "9800000007");
        String code = smsCode("9800000007");
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // The broadcast carries a success status and an SMS text with the code among other words.
        // The activity has to extract the code, fill the field and verify on its own.
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your verification code is " + code + " xyz");
        int dialogs = ShadowDialog.getShownDialogs().size();
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
        // Idling the main looper delivers the broadcast and runs the verification it triggers
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, ((EditText) otp.findViewById(R.id.edit_text_otp)).getText().toString());
        // Verified once: one "verifying" dialog.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs.getBoolean("isRegistered"));
        assertEquals("Nisha", prefs.getString("name"));
    }
}
