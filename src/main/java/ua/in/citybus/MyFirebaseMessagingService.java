/*
 * Turns incoming push messages into a notification that opens MainActivity with the message data
 * as string extras, and stores each new messaging token in AppPrefs. A message whose city_id
 * differs from the stored city is dropped; the others are shown under one fixed notification id on
 * the admin channel and may get a store button and a custom link button. Dismissing the
 * notification broadcasts to NotificationDismissedReceiver.
 */
package ua.in.citybus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.core.AppPrefs;

import java.util.Map;

import ua.in.citybus.kharkiv.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set in onMessageReceived just before createNotificationChannel uses it.
     */
    private NotificationManager notificationManager;

    private PendingIntent createDismissIntent(Context context, int notifyId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        // The notification id is the request code, so each id gets its own dismiss broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                notifyId, intent, 0);
        return pendingIntent;
    }

    /**
     * Creating a channel with an existing id again is allowed and keeps the settings the user
     * changed.
     */
    private void createNotificationChannel() {
        final String adminChannelName = getString(R.string.notifications_admin_channel_name);
        final String adminChannelDescription = getString(R.string.notifications_admin_channel_description);
        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel("admin_channel", adminChannelName, NotificationManager.IMPORTANCE_LOW);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        if (notificationManager != null) notificationManager.createNotificationChannel(adminChannel);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logged before the city check, so ignored messages are counted too.
        firebaseAnalytics.logEvent("notification_received", null);

        Map<String, String> data = remoteMessage.getData();

        // Messages addressed to another city are ignored
        String cityId = data.get("city_id");
        if (cityId != null && AppPrefs.getCityId() != Long.parseLong(cityId))
            return;

        // A fixed id makes each new message replace the shown notification instead of adding
        // another.
        final int notificationId = 0x4B6;

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity through onNewIntent
        // instead of starting another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle extras = new Bundle();
        // Every value is a string, so page_id arrives as text, which MainActivity.handleIntent
        // turns into a number through String.valueOf and parseInt.
        for (String key : data.keySet()) {
            extras.putString(key, data.get(key));
        }

        intent.putExtras(extras);

        // Request code 0 with ONE_SHOT: the content intent can be sent only once.
        // UPDATE_CURRENT gives a pending one the new message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "admin_channel")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(data.get("title"))
                        .setContentText(data.get("message"))
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(createDismissIntent(this, notificationId));

        // The store button opens this app's store page, found by package name.
        if ("true".equals(data.get("play_button"))) {
            String packageName = CityBusApplication.getInstance().getPackageName();
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            PendingIntent pIntent = PendingIntent.getActivity(this, 1206, open,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.ic_google_play_notification, getString(R.string.notifications_google_play_button), pIntent);
        }

        // The link button is added only when both its name and its URL are present.
        if ((data.get("button_name") != null) && (data.get("button_url") != null) ) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("button_url")));
            PendingIntent pIntent = PendingIntent.getActivity(this, 1206, open,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.ic_open_in_new, data.get("button_name"), pIntent);
        }

        // Channels exist only from API 26, and the manager must be fetched before the channel is
        // created with it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel();
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        // Stores the token so the app can read it later from AppPrefs.
        AppPrefs.setToken(token);
        super.onNewToken(token);
    }
}
