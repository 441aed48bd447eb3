package org.torteren.enablevaani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.torteren.enablevaani.activity.HomeActivity;
import org.torteren.enablevaani.activity.UserRegistrationActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Base of the tests of UserRegistrationActivity: its forms, used as a user does. */
public abstract class RegistrationScreen extends AppTest {

    /** The activities this test started, so that a finished one can be ended as Android does. */
    private final List<ActivityController<UserRegistrationActivity>> started = new ArrayList<>();

    UserRegistrationActivity start(Intent intent) {
        assertEquals(UserRegistrationActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<UserRegistrationActivity> controller =
                Robolectric.buildActivity(UserRegistrationActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    UserRegistrationActivity open() {
        return start(new Intent(app, UserRegistrationActivity.class));
    }

    /** Ends a finished activity as Android does: paused, stopped, destroyed, its windows gone. */
    void end(Activity finished) {
        assertTrue(finished.isFinishing());
        started.stream().filter(c -> c.get() == finished).forEach(c -> c.pause().stop().destroy());
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the screen shows this string resource, e.g. in a snackbar. */
    boolean showsText(Activity activity, int stringId) {
        shadowOf(Looper.getMainLooper()).idle();
        return shows(activity.getWindow().getDecorView(), app.getString(stringId));
    }

    /** The last code the backend sent to the number by SMS. */
    static String smsCode(String number) throws IOException {
        String code = null;
        for (String line : Files.readAllLines(store.resolve("sms.log"))) {
            if (line.startsWith(number + " ")) {
                code = line.substring(number.length() + 1);
            }
        }
        return code;
    }

    /** Fills the registration form and registers; returns the OTP form the activity relaunches on. */
    UserRegistrationActivity otpForm(Activity form, String name, String number) throws Exception {
        type(form, R.id.userName, name);
        type(form, R.id.phoneNumber, number);
        click(form, R.id.registration_button);
        Intent next = nextStarted();
        end(form);
        return start(next);
    }

    /** Registers through the forms, with the code the backend sent; returns the api key. */
    String registerThroughTheForms(String name, String number) throws Exception {
        UserRegistrationActivity otp = otpForm(open(), name, number);
        type(otp, R.id.edit_text_otp, smsCode(number));
        click(otp, R.id.otp_verify);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        end(otp);
        return prefs.getString("uuid");
    }
}
