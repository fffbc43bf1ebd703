/*
 * Calls FCMListenerService directly, with the service built by Robolectric. A new token must send
 * a push registration carrying the token, device id, device type and app id, and the last
 * registration the backend received is the one checked. Each incoming message must post a
 * notification under NOTIFICATION_ID: its text comes from the data "message", or from the body for
 * a notification message, and the notification opens MainActivity. GCMMessageView must show the
 * "message" extra it is started with.
 */
package com.dallerix.zainet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendStandIn;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushRegistersTheTokenAndShowsMessages() {
        MainActivity activity = AppHost.start();
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();

        service.onNewToken("token-zainet-1");
        List<BackendStandIn.Request> registrations = AppHost.backend().pushRegistrations();
        // Takes the most recent registration, so any sent earlier in start-up do not affect the
        // checks.
        BackendStandIn.Request registration = registrations.get(registrations.size() - 1);
        assertEquals("token-zainet-1", registration.get("token"));
        assertEquals("robolectric-device", registration.get("deviceid"));
        assertEquals("android", registration.get("devicetype"));
        // appid is the application's package name.
        assertEquals("com.dallerix.zainet", registration.get("appid"));

        // A data message shows its "message"; the notification opens the app.
        service.onMessageReceived(new RemoteMessage.Builder("zainet@fcm.example").addData("message", "È uscito il nuovo numero").build());
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(FCMListenerService.NOTIFICATION_ID);
        assertEquals("È uscito il nuovo numero", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // contentIntent is a PendingIntent whose saved intent must target MainActivity, so tapping
        // the notification opens the app.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A notification message shows its body, not the data.
        Bundle message = new Bundle();
        // The bundle carries both a notification body and a data "message", so the assertion shows
        // which one is displayed.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Nuovo speciale in edicola");
        message.putString("message", "dati");
        service.onMessageReceived(new RemoteMessage(message));
        // Both messages use NOTIFICATION_ID, so this lookup returns the replacing notification
        // rather than the first one.
        shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(FCMListenerService.NOTIFICATION_ID);
        assertEquals("Nuovo speciale in edicola", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = new Intent(activity, GCMMessageView.class).putExtra("message", "Benvenuti su Zainet");
        GCMMessageView view = Robolectric.buildActivity(GCMMessageView.class, open).setup().get();
        assertEquals("Benvenuti su Zainet", ((TextView) view.findViewById(R.id.message)).getText().toString());
    }
}
