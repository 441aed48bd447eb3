/*
 * Static helpers for file copying, device id lookup, request URL signing, time formatting, locale
 * switching, and two network flows that run on the application's Volley queue. formRequestUrl adds
 * app metadata and a per-request MD5 signature to a URL, and both postSessionData and
 * goToPlayActivity send their requests through it. The static sharedPref field is assigned only by
 * addDeviceIdToUrl and formRequestUrl, so postSessionData and helpPromptUpdateRequired rely on one
 * of those having run earlier in the process. Session entries move between
 * App.localData.sessionData and app.tempSessionData, so a batch in flight can be put back if its
 * upload fails.
 */
package org.torteren.enablevaani.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.torteren.enablevaani.App;
import org.torteren.enablevaani.MVFireBaseService;
import org.torteren.enablevaani.R;
import org.torteren.enablevaani.activity.AudioListActivity;
import org.torteren.enablevaani.model.ResourceList;
import org.json.JSONObject;

public class AppUtil {

    /**
     * Shared preference handle, reassigned on each call to addDeviceIdToUrl or formRequestUrl.
     * Methods that read it without assigning it first would hit a null reference if neither of
     * those has run yet.
     */
    private static AppSharedPreference sharedPref;

    /**
     * Copy the source file to the destination. It doesn't matter if the
     * destination file doesn't exist. Any path leading up to it will be created
     * prior to the file being copied. However, if the destination file already
     * exists, it will be overwritten.
     *
     * @param source      The file that will be copied to the new destination
     * @param destination Where the source file will be copied to
     * @throws IOException
     */
    public static void copy(File source, File destination) throws IOException {
        // Create any folders that may be required prior to copying the file
        destination.getParentFile().mkdirs();

        // Try-with-resources closes both streams, and with them their channels, even when the
        // transfer throws. The destination must have a parent directory, because getParentFile
        // above would return null for a bare file name.
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(destination)) {
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();

            // Copies the whole source in one channel-to-channel call, starting at offset 0 and
            // asking for the source's current size.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Returns the platform ANDROID_ID. The same value is sent as device_id by the URL builders
     * below and is exposed to web pages through JSInterface.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /*
     * Add device id to url
     *
     * url = given url
     *
     * returns url with device_id param added */
    public static String addDeviceIdToUrl(Context context, String url) {

        // Assigns the shared static field as a side effect, which later calls that read sharedPref
        // depend on.
        sharedPref = AppSharedPreference.getInstance(context);
        String regUrl = url;

        // Appends with & only when a ? sits after the first character. For example, "a?b=1"
        // becomes "a?b=1&device_id=...", while "a" becomes "a?device_id=...".
        if (regUrl.indexOf("?") > 0) {
            regUrl += "&";
        } else {
            regUrl += "?";
        }
        regUrl += "device_id=";
        regUrl += Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // api_key is empty when no uuid preference has been stored.
        regUrl += "&api_key=" + sharedPref.getString("uuid", "");
        regUrl += "&v=1.0.2";
        return regUrl;
    }

    /*
     * Converts milli seconds to readable format
     *
     * millis : time in milli seconds
     *
     * returns string formatted as minutes seconds format
     * for eg: 3 minutes 35 seconds */
    public static String milliToDuration(long millis) {
        try {
            // The seconds part is the total seconds minus the whole minutes. For example, 215000
            // ms gives 3 minutes and 215 - 180 = 35 seconds, formatted with Hindi unit labels.
            // Minutes are not capped at 60, so hours show up as large minute counts.
            return String.format("%02d मिनट, %02d सेकंड",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        } catch (Exception e) {
            e.printStackTrace();
            return "00 मिनट 00 सेकंड";
        }
    }

    /*
    * Return current timestamp in yyyy-MM-dd HH:mm:ss
    * format
    *
    * returns timestamp in yyyy-MM-dd HH:mm:ss
    * format
    */
    public static String getCurrentTimeStamp() {
        try {
            // Uses the device's default time zone and locale. Callers such as
            // helpPromptUpdateRequired parse only the leading date part of the result.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return dateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void setLocale(String lang, Context activity, Context context) {
        // Updates the resources of both given contexts so that strings loaded from either one
        // follow the new language.
        Locale myLocale = new Locale(lang);
        activity.getResources().getConfiguration().setLocale(myLocale);
        activity.getResources().updateConfiguration(activity.getResources().getConfiguration(),
                activity.getResources().getDisplayMetrics());
        context.getResources().getConfiguration().setLocale(myLocale);
        context.getResources().updateConfiguration(activity.getResources().getConfiguration(),
                activity.getResources().getDisplayMetrics());
    }

    /*
     * Adds a density suffix (_hdpi, _mdpi, _ldpi) before the file extension.
     * Density 4 and unknown values keep the path unchanged.
     */
    public static String imageRecast(String s, int mdpi) {
        // Returns s unchanged when it has no dot or when mdpi is 4. For example, ("img/a.png", 1)
        // gives "img/a_mdpi.png". Only the last dot counts, so "a.b.png" becomes "a.b_hdpi.png"
        // for 0.
        String path = s;
        if (path.lastIndexOf('.') >= 0 && mdpi != 4) {
            switch (mdpi) {
                case 0:
                    path = s.substring(0, s.lastIndexOf('.')) + "_hdpi" + s.substring(s.lastIndexOf('.'));
                    break;

                case 1:
                    path = s.substring(0, s.lastIndexOf('.')) + "_mdpi" + s.substring(s.lastIndexOf('.'));
                    break;

                case 2:
                    path = s.substring(0, s.lastIndexOf('.')) + "_ldpi" + s.substring(s.lastIndexOf('.'));
                    break;

                default:
                    break;
            }
        }
        return path;
    }

    /*
    * Post session data to server
    */
    public static void postSessionData(final Context context) {
        // sessionData
        final App app = App.getApplication();
        // Sends nothing until at least 10 entries have piled up.
        if (App.localData.sessionData.size() < 10) { // Minimum no. of entries required for posting session data
            return;
        }

        // A non-empty temp list means an earlier batch has not yet been confirmed or restored, so
        // only one upload runs at a time.
        if (app.tempSessionData.size() > 0) { // Previous session data post is in progress
            return;
        }

        String url = context.getResources().getString(R.string.post_session_data_url);
        // This call also assigns the static sharedPref that the lines below read.
        url = formRequestUrl(context, url);

        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("uuid", UUID.randomUUID().toString());

            jsonBody.put("type", "evapp");

            String audioLogData = "";

            // Joins the entries with commas inside brackets, so each stored entry must already be
            // a JSON value for the payload to be a valid array. For example, {"a":1} and {"b":2}
            // become [{"a":1},{"b":2}].
            for (String s : App.localData.sessionData) {
                if (audioLogData.equals("")) {
                    audioLogData = s;
                } else {
                    audioLogData += "," + s;
                }
            }

            jsonBody.put("payload", "[" + audioLogData + "]");

            jsonBody.put("userId", sharedPref.getString("userId", "NA"));
            jsonBody.put("deviceId", Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));

            jsonBody.put("name", sharedPref.getString("name", "NA"));
            jsonBody.put("msisdn", sharedPref.getString("number", "NA"));
            jsonBody.put("project", "org.torteren.enablevaani");
            jsonBody.put("version", "1.0.2");

            // Prefers the token from MVFireBaseService. Otherwise it asks FirebaseInstanceId
            // directly and stores the result under fcmToken for later use.
            String fcmToken = MVFireBaseService.getToken_2(context);

            if (fcmToken != null) {
                Log.wtf("FCM", "Splash FCM Token123: " + MVFireBaseService.getToken_2(context));
                jsonBody.put("fcmToken", fcmToken);
            } else {
                Log.wtf("FCM", "Splash FCM Token777: ");
                fcmToken = FirebaseInstanceId.getInstance().getToken();
                sharedPref.putString("fcmToken", fcmToken);
                Log.wtf("FCM", "Splash FCM Token777: " + fcmToken);
                jsonBody.put("fcmToken", fcmToken);
            }

            // The batch moves to tempSessionData and the stored list is emptied and saved before
            // the request is queued, so entries recorded while the request is in flight build up
            // separately. Any exception before this point returns with the stored data untouched.
            app.tempSessionData.clear();
            app.tempSessionData.addAll(App.localData.sessionData);
            App.localData.sessionData.clear();
            App.localData.save(context);
        } catch (Exception e) {
            return;
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // On success the sent batch is dropped for good.
                        app.tempSessionData.clear();
                        App.localData.save(context);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Put the unsent entries back into the session data
                        app.tempSessionData.addAll(App.localData.sessionData);
                        App.localData.sessionData.clear();
                        App.localData.sessionData.addAll(app.tempSessionData);
                        app.tempSessionData.clear();
                        App.localData.save(context);
                    }
                }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The JSON body is sent as UTF-8 bytes, matching the charset declared in
                    // getBodyContentType.
                    return jsonBody.toString() == null ? null : jsonBody.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }
        };
        // 10 second timeout with zero retries. A failed upload is retried only by a later call to
        // postSessionData, after the error handler has restored the entries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.getRequestQueue().add(stringRequest);
    }

    /*
     * Get Time age of passed timestamp
     *
     * @param timestamp string formatted as yyyy-MM-dd'T'HH:mm:ss
     */
    public static String getTimeAge(String timestamp, Context context) {
        try {
            // Parses in the device time zone. A parse failure falls through to the not-available
            // text.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date then = simpleDateFormat.parse(timestamp);
            Date today = new Date();

            // Each unit is computed separately from the same difference, and only the largest
            // non-zero one is reported. For example, 90 minutes gives hours = 1 and minutes = 30,
            // so the result is "(1 " plus the hours string plus ")". 45 days gives months = 45 /
            // 30 = 1, so the months text wins.
            long diff = today.getTime() - then.getTime();
            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000) % 365;
            long diffMonths = diff / (30 * 24 * 60 * 60 * 1000L) % 12;
            long diffYears = diff / (365 * 24 * 60 * 60 * 1000L);

            if (diffYears > 0) {
                return "(" + diffYears + " " + context.getString(R.string.timeage_more_then_years) + ")";
            } else if (diffMonths > 0) {
                return "(" + diffMonths + " " + context.getString(R.string.timeage_more_then_months) + ")";
            } else if (diffDays > 0) {
                return "(" + diffDays + " " + context.getString(R.string.timeage_days_earlier) + ")";
            } else if (diffHours > 0) {
                return "(" + diffHours + " " + context.getString(R.string.timeage_hours_earlier) + ")";
            } else if (diffMinutes > 0) {
                return "(" + diffMinutes + " " + context.getString(R.string.timeage_minutes_earlier) + ")";
            }
        } catch (Exception e) {

        }

        // Reached on a parse error, for a difference under one minute, and for timestamps in the
        // future, because every unit is then zero or negative.
        return "(" + context.getString(R.string.not_available) + ")";
    }

    public static void showConnectionErrorAndRestartApp(Context context) {

    }

    /*
     * Form a url based on user and device
     *
     * url = given url
     *
     * returns generated request URL
     */
    public static String formRequestUrl(Context context, String url) {

        // Assigns the shared static field that postSessionData and other helpers read afterwards.
        sharedPref = AppSharedPreference.getInstance(context);
        System.out.println(sharedPref.getString("mv_app_user_id"));

        String reqUrl = url;
        // The same seconds string is sent as the timestamp parameter and fed into the signature
        // hash, so the two always match within one URL.
        String unixTimestamp = AppUtil.getUnixTimestamp();

        // Same separator rule as addDeviceIdToUrl: & only when a ? appears after the first
        // character.
        if (reqUrl.indexOf("?") > 0)
            reqUrl += "&";
        else
            reqUrl += "?";

        reqUrl += "device_id=";
        reqUrl += Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        reqUrl += "&version_name=1.0.2";
        reqUrl += "&version_code=3";
        reqUrl += "&application_id=org.torteren.enablevaani";
        reqUrl += "&application_flavor=";
        reqUrl += "&application_build_type=release";
        reqUrl += "&timestamp=" + unixTimestamp;
        reqUrl += "&project_id="+"13";
        reqUrl += "&app_name=evapp";


        // Both branches sign the same way. Registered users additionally send their stored number
        // as msisdn, and the key_type changes from app_bias to user_bias.
        if (!sharedPref.getBoolean("isRegistered")) {
            String hashString = getHashSaltedUserApi(context.getString(R.string.app_based_auth_secret_api_key), unixTimestamp.getBytes());
            reqUrl += "&mv_app_user_id=" + context.getString(R.string.app_based_auth_user_user);
            reqUrl += "&mv_app_user_secret=" + hashString;
            reqUrl += "&key_type=app_bias";
        } else {
            String hashString = getHashSaltedUserApi(context.getString(R.string.app_based_auth_secret_api_key), unixTimestamp.getBytes());
            reqUrl += "&mv_app_user_id=" + context.getString(R.string.app_based_auth_user_user);
            reqUrl += "&mv_app_user_secret=" + hashString;
            reqUrl += "&msisdn=" + sharedPref.getString("number");
            reqUrl += "&key_type=user_bias";
        }


        return reqUrl;
    }

    public static String getUnixTimestamp() {

        // Whole seconds since the epoch, truncated. For example, 12345 ms gives "12".
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = String.valueOf(tsLong);

        Log.d("Current_Timestamp", String.valueOf(tsLong));

        return ts;
    }

    public static String getFormattedTimestamp_Human_Readable(long unixTimestamp) {

        try {

            //Create a DateFormatter object for displaying date in specified format.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss-a");

            //Create a calendar object that will convert the date and time value in milliseconds to date.
            Calendar calendar = Calendar.getInstance();
            // Shifts the instant by the offset of the zone Java resolves for the ID IST and then
            // formats it as UTC, so the output shows that zone's wall-clock time whatever the
            // device's zone is. With a +5:30 offset, 0 gives "01-01-1970-05:30:00-AM".
            TimeZone tz = TimeZone.getTimeZone("IST");
            calendar.setTimeInMillis(unixTimestamp * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            // The offset is already added, so the formatter must not add the device's own.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            return formatter.format(calendar.getTime());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MD5 over the timestamp bytes followed by the bytes of the given string, returned as
     * lowercase hex. Returns null if MD5 is unavailable.
     */
    private static String getHashSaltedUserApi(String string, byte[] timestamp) {

        MessageDigest messageDigest;
        String hash = null;
        try {

            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(timestamp);

            byte[] digest = messageDigest.digest(string.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++)
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));

            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /*
     * Determines whether help prompts need to be updated
     * based on last update time
     *
     * context = application/activity context
     *
     * returns true if help prompts needs an update
     */
    public static boolean helpPromptUpdateRequired(Context context) {

        // Needs sharedPref to have been assigned by an earlier formRequestUrl or addDeviceIdToUrl
        // call. The 1988-01-01 default makes a first run look very stale.
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        String lastPromptUpdateTime = sharedPref.getString("last_prompt_update_time", "1988-01-01");

        // If either date fails to parse, this default of 100 days is what gets compared.
        long since_update = 100;

        if (lastPromptUpdateTime == "NA") { // It shouldn't be NA since its initialized to 1988-01-01
            return true;
        }

        try {

            Date lastUpdateDate = myFormat.parse(lastPromptUpdateTime);
            // SimpleDateFormat.parse reads only the leading yyyy-MM-dd of the full timestamp and
            // ignores the time after it.
            Date currentDate = myFormat.parse(AppUtil.getCurrentTimeStamp());
            long diff = currentDate.getTime() - lastUpdateDate.getTime();
            // Whole days between the two dates, taken as an absolute value so a stored date in the
            // future also counts.
            since_update = Math.abs(diff / (24 * 60 * 60 * 1000));
            Log.d("SimpleDateFormat", "" + since_update);

        } catch (Exception e) {
            Log.e("SimpleDateFormat", e.toString());
        }

        Toast.makeText(context, "since_update: " + since_update, Toast.LENGTH_LONG).show();

        // Strict comparison. If the configured minimum is 7, an update is due from the eighth day
        // on.
        return (since_update > context.getResources().getInteger(R.integer.update_prompts_min_days));
    }

    public static boolean isValidDomainUrl(String url, String domain){
        Uri uri = Uri.parse(url);
        // Compares the whole authority, so a port or user info in the URL makes it unequal. For
        // example, "host:8080" does not match "host".
        return domain.equals(uri.getAuthority());
    }

    public static String getUriParamData(String url, String param){
        Uri uri = Uri.parse(url);
        // Returns the decoded value of the first matching query parameter, or null when it is
        // absent.
        return uri.getQueryParameter(param);
    }

    /*
     * Load the resource list and displays the audio list activity
     *
     * fResourceListId = resource list id
     * startItem = item id to start after loading the resource list
     * fFCMsg = true if audio list was loaded by firebase else false
     */

    public static void goToPlayActivity(final String fResourceListId, final String startItem, final boolean fFCMsg) {
        final App app = App.getApplication();
        try {
            // Fetches when the list is not cached, has no cache time, or was cached more than
            // 600000 ms (10 minutes) ago. Otherwise it goes straight to the player with the local
            // copy.
            if (fResourceListId != "" && (App.localData.resourceListsMap.get(fResourceListId) == null || App.localData.resourceListsCacheMap.get(fResourceListId) == null ||
                    new Date().getTime() - App.localData.resourceListsCacheMap.get(fResourceListId).getTime() > 600000)) { // Resource lists not available locally. Loading them asynchronously

                Toast toast = Toast.makeText(app.getApplicationContext(), app.getString(R.string.updating_resourcelist), Toast.LENGTH_SHORT);
                toast.show();
                String url = app.getString(R.string.resourcelists);
                // The list id is appended directly to the base URL resource before the signing
                // parameters are added.
                url += fResourceListId;

                url = AppUtil.formRequestUrl(app.getApplicationContext(), url);
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    Gson gson = new Gson();
                                    Log.wtf("YT", "RL | " + response);
                                    ResourceList resourceList =
                                            gson.fromJson(response, ResourceList.class);
                                    // Caches only a non-empty list whose id matches the requested
                                    // one. Any other response is dropped without a message.
                                    if (resourceList != null && resourceList.getItem_List().size() != 0
                                            && fResourceListId != null && fResourceListId.equals(resourceList.getId())) {
                                        resourceList.removeNullsFromItems(app.getApplicationContext());
                                        App.localData.resourceListsMap.put(fResourceListId, resourceList);
                                        App.localData.resourceListsCacheMap.put(fResourceListId, new Date());
                                        // Calls itself again. The cache is fresh now, so this
                                        // second pass skips the fetch and opens the player.
                                        AppUtil.goToPlayActivity(fResourceListId, startItem, fFCMsg);
                                    }
                                } catch (Exception e) {

                                    // Show connection error message to user
                                    Toast toast2 = Toast.makeText(app.getApplicationContext(), app.getString(R.string.connection_error_1), Toast.LENGTH_LONG);
                                    toast2.show();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Show connection error message to user
                                Toast toast2 = Toast.makeText(app.getApplicationContext(), app.getString(R.string.connection_error_2), Toast.LENGTH_LONG);
                                toast2.show();
                            }
                        });


                // 25 second timeout and no retries for the list fetch.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        25000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                app.getRequestQueue().add(stringRequest);
                return;
            }

            // Resource lists are available locally. So, retrieve it.
            app.currentResourceList = App.localData.resourceListsMap.get(fResourceListId);

            // An empty cached list only shows a toast and does not open the player.
            if (app.currentResourceList.getItem_List().size() == 0) {
                Toast toast = Toast.makeText(app.getApplicationContext(),
                        app.currentResourceList.getName() + ": " + app.getString(R.string.unable_to_enqueue_empty_queue), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // Replaces the play queue with the list's items and restarts from the first one.
                // jumpToItemId is changed only when a start item is given, so a previous value
                // stays otherwise.
                app.onPlayItems.clear();
                app.onPlayItems.addAll(app.currentResourceList.getItem_List());
                app.currentItemIndex = 0;
                if (startItem != "") {
                    app.jumpToItemId = startItem;
                }
                Log.wtf("FCM", "jump to item id before: " + app.jumpToItemId);
                Intent i = new Intent(app.getApplicationContext(), AudioListActivity.class);
                // NEW_TASK is needed because the activity is started from the application context.
                // REORDER_TO_FRONT reuses an existing AudioListActivity instead of stacking a new
                // one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("fromFCM", fFCMsg);
                app.startActivity(i);
            }
        } catch (Exception e) {
            // Also catches a missing cached list, for example when no list is stored under the id,
            // since the lines above then throw on a null reference.
            Toast toast = Toast.makeText(app.getApplicationContext(), R.string.unable_to_enqueue, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    static public Context updateBaseContextLocale(Context context) {
        // Falls back to "en" when no language is stored. It also changes the process-wide default
        // locale, not just this context's resources.
        String language = AppSharedPreference.getInstance(context).getString("appLang", "en");
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        // On N and later the locale applies only to the returned context. On older versions the
        // given context's resources are changed in place and that same context is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Returns a new context built from the modified configuration. Callers must use the
        // returned context for the locale to take effect.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Mutates the existing Resources, so every user of this Resources object sees the new
        // locale.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
