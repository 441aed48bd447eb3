/*
 * Firebase Cloud Messaging service. For each incoming message with a data payload, it logs a
 * RECEIVED_NOTIFICATION entry in the App session store and posts a system notification built from
 * the data fields. Tapping that notification opens SplashActivity with id, title, body, type and
 * any type_meta values as extras. Refreshed registration tokens are kept in the private
 * preferences file "_" under fcmToken, and getToken_2 reads them back.
 */
package org.torteren.enablevaani;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.torteren.enablevaani.activity.SplashActivity;
import org.torteren.enablevaani.helper.LocalData;

public class MVFireBaseService extends FirebaseMessagingService {

    final String TAG = "FCM";

    /**
     * Resolved when the service is instantiated; this also triggers the one-time LocalData init
     * inside App.getApplication.
     */
    App app = App.getApplication();
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Messages with an empty data map are only logged and produce no notification.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "message id: " + remoteMessage.getData().get("id"));
            App.localData.addJsonToSession(new LocalData.SessionJson().put("ACTIVITY",this.getClass().getSimpleName()).put("FCM", remoteMessage.getData().get("id")).put("A", "RECEIVED_NOTIFICATION"));
            showNotifications(remoteMessage, "data");

        }

    }

    /**
     * Builds the extras from the data map and omits type_meta keys that are absent, so the
     * receiving activity gets null for them. msgType chooses whether title and body come from the
     * notification payload or the data map, and onMessageReceived always passes "data".
     */
    void showNotifications(RemoteMessage mReceivedMessage, String msgType) {

        String id, title, body, type;
        String type_meta_1 = null;
        String type_meta_2 = null;
        Bundle extras = new Bundle();
        id = mReceivedMessage.getData().get("id");
        type = mReceivedMessage.getData().get("type");
        if (mReceivedMessage.getData().containsKey("type_meta_1"))
            type_meta_1 = String.valueOf(mReceivedMessage.getData().get("type_meta_1"));
        if (mReceivedMessage.getData().containsKey("type_meta_2"))
            type_meta_2 = String.valueOf(mReceivedMessage.getData().get("type_meta_2"));
        Log.wtf(TAG, "type_meta_1 in getData: " + type_meta_1 + " | type_meta_2 in getData: " + type_meta_2);

        if (msgType.equals("notification")) {
            title = mReceivedMessage.getNotification().getTitle();
            body = mReceivedMessage.getNotification().getBody();
        } else {
            title = mReceivedMessage.getData().get("title");
            body = mReceivedMessage.getData().get("body");
        }

        extras.putString("id", id);
        extras.putString("title", title);
        extras.putString("body", body);
        extras.putString("type", type);
        if (type_meta_1 != null)
            extras.putString("type_meta_1", type_meta_1);
        if (type_meta_2 != null)
            extras.putString("type_meta_2", type_meta_2);
        Log.wtf(TAG, "type_meta_1 in extras in MVBS: " + extras.getString("type_meta_1") + " | type_meta_2 in extras in MVBS: " + extras.getString("type_meta_2"));

        Intent intent = new Intent(this, SplashActivity.class);
        Log.wtf(TAG, "data: " + mReceivedMessage.getData().toString());
        Log.wtf(TAG, "in shownotifications: " + mReceivedMessage.getData().get("id") + "|" + mReceivedMessage.getData().get("title") + "|" + mReceivedMessage.getData().get("body"));
        intent.putExtras(extras);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a newer notification overwrite the extras
        // of any pending intent still outstanding, and FLAG_ONE_SHOT lets it fire only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id comes from a string resource; on Android 8.0 and later the channel must
        // already exist, or the notification is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.firebase_notifications_channel_id))
                .setContentTitle(title)
                .setSmallIcon( R.drawable.gv_logo )
                .setAutoCancel(true)
                .setContentText(body)

                .setContentIntent( pendingIntent )
                .setStyle( new NotificationCompat.BigTextStyle().bigText( body ) )
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Notification is sent here
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is always 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(/*id of notification*/0, notificationBuilder.build());
    }


    @Override  //If a token is regenerated the changed token can only be received here.
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // apply writes asynchronously; getToken_2 returns null until a token has been stored here.
        getSharedPreferences("_", MODE_PRIVATE).edit().putString("fcmToken", token).apply();
    }

    public static String getToken_2(Context context) {
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("fcmToken", null);
    }

}
