/*
 * Logs a "notification_dismissed" event through FirebaseAnalytics, passing the intent's extras
 * unchanged as the event parameters; it keeps no state.
 */
package ua.in.citybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Told when the user swipes a pushed notification away; records the dismissal as the opening of
 * a notification is recorded.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        FirebaseAnalytics.getInstance(context).logEvent("notification_dismissed", extras);
    }
}
