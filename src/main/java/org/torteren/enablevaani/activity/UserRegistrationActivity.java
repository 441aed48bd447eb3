/*
 * Walks a user through phone-number registration, OTP verification and profile updates, choosing
 * one of three layouts in onCreate from flags kept in AppSharedPreference. Each server call is a
 * single-attempt Volley form POST whose reply is re-decoded to UTF-8, parsed as JSON and checked
 * for success. On success most flows store the outcome in preferences and either restart this
 * activity or open HomeActivity, so the next onCreate reads the new state. The *_pre keys hold a
 * pending name and number between steps, while registerQuery and updateQuery tell verification
 * which endpoint to call.
 */
package org.torteren.enablevaani.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.chaos.view.PinView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import io.github.erehmi.countdown.CountDownTask;
import io.github.erehmi.countdown.CountDownTimers;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.helper.AppSharedPreference;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.helper.LocalData;
import org.torteren.enablevaani.helper.VolleyHelper;
import org.json.JSONObject;

public class UserRegistrationActivity extends AppCompatActivity{
    EditText userName, phoneNumber, referralCode;
    LinearLayout registrationLayout, otpLayout, updateLayout;
    ImageView headerImage;
    TextView otp_timer, otp_timer_label, resend_otp, skip_otp;
    PinView editText_otp;
    TextView skip_registration_btn;
    Button register_btn, reset_details_btn, otp_verify_btn, update_basic_profile_btn, update_detailed_profile_btn, toggle_to_detailed_profile_btn, toggle_to_basic_profile_btn;
    Intent intent_redirectScreen;
    AppSharedPreference sharedPref;
    RequestQueue requestQueue;
    App app;
    /**
     * Trimmed form values captured when Register is pressed; the request's getParams and its
     * success handler both read these fields, so they use the values as they were at that click.
     */
    String input_username, input_phoneNumber;
    String r_code;
    Snackbar error_snack, ui_update_snack;
    BroadcastReceiver otp_rcv_sms_retriever;
    /**
     * Reassigned by every network call before it is shown; the failure helpers dismiss whatever
     * dialog this field holds, so each call must set it before any helper can run.
     */
    private MaterialDialog network_progress;
    /**
     * Created only when onCreate opens the OTP screen; generate_otp_countdown relies on it, so the
     * countdown may only be started from that screen.
     */
    CountDownTask countDownTask;

    // --------------------------------------------------- DetailedProfile --------------------------------------------------------------------------------
    EditText update_userName, update_phoneNumber, short_desc, long_desc, state, age,
            address, email, district, block;
    ImageView displayPicture;
    LinearLayout basicProfile, detailedProfile, stickyButtonViews;
    /**
     * Filled by onActivityResult with the MediaStore file path of the picked image; empty until a
     * picture is chosen.
     */
    String displayPicturePath = "";
    RadioGroup genderRadioGroup;
    RadioButton radio_male, radio_female;
    /**
     * Request code for the image picker; onActivityResult handles only results tagged with this
     * value.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * Shared by both toggle buttons; toggleProfileTypes decides the direction from which profile
     * section is currently visible.
     */
    private View.OnClickListener profileToggler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleProfileTypes(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);

        // Every lookup below needs the layout set above; onCreate turns on at most one of the
        // three form layouts, so the others keep the visibility the layout gives them.
        userName = findViewById(R.id.userName);
        phoneNumber = findViewById(R.id.phoneNumber);
        referralCode = findViewById(R.id.referralCode);
        registrationLayout = findViewById(R.id.layout_registration_form);
        otpLayout = findViewById(R.id.layout_otp_form);
        updateLayout = findViewById(R.id.layout_update_form);
        headerImage = findViewById(R.id.registration_logo);
        otp_timer = findViewById(R.id.time_rem);
        otp_timer_label = findViewById(R.id.time_rem_label);
        editText_otp = findViewById(R.id.edit_text_otp);
        resend_otp = findViewById(R.id.resend_otp);
        skip_otp = findViewById(R.id.skip_otp);

        {// DetailedProfile UI elements
            update_userName = findViewById(R.id.update_userName);
            update_phoneNumber = findViewById(R.id.update_phoneNumber);
            short_desc = findViewById(R.id.short_description);
            long_desc = findViewById(R.id.long_description);
            state = findViewById(R.id.state);
            age = findViewById(R.id.age);
            genderRadioGroup = findViewById(R.id.radioGroup_gender);
            address = findViewById(R.id.address);
            email = findViewById(R.id.email);
            district = findViewById(R.id.district);
            block = findViewById(R.id.block);
            displayPicture = findViewById(R.id.profile_image);
            radio_male = findViewById(R.id.radio_gender_male);
            radio_female = findViewById(R.id.radio_gender_female);
            basicProfile = findViewById(R.id.basic_profile_layout);
            detailedProfile = findViewById(R.id.detailed_profile_layout);
            stickyButtonViews = findViewById(R.id.stickyButtonsDetailedView);
        }

        skip_registration_btn = findViewById(R.id.registration_skip_button);
        register_btn = findViewById(R.id.registration_button);
        reset_details_btn = findViewById(R.id.reset_details);
        otp_verify_btn = findViewById(R.id.otp_verify);

        update_basic_profile_btn = findViewById(R.id.update_basic_profile);
        toggle_to_detailed_profile_btn = findViewById(R.id.toogleToDetailedProfile);
        update_detailed_profile_btn = findViewById(R.id.update_detailed_profile);
        toggle_to_basic_profile_btn = findViewById(R.id.toogleToBasicProfile);

        skip_registration_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipRegistration(view);
            }
        });
        register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerUser(view);
            }
        });
        reset_details_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetUserDetails(view);
            }
        });
        otp_verify_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otpVerification(view);
            }
        });

        {//detailedProfile
            update_basic_profile_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateBasicProfile(view);
                }
            });
            toggle_to_basic_profile_btn.setOnClickListener(profileToggler);
            update_detailed_profile_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateDetailedProfile(view);
                }
            });
            toggle_to_detailed_profile_btn.setOnClickListener(profileToggler);
        }

        skip_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipOtp(view);
            }
        });
        resend_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendOtp(view);
            }
        });

        {//DetailedProfile
            displayPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDisplayPicture(view);
                }
            });
            // The picture view starts hidden; its click handler stays attached for whenever it is
            // shown.
            displayPicture.setVisibility(View.GONE);
        }

        // The preference store must be obtained before the flag checks below and before any click
        // handler runs, since every handler reads or writes it.
        sharedPref = AppSharedPreference.getInstance(getApplication());

        // When opened from a notification, onCreate returns here. No layout is made visible.
        if(sharedPref.getBoolean("is_from_notifications") == true)
            return;
        else {

            // Three-way choice: a pending registration or update with prevScreen_status verify_otp
            // shows the OTP screen; otherwise a registered user sees the update form and anyone
            // else the registration form. For example, after skipOtp clears prevScreen_status
            // while registerQuery is still true, the first test fails and isRegistered false leads
            // to the registration form.
            String prevScreen_status = sharedPref.getString("prevScreen_status");
            if ((sharedPref.getBoolean("registerQuery") == true || sharedPref.getBoolean("updateQuery") == true) && prevScreen_status.equals("verify_otp")) {
                otpLayout.setVisibility(View.VISIBLE);
                // The countdown task is created here, before generate_otp_countdown uses it, and
                // the SMS Retriever is started so an incoming code can be picked up without
                // typing.
                countDownTask = CountDownTask.create();
                generate_otp_countdown();
                setupSMS_Retriever();
            } else {
                if (sharedPref.getBoolean("isRegistered") == true) {
                    updateLayout.setVisibility(View.VISIBLE);
                    update_phoneNumber.setText(sharedPref.getString("number"));
                    update_userName.setText(sharedPref.getString("name"));
                    //detailed profile
                    if (sharedPref.getBoolean("isUpdated") == true) {
                        String genderItemFromSharedPref = "";
                        short_desc.setText(sharedPref.getString("shortDesc"));
                        long_desc.setText(sharedPref.getString("longDesc"));
                        state.setText(sharedPref.getString("state"));
                        // Only the exact strings MALE and FEMALE check a radio button; an empty or
                        // other value leaves both unchecked.
                        genderItemFromSharedPref = sharedPref.getString("gender");
                        if (genderItemFromSharedPref.equals("MALE"))
                            radio_male.setChecked(true);
                        else if (genderItemFromSharedPref.equals("FEMALE"))
                            radio_female.setChecked(true);

                        age.setText(sharedPref.getString("age"));
                        address.setText(sharedPref.getString("address"));
                        email.setText(sharedPref.getString("email"));
                        district.setText(sharedPref.getString("district"));
                        block.setText(sharedPref.getString("block"));
                        referralCode.setText(sharedPref.getString("referral_code"));
                    }

                } else {
                    registrationLayout.setVisibility(View.VISIBLE);
                    headerImage.setVisibility(View.VISIBLE);

                    // Set by resetUserDetails: refill the form from the pending name and number,
                    // then clear the flag so the refill happens only once.
                    if (sharedPref.getBoolean("reset_details")) {
                        sharedPref.putBoolean("reset_details", false);

                        userName.setText(sharedPref.getString("name_pre"));
                        phoneNumber.setText(sharedPref.getString("number_pre"));
                    }
                }
            }
        }
    }

    /**
     * Counts down four minutes (240000 ms) on otp_timer in one-second ticks, measured on the
     * elapsed-realtime clock so wall-clock changes do not shift it. When it ends, the timer is
     * hidden and the resend and skip links appear; resendOtp hides them again and calls this
     * method to restart it.
     */
    public void generate_otp_countdown() {

        long stopTime = CountDownTask.elapsedRealtime() + 240000;
        countDownTask.until(otp_timer, stopTime, 1000, new CountDownTimers.OnCountDownListener() {
            @Override
            public void onTick(View view, long millis) {
                // Splits the remaining time into minutes and leftover seconds: for 125000 ms,
                // minutes is 2 and seconds is 125 - 120 = 5, shown as 02 : 05.
                String time = String.format("%02d : %02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis),
                        TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                );
                ((TextView) view).setText(time);
            }

            @Override
            public void onFinish(View view) {
                otp_timer_label.setVisibility(View.GONE);
                otp_timer.setVisibility(View.GONE);

                resend_otp.setVisibility(View.VISIBLE);
                skip_otp.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Leaves registration without contacting the server: clears prevScreen_status so a later start
     * does not reopen the OTP screen, records skipRegistration as true and opens HomeActivity.
     */
    public void skipRegistration(View v){
        sharedPref.putString("prevScreen_status", "");
        sharedPref.putBoolean("skipRegistration", true);
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        finish();
    }

    /**
     * Validates the form, saves the name and number as pending values, then POSTs them to the
     * registration URL. On success the phone number becomes the user id, registerQuery is set and
     * prevScreen_status becomes verify_otp, and the activity restarts itself so onCreate shows the
     * OTP screen.
     */
    public void registerUser(View v){
        input_username = userName.getText().toString().trim();
        input_phoneNumber = phoneNumber.getText().toString().trim();

        // The name must be non-empty after trimming.
        if(input_username.equals("")){
            error_snack = Snackbar.make(registrationLayout, getString(R.string.error_invalid_name), Snackbar.LENGTH_LONG);
            error_snack.show();
        }
        else if(phoneNumber.equals("") || phoneNumber.length() !=  10){
            error_snack = Snackbar.make(registrationLayout, getString(R.string.error_invalid_phoneNumber), Snackbar.LENGTH_LONG);
            error_snack.show();
        }
        else {
            // Stored before the request so resendOtp and verification can reuse them after the
            // restart; error_registration_fail clears them again if the call fails.
            sharedPref.putString("number_pre", input_phoneNumber);
            sharedPref.putString("name_pre", input_username);

            // Shared Volley queue from VolleyHelper; the dialog shown here is dismissed by the
            // success path or by error_registration_fail.
            requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
            network_progress = new MaterialDialog.Builder(this).content(getString(R.string.registration_initiated)).title(getString(R.string.please_wait)).progress(true, 0).build();
            network_progress.show();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, AppUtil.formRequestUrl(getApplicationContext(), getResources().getString(R.string.url_registration)), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{
                        // Encoding as ISO-8859-1 turns each character into one byte, and decoding
                        // as UTF-8 reads those bytes back as UTF-8: a reply whose UTF-8 bytes
                        // arrived as Latin-1 characters, such as Ã© (bytes C3 A9), becomes é
                        // again.
                        String responseDecoded = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                        JSONObject jsonObject = new JSONObject(responseDecoded);
                        // A missing success key throws and lands in the catch, which is handled
                        // the same as a refusal.
                        Boolean success = jsonObject.getBoolean("success");
                        if(success) {
                            sharedPref.putString("userId", input_phoneNumber);
                            sharedPref.putString("mv_app_user_id", input_phoneNumber);
                            sharedPref.putBoolean("registerQuery", true);
                            // isRegistered stays false until the OTP is verified, so a restart
                            // without verification cannot reach the update form.
                            sharedPref.putBoolean("isRegistered", false);
                            sharedPref.putString("prevScreen_status", "verify_otp");

                            network_progress.dismiss();
                            // Restarting this activity rather than switching layouts lets onCreate
                            // pick the OTP screen from the flags just written.
                            intent_redirectScreen = new Intent(getApplicationContext(), UserRegistrationActivity.class);
                            startActivity(intent_redirectScreen);
                            finish();
                        }
                        else
                            error_registration_fail();
                    } catch (Exception e) {
                        error_registration_fail();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error_registration_fail();
                }
            }){
                // Volley form-encodes this map as the POST body.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("name", input_username);
                    params.put("number", input_phoneNumber);
                    params.put("app_name", "evapp");
                    return params;
                }

                // Adds no request headers.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    HashMap<String, String> headers = new HashMap<>();

                    return headers;
                }
            };
            // Five-second timeout and zero retries: each request is sent once, and a timeout goes
            // straight to the error listener.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Used when the server answers but reports success false for a code; a transport or parse
     * failure goes to error_registration_verify_fail instead.
     */
    public void invalid_otp(){
        network_progress.dismiss();
        error_snack = Snackbar.make(registrationLayout, getString(R.string.error_invalid_otp), Snackbar.LENGTH_LONG);
        error_snack.show();
    }

    /**
     * Dismisses the current progress dialog; like the other helpers it assumes network_progress
     * was set by the request that failed.
     */
    public void error_registration_verify_fail(){
        network_progress.dismiss();
        error_snack = Snackbar.make(registrationLayout, getString(R.string.error_otp_failed), Snackbar.LENGTH_LONG);
        error_snack.show();
    }

    /**
     * Also clears the pending name and number, so a following reset has nothing to refill.
     */
    public void error_registration_fail(){
        sharedPref.putString("number_pre", "");
        sharedPref.putString("name_pre", "");

        network_progress.dismiss();
        error_snack = Snackbar.make(registrationLayout, getString(R.string.error_registration_failed), Snackbar.LENGTH_LONG);
        error_snack.show();
    }

    /**
     * Unlike the registration failure, keeps the pending name and number so another resend can use
     * them.
     */
    public void error_resend_otp_fail(){
        network_progress.dismiss();
        error_snack = Snackbar.make(registrationLayout, getString(R.string.error_registration_failed), Snackbar.LENGTH_LONG);
        error_snack.show();
    }

    /**
     * Returns from the OTP screen to an editable form. A pending registration loses its user id
     * but keeps name_pre and number_pre; a pending update loses those instead. The activity then
     * restarts itself, and with both query flags cleared onCreate no longer takes the OTP branch.
     */
    public void resetUserDetails(View v){

        if(sharedPref.getBoolean("registerQuery") == true){
            sharedPref.putString("userId", "");
            sharedPref.putString("mv_app_user_id", "");
            sharedPref.putBoolean("registerQuery", false);
            sharedPref.putBoolean("isRegistered", false);
        }
        else if(sharedPref.getBoolean("updateQuery") == true){
            sharedPref.putString("number_pre", "");
            sharedPref.putString("name_pre", "");
            sharedPref.putBoolean("updateQuery", false);
        }
        // Set in both cases; it is cleared only when onCreate reaches the registration-form
        // branch.
        sharedPref.putBoolean("reset_details", true);
        intent_redirectScreen = new Intent(this, UserRegistrationActivity.class);
        startActivity(intent_redirectScreen);
        finish();


    }

    /**
     * Codes are accepted only when exactly five characters are entered; anything else shows an
     * error without sending a request.
     */
    public void otpVerification(View v){
        String input_otp = editText_otp.getText().toString();

        if(input_otp.length() != 5){
            error_snack = Snackbar.make(otpLayout, getString(R.string.error_invalid_otp_user_error), Snackbar.LENGTH_LONG);
            error_snack.show();
        }
        else{
            verification_otp(input_otp);
        }
    }

    /**
     * Clears only prevScreen_status; registerQuery or updateQuery stay as they were, so the next
     * start shows a form instead of the OTP screen.
     */
    public void skipOtp(View v){
        sharedPref.putString("prevScreen_status", "");

        intent_redirectScreen = new Intent(this, HomeActivity.class);
        startActivity(intent_redirectScreen);
        finish();
    }

    /**
     * Sends the pending name and number to the registration URL again. On success it restarts the
     * countdown and swaps the resend and skip links back for the timer; any failure keeps the
     * pending values for another try.
     */
    public void resendOtp(View v){
        requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
        network_progress = new MaterialDialog.Builder(this).content(getString(R.string.please_wait)).title(getString(R.string.resend_otp_content)).progress(true, 0).build();
        network_progress.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppUtil.formRequestUrl(getApplicationContext(), getResources().getString(R.string.url_registration)), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    String responseDecoded = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                    JSONObject jsonObject = new JSONObject(responseDecoded);
                    Boolean success = jsonObject.getBoolean("success");
                    if(success) {
                        // input_phoneNumber is not set in an instance that opened on the OTP
                        // screen, so the user id is rebuilt from the pending number in
                        // preferences.
                        sharedPref.putString("userId", sharedPref.getString("number_pre"));
                        sharedPref.putString("mv_app_user_id", sharedPref.getString("number_pre"));
                        sharedPref.putBoolean("registerQuery", true);
                        sharedPref.putBoolean("isRegistered", false);
                        network_progress.dismiss();

                        generate_otp_countdown();
                        // Timer and label are shown again because the countdown's onFinish hid
                        // them.
                        otp_timer.setVisibility(View.VISIBLE);
                        otp_timer_label.setVisibility(View.VISIBLE);

                        skip_otp.setVisibility(View.GONE);
                        resend_otp.setVisibility(View.GONE);

                        error_snack = Snackbar.make(registrationLayout, getString(R.string.success_otp_resent), Snackbar.LENGTH_LONG);
                        error_snack.show();
                    }
                    else
                        error_resend_otp_fail();
                } catch (Exception e) {
                    error_resend_otp_fail();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error_resend_otp_fail();
            }
        }){
            // Read at send time from preferences, which is where the pending values live after the
            // restart into the OTP screen.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", sharedPref.getString("name_pre"));
                params.put("number", sharedPref.getString("number_pre"));
                params.put("app_name", "evapp");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();

                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Starts the Play services SMS Retriever; success or failure is only logged, and a failure
     * leaves manual entry as the way to supply the code.
     */
    public void setupSMS_Retriever(){
        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        SmsRetrieverClient client = SmsRetriever.getClient(this);

        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void none) {
                Log.d("SMS_Retriever", "SMS_Retriever started succesfully");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("SMS_Retriever", "Could not start SMS_Retriever");
            }
        });
    }

    /**
     * Logs the resume to the session record, then registers a fresh receiver for the app-local
     * SMS_Retriever action; it expects the code in the otp_rcv extra and passes it straight to
     * verifyAutoReceivedOTP.
     */
    @Override
    public void onResume() {
        super.onResume();

        App.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", this.getClass().getSimpleName()).put("METHOD", "ONRESUME"));
        IntentFilter rcv_intent_filter = new IntentFilter();
        rcv_intent_filter.addAction("SMS_Retriever");

        otp_rcv_sms_retriever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null){
                    String message = intent.getStringExtra("otp_rcv");
                    verifyAutoReceivedOTP(message);
                }
            }
        };

        // Not exported, so broadcasts from other apps are not delivered to it. A new receiver is
        // registered on every resume and removed in onPause, so one receiver is live while the
        // activity is in front.
        ContextCompat.registerReceiver(this, otp_rcv_sms_retriever, rcv_intent_filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();

        App.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", this.getClass().getSimpleName()).put("METHOD", "ONPAUSE"));
        // Unregisters the receiver created in the matching onResume; the pair must stay balanced
        // because unregistering a receiver that is not registered throws.
        this.unregisterReceiver(otp_rcv_sms_retriever);
    }

    /**
     * Chooses the endpoint from the pending flags, testing updateQuery before registerQuery, so an
     * update in progress wins if both are set; with neither set nothing is sent. On success the
     * returned api_key is saved as both mv_app_user_key and uuid, the pending name and number
     * become the stored ones, the flag is cleared and HomeActivity opens.
     */
    public void verification_otp(final String user_otp) {
        try {
            if (sharedPref.getBoolean("updateQuery") == true) {
                requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
                network_progress = new MaterialDialog.Builder(this).content(getString(R.string.please_wait)).title(getString(R.string.otp_verification_initiated)).progress(true, 0).build();
                network_progress.show();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, AppUtil.formRequestUrl(getApplicationContext(), getResources().getString(R.string.url_verify_update)), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String responseDecoded = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                            JSONObject jsonObject = new JSONObject(responseDecoded);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                String api_key = jsonObject.getString("api_key");
                                sharedPref.putString("mv_app_user_key", api_key);
                                sharedPref.putString("uuid", api_key);
                                sharedPref.putString("number", sharedPref.getString("number_pre"));
                                sharedPref.putString("userid", sharedPref.getString("number_pre"));
                                sharedPref.putString("name", sharedPref.getString("name_pre"));

                                // isUpdated makes onCreate refill the detailed fields on the next
                                // visit.
                                sharedPref.putBoolean("updateQuery", false);
                                sharedPref.putBoolean("isUpdated", true);
                                network_progress.dismiss();
                                intent_redirectScreen = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(intent_redirectScreen);
                                finish();
                            } else
                                invalid_otp();
                        } catch (Exception e) {
                            error_registration_verify_fail();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error_registration_verify_fail();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // Besides the code, update verification also sends the pending name and
                        // the current uuid.
                        params.put("userId", sharedPref.getString("mv_app_user_id"));
                        params.put("code", user_otp);
                        params.put("name", sharedPref.getString("name_pre"));
                        params.put("number", sharedPref.getString("number_pre"));
                        params.put("app_name", "evapp");
                        params.put("uuid", sharedPref.getString("uuid"));

                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        HashMap<String, String> headers = new HashMap<>();

                        return headers;
                    }
                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);
            } else if (sharedPref.getBoolean("registerQuery") == true) {
                requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
                network_progress = new MaterialDialog.Builder(this).content(getString(R.string.please_wait)).title(getString(R.string.otp_verification_initiated)).progress(true, 0).build();
                network_progress.show();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, AppUtil.formRequestUrl(getApplicationContext(), getResources().getString(R.string.url_verify_registration)), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String responseDecoded = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                            JSONObject jsonObject = new JSONObject(responseDecoded);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                String api_key = jsonObject.getString("api_key");
                                sharedPref.putString("mv_app_user_key", api_key);
                                sharedPref.putString("uuid", api_key);
                                sharedPref.putString("number", sharedPref.getString("number_pre"));
                                sharedPref.putString("name", sharedPref.getString("name_pre"));

                                sharedPref.putBoolean("registerQuery", false);
                                // isRegistered is what makes onCreate show the update form from
                                // now on.
                                sharedPref.putBoolean("isRegistered", true);
                                network_progress.dismiss();
                                intent_redirectScreen = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(intent_redirectScreen);
                                finish();
                            } else
                                invalid_otp();
                        } catch (Exception e) {
                            error_registration_verify_fail();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error_registration_verify_fail();

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("userId", sharedPref.getString("mv_app_user_id"));
                        params.put("number", sharedPref.getString("number_pre"));
                        params.put("code", user_otp);
                        params.put("app_name", "evapp");
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        HashMap<String, String> headers = new HashMap<>();

                        return headers;
                    }
                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the received code into the PIN field, tells the user, then verifies it at once without
     * the five-character check that otpVerification applies.
     */
    public void verifyAutoReceivedOTP(String received_otp){
        editText_otp.setText(received_otp);

        ui_update_snack = Snackbar.make(otpLayout, getString(R.string.otp_auto_receive), Snackbar.LENGTH_LONG);
        ui_update_snack.show();

        verification_otp(received_otp);
    }

    /**
     * Compares the edited fields with the stored name and number as typed, without trimming; if
     * both match nothing is sent. Otherwise the edits become the pending values and updateQuery is
     * set before the request.
     */
    public void updateBasicProfile(View v) {
        if(update_userName.getText().toString().equals(sharedPref.getString("name")) && update_phoneNumber.getText().toString().equals(sharedPref.getString("number"))){
            ui_update_snack = Snackbar.make(updateLayout, getString(R.string.nothing_to_update), Snackbar.LENGTH_LONG);
            ui_update_snack.show();
        }
        else{
            sharedPref.putBoolean("updateQuery", true);
            sharedPref.putString("name_pre", update_userName.getText().toString());
            sharedPref.putString("number_pre", update_phoneNumber.getText().toString());

            updateBasicProfile_handler();
        }
    }

    /**
     * Sends the pending name and number with the saved uuid; the dialog shown here is dismissed on
     * success or by error_update_fail.
     */
    public void updateBasicProfile_handler() {
        network_progress = new MaterialDialog.Builder(this).content(getString(R.string.update_initiated)).title(getString(R.string.please_wait)).progress(true, 0).build();
        network_progress.show();

        try {
            requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, AppUtil.formRequestUrl(getApplicationContext(), getResources().getString(R.string.url_update)), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        String responseDecoded = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                        JSONObject jsonObject = new JSONObject(responseDecoded);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            network_progress.dismiss();
                            // Only the name changed: no OTP needed, otherwise the new number must be verified
                            if (!sharedPref.getString("name_pre").equals(sharedPref.getString("name")) && sharedPref.getString("number_pre").equals(sharedPref.getString("number"))) {
                                sharedPref.putString("name", sharedPref.getString("name_pre"));
                                // updateQuery is cleared only on this name-only path; on the
                                // number path it stays set so verification picks the update
                                // endpoint.
                                sharedPref.putBoolean("updateQuery", false);

                                ui_update_snack = Snackbar.make(updateLayout, getString(R.string.update_confirmed), Snackbar.LENGTH_LONG);
                                ui_update_snack.show();

                                sharedPref.putString("prevScreen_status", "");

                                intent_redirectScreen = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(intent_redirectScreen);
                                finish();
                            } else {
                                sharedPref.putString("prevScreen_status", "verify_otp");

                                intent_redirectScreen = new Intent(getApplicationContext(), UserRegistrationActivity.class);
                                startActivity(intent_redirectScreen);
                                finish();
                            }
                        } else
                            error_update_fail();
                    } catch (Exception e) {
                        error_update_fail();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error_update_fail();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("name", sharedPref.getString("name_pre"));
                    params.put("number", sharedPref.getString("number_pre"));
                    params.put("uuid", sharedPref.getString("uuid"));
                    params.put("app_name", "evapp");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    HashMap<String, String> headers = new HashMap<>();

                    return headers;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the pending values while leaving the stored name and number untouched.
     */
    public void error_update_fail() {
        sharedPref.putString("number_pre", "");
        sharedPref.putString("name_pre", "");

        network_progress.dismiss();

        error_snack = Snackbar.make(registrationLayout, getString(R.string.error_update_failed), Snackbar.LENGTH_LONG);
        error_snack.show();
    }


    /**
     * Posts every detailed field to its own endpoint; this reply reports its outcome as the string
     * result rather than a success boolean. On success isUpdated is set and HomeActivity opens.
     */
    public void updateDetailedProfile(View v) {

        network_progress = new MaterialDialog.Builder(this).content(getString(R.string.update_initiated)).title(getString(R.string.please_wait)).progress(true, 0).build();
        network_progress.show();

        try {
            requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, AppUtil.formRequestUrl(getApplicationContext(), getResources().getString(R.string.url_update_detailed_profile)), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        String responseDecoded = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                        JSONObject jsonObject = new JSONObject(responseDecoded);
                        String success = jsonObject.getString("result");
                        if (success.equals("success")) {

                            sharedPref.putBoolean("isUpdated", true);
                            network_progress.dismiss();
                            ui_update_snack = Snackbar.make(updateLayout, getString(R.string.update_confirmed), Snackbar.LENGTH_LONG);
                            ui_update_snack.show();
                            sharedPref.putString("prevScreen_status", "");

                            intent_redirectScreen = new Intent(getApplicationContext(), HomeActivity.class);
                            startActivity(intent_redirectScreen);
                            finish();
                        } else
                            error_update_fail();
                    } catch (Exception e) {
                        error_update_fail();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error_update_fail();
                }
            }) {
                // Uses the stored number as id and the stored name, not the basic-form fields, so
                // unsaved basic edits are not sent here.
                @Override
                protected Map<String, String> getParams() {
                    int i;
                    String genderItemFromUi = "";

                    Map<String, String> params = new HashMap<>();
                    params.put("id", sharedPref.getString("number"));
                    params.put("shortDesc", short_desc.getText().toString());
                    params.put("longDesc", long_desc.getText().toString());
                    params.put("name", sharedPref.getString("name"));
                    params.put("state", state.getText().toString());

                    //radio button
                    int selectedId = genderRadioGroup.getCheckedRadioButtonId();
                    // Maps the checked id back to its child index and then to the button; with no
                    // selection the id is -1, no view is found, the index is -1 and getChildAt
                    // returns null.
                    View radioButton = genderRadioGroup.findViewById(selectedId);
                    i = genderRadioGroup.indexOfChild(radioButton);
                    RadioButton checkedButton = (RadioButton) genderRadioGroup.getChildAt(i);
                    // The stored value is the checked button's label in upper case, or empty
                    // when none is checked. onCreate
                    // restores the selection only for exactly "MALE" or "FEMALE", so the radio
                    // labels must uppercase to those strings.
                    if (checkedButton != null)
                        genderItemFromUi = checkedButton.getText().toString().toUpperCase();
                    params.put("gender", genderItemFromUi);


                    params.put("api_key", sharedPref.getString("uuid"));

                    params.put("age", age.getText().toString());
                    params.put("address", address.getText().toString());
                    params.put("email", email.getText().toString());
                    params.put("district", district.getText().toString());
                    params.put("block", block.getText().toString());
                    // The referral code travels trimmed, as a key:value string inside
                    // attributesDataPacket.
                    params.put("attributesDataPacket", "referral_code:"+ referralCode.getText().toString().trim());

                    // The same values are written to preferences here, while the body is built and
                    // before any reply, so they are kept locally whatever the server answers.
                    sharedPref.putString("shortDesc", short_desc.getText().toString());
                    sharedPref.putString("longDesc", long_desc.getText().toString());
                    sharedPref.putString("state", state.getText().toString());
                    sharedPref.putString("gender", genderItemFromUi);
                    sharedPref.putString("age", age.getText().toString());
                    sharedPref.putString("address", address.getText().toString());
                    sharedPref.putString("email", email.getText().toString());
                    sharedPref.putString("district", district.getText().toString());
                    sharedPref.putString("block", block.getText().toString());
                    sharedPref.putString("referral_code", referralCode.getText().toString().trim());


                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    HashMap<String, String> headers = new HashMap<>();

                    return headers;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system image picker; the result comes back through onActivityResult tagged with
     * RESULT_LOAD_IMAGE.
     */
    public void selectDisplayPicture(View v){
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with data is handled; a cancelled picker leaves the current
        // picture and path as they were.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {

            Uri selectedImage = data.getData();

            // Looks up the file path of the picked image through the MediaStore DATA column and
            // keeps it in displayPicturePath; the image itself is loaded from the content URI.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            displayPicturePath = cursor.getString(columnIndex);
            cursor.close();

            // Picasso fits the image into the view and falls back to the default profile drawable
            // if loading fails.
            Picasso.with(getApplicationContext()).load(selectedImage).error(R.drawable.detailed_profile_image).fit().into(displayPicture);
        }
    }

    /**
     * If neither section is visible, nothing changes; the sticky buttons are shown only alongside
     * the detailed section.
     */
    public void toggleProfileTypes(View v){
        if(basicProfile.getVisibility() == View.VISIBLE){
            basicProfile.setVisibility(View.GONE);
            detailedProfile.setVisibility(View.VISIBLE);
            stickyButtonViews.setVisibility(View.VISIBLE);
        }
        else if (detailedProfile.getVisibility() == View.VISIBLE){
            detailedProfile.setVisibility(View.GONE);
            stickyButtonViews.setVisibility(View.GONE);
            basicProfile.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with AppUtil.updateBaseContextLocale before the activity uses it,
        // so every resource lookup, including the strings read in onCreate, goes through the
        // returned context.
        super.attachBaseContext(AppUtil.updateBaseContextLocale(base));
    }
}
