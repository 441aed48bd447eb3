/*
 * Launch screen that decides where the app opens, after an optional version check and a data
 * download. onCreate records whether a notification with type "RL" started it, may close at once
 * when the task is already running, and then branches on connectivity. Offline, a dialog either
 * sends the user to wireless settings or goes straight on. Online, checkLatestVersion asks the
 * server about this build and leads to a forced upgrade, an optional upgrade or
 * getResourcesGroups. Failed or unreadable replies still move on, so every path except the
 * settings and upgrade buttons ends in goToNextIntent, which reads fromFCM, extras and the
 * registration flags.
 */
package org.torteren.enablevaani.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.MVFireBaseService;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.helper.AppSharedPreference;
import org.torteren.enablevaani.helper.AppUtil;
import org.torteren.enablevaani.helper.LocalData;
import org.torteren.enablevaani.helper.VolleyHelper;
import org.torteren.enablevaani.model.ResourcesWrapper;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    App app;
    AppSharedPreference sharedPref;
    String TAG = SplashActivity.class.getSimpleName();
    String FBTAG = MVFireBaseService.class.getSimpleName();
    String latest_version;
    String latest_version_url;
    String current_Version;
    boolean is_supported;
    RequestQueue rq;
    String url;
    RequestQueue requestQueue;
    Bundle extras;
    /**
     * Set before super.onCreate and read by goToNextIntent; true only when the extras carry a
     * "type" key equal to "RL", and any other value sets it false.
     */
    Boolean fromFCM = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("type")) {
                if (extras.getString("type").equals("RL"))
                    fromFCM = true;
                else
                    fromFCM = false;
            }
        }
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splash);

        Log.wtf("FCM", "Splash FCM Token: " + MVFireBaseService.getToken_2(getApplicationContext()));

        // Notification channels exist only from Android O; on older releases this block is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.firebase_notifications_channel_id);
            String channelName = getString(R.string.firebase_notifications_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Close the launcher unless it was opened from FCM
        if (!isTaskRoot() && !fromFCM) {
            finish();
            return;
        }
        // Close launcher only if not handling notifications
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && !fromFCM) {
            finish();
            return;
        }

        // The early returns above skip this setup, so sharedPref, requestQueue and app are only
        // set on the path that continues to the network checks.
        sharedPref = AppSharedPreference.getInstance(getApplication());

        requestQueue = VolleyHelper.getInstance(getApplicationContext()).getRequestQueue();
        app = App.getApplication();

        TextView textView = this.findViewById(R.id.textView);
        textView.setText(R.string.loading);

        app.initDate = new Date();

        // Subscribe to the topic shared by all users
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.firebase_topic_all)).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                String msg = getString(R.string.firebase_msg_subscribed) + " : " + getString(R.string.firebase_topic_all);
                if (!task.isSuccessful()) {
                    msg = getString(R.string.firebase_msg_sub_failed) + " : " + getString(R.string.firebase_topic_all);
                }
                Log.d("FCM", msg);
                app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", SplashActivity.this.getClass().getSimpleName()).put("FCM", msg));
            }
        });

        // Any active network counts as connected here, whether or not the server can be reached; a
        // dead connection surfaces later as a request error.
        if (!isNetworkConnected())
            createNetErrorDialog();
        else checkLatestVersion();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;

    }

    /**
     * Not cancelable, so one of two buttons must be pressed: the positive one opens wireless
     * settings and closes the splash, and the negative one skips the version check and resource
     * fetch and routes at once.
     */
    protected void createNetErrorDialog() {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage
                ("आपको इस अनुप्रयोग का उपयोग करने के लिए एक नेटवर्क कनेक्शन की जरूरत है। कृपया सेटिंग में मोबाइल नेटवर्क या वाई-फाई चालू करें")
                .setTitle("कनेक्ट करने में असमर्थ")
                .setCancelable(false)
                .setPositiveButton("सेटिंग्स", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(myIntent);
                        finish();
                    }
                })
                .setNegativeButton("रद्द करें", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToNextIntent();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale chosen by AppUtil so strings in this screen
        // resolve in that locale.
        super.attachBaseContext(AppUtil.updateBaseContextLocale(newBase));
    }

    private void showForceUpgrade() {
        // Has a single button and can't be cancelled. It opens the upgrade URL and closes this
        // screen, so this path never reaches the next screen.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(SplashActivity.this);
        builder1.setMessage(getString(R.string.forceUpgradeMessage));
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Stored before leaving for the upgrade URL, since this screen finishes
                        // right after.
                        sharedPref.putBoolean("updateQuery", true);
                        dialog.cancel();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(latest_version_url));
                        startActivity(intent);
                        finish();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }

    private void showOptionalUpgrade() {
        // OK behaves like the forced upgrade. Cancel continues startup with the resource fetch.
        // Not cancelable, so the user must pick one of the two.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(SplashActivity.this);
        builder1.setMessage(getString(R.string.optionalUpgradeMessage));
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        sharedPref.putBoolean("updateQuery", true);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(latest_version_url));
                        startActivity(intent);
                        finish();
                    }
                });
        builder1.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getResourcesGroups();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Checks in a fixed order: notification launch, then skipRegistered, then isRegistered, else
     * registration. For example, with skipRegistered and isRegistered both true the user lands on
     * UserRegistrationActivity, because skipRegistered is tested first. finish() keeps the splash
     * out of the back stack.
     */
    private void goToNextIntent() {
        Intent intent;
        if (fromFCM) {
            intent = new Intent(SplashActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Log.wtf("FCM", "data: " + extras.toString());
            Log.wtf("FCM", "in show notifications: " + extras.get("id") + "|" + extras.get("title") + "|" + extras.get("body") + "|" + extras.get("type_meta_1") + "|" + extras.get("type_meta_2"));

            Toast.makeText(this, R.string.handling_notification, Toast.LENGTH_LONG).show();
            // Copies the whole notification payload, including id, title, body and the type_meta
            // fields, so HomeActivity can act on it.
            intent.putExtras(extras);
        } else if (sharedPref.getBoolean("skipRegistered")) {
            intent = new Intent(SplashActivity.this, UserRegistrationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sharedPref.putString("prevScreen_status", "splash");
        } else if (sharedPref.getBoolean("isRegistered")) {
            intent = new Intent(SplashActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        } else {

            intent = new Intent(SplashActivity.this, UserRegistrationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sharedPref.putString("prevScreen_status", "splash");
        }
        startActivity(intent);
        finish();
    }

    private void checkLatestVersion() {
        // The build version is written here as text and again as current_Version below; both must
        // change together or the server reply is compared with the wrong value.
        String url = getResources().getString(R.string.url_checkversion) + "1.0.2";
        url = AppUtil.addDeviceIdToUrl(this, url);
        String replacedurl = AppUtil.formRequestUrl(getApplicationContext(), url);

        StringRequest myReq = new StringRequest(Request.Method.GET, replacedurl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Turns the response back into ISO-8859-1 bytes as percent escapes and reads
                    // them as UTF-8, so text Volley decoded as Latin-1 is reinterpreted as UTF-8
                    // before JSON parsing.
                    String decodedString = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                    JSONObject result = new JSONObject(decodedString);
                    is_supported = result.getBoolean("is_supported");
                    latest_version = result.getString("latest_version");
                    latest_version_url = result.getString("latest_version_url");
                    current_Version = "1.0.2";
                    // Example: is_supported true and latest_version "1.0.3" gives the optional
                    // upgrade; any string difference counts, even an older latest version, while
                    // is_supported false always forces the upgrade.
                    if (is_supported && current_Version.equals(latest_version)) {
                        getResourcesGroups();
                    } else if (is_supported && !current_Version.equals(latest_version)) {
                        showOptionalUpgrade();

                    } else if (!is_supported) {
                        showForceUpgrade();
                    }
                } catch (Exception e) {
                    Toast.makeText(SplashActivity.this, R.string.connection_error_1, Toast.LENGTH_LONG).show();
                    getResourcesGroups();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(SplashActivity.this, R.string.connection_error_2, Toast.LENGTH_LONG).show();
                        getResourcesGroups();
                    }
                }
        );
        // Five-second timeout and zero retries, so a slow server reaches the error listener after
        // about five seconds and startup continues.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(myReq);
    }

    /**
     * Fetches resource groups, maps the "data" object to ResourcesWrapper with Gson and stores it
     * in the app's local data; success, parse failure and network error each call goToNextIntent
     * exactly once.
     */
    private void getResourcesGroups() {

        String url = getString(R.string.resourcegroups_url);
        String replaced_url = AppUtil.formRequestUrl(getApplicationContext(), url);
        StringRequest myReq = new StringRequest(Request.Method.GET, replaced_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("rl", response);
                    JSONObject obj = new JSONObject(response);
                    // If "data" is missing or is not a JSON object, this throws and the catch
                    // shows a toast; the finally still routes onward.
                    ResourcesWrapper rg = new Gson().fromJson(String.valueOf((JSONObject) obj.get("data")), ResourcesWrapper.class);
                    if (rg != null) {
                        app.localData.setResourceWrapper(rg, SplashActivity.this.getApplicationContext());
                    }
                } catch (Exception e) {
                    Toast.makeText(SplashActivity.this, getString(R.string.connection_error_3), Toast.LENGTH_LONG).show();
                } finally {
                    goToNextIntent();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(SplashActivity.this, getString(R.string.connection_error_4), Toast.LENGTH_LONG).show();
                        goToNextIntent();
                    }
                }
        );
        // Twenty-five seconds with no retries, longer than the version check because this reply
        // carries the resource data.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.getRequestQueue().add(myReq);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs each resume and pause in the session record; app is only set on the full onCreate
        // path.
        app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("METHOD", "ONRESUME"));
    }

    @Override
    public void onPause() {
        super.onPause();
        app.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY", getClass().getSimpleName()).put("METHOD", "ONPAUSE"));
    }
}
