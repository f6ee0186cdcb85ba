// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the service a message is delivered to; each intent it is started with carries one message in its extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    /** Hands the message of the intent to onMessageReceived, then stops this start. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Hook told of a new registration token; this stand-in makes tokens only on request. */
    public void onNewToken(String token) {
    }
}
