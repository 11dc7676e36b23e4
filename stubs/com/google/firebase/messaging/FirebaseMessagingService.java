// Stand-in for Firebase Cloud Messaging's service (Google's push service can't be had here): the
// push stand-in, or a test, hands a RemoteMessage to the app's service as the real one would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
