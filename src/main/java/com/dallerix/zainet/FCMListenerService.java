/*
 * Firebase messaging service that registers the device for push and shows each incoming message as
 * a notification. onNewToken sends the device id, the new token, the device type "android" and the
 * app id to the helper endpoint, and prints any failure without retrying. onMessageReceived passes
 * every message to sendNotification. sendNotification ensures the channel exists on Android 8 and
 * later, picks the text, and posts the notification so that tapping it opens MainActivity. Every
 * message uses the same notification id, so a new one replaces the previous one.
 */
package com.dallerix.zainet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evsano.utils;

import java.util.HashMap;
import java.util.Map;

public class FCMListenerService extends FirebaseMessagingService {

    /**
     * Must match between createNotificationChannel and the builder, or notifications on Android 8
     * and later have no channel.
     */
    private final static String CHANNEL_ID="notifications";
    private final static String TAG = FCMListenerService.class.getName();
    /**
     * A fixed id means each new notification replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed Firebase token");

        Map<String, String> map = new HashMap<>();
        map.put("deviceid", utils.getDeviceID(this));
        map.put("token", token);
        map.put("devicetype", "android");
        map.put("appid", utils.getAppId(this));

        try {
            // Any failure is printed and discarded; the token is not sent again until the next
            // onNewToken.
            utils.getJSON(constants.APP_HELPERURL + "pushnotifications_register", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage);
    }

    private void createNotificationChannel()
    {
        // Channels exist only from API 26, and creating one again with the same id does not
        // duplicate it, so calling this for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"Notifiche",NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notifiche dall'app");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void sendNotification(RemoteMessage message) {

        createNotificationChannel();

        try
        {
            String text = "";
            // A notification payload takes precedence; data-only messages use the "message" key,
            // and if that key is missing the text is null.
            if (message.getNotification() != null) {
                text = message.getNotification().getBody();
            }
            else {
                text = message.getData().get("message");
            }

            Intent intent = new Intent(this, MainActivity.class);
            // Request code 0 with FLAG_ONE_SHOT lets this pending intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                            .setContentText(text);

            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Any exception while building or posting is caught, so the message is dropped without
            // a notification.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        catch (Exception ex) {

        }
    }
}
