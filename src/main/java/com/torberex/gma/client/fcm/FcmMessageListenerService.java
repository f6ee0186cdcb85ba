/*
 * Handles each incoming push message by logging it, converting its data map to a JSON string, and
 * storing that string through FCMUtils as a MESSAGE-type record. It then sends a broadcast before
 * it tries to show a system notification. A notification is posted only when the data holds a
 * "genero_notification" entry, whose title, content and icon fields override string and drawable
 * resource defaults. Every posted notification uses one channel and one fixed id, and tapping it
 * opens Startup.
 */
package com.torberex.gma.client.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.StringHelper;
import com.torberex.gma.monitor.Startup;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessageListenerService extends FirebaseMessagingService {

    /**
     * The notification entry's value is read with getString and parsed a second time as JSON, so
     * it may arrive as a nested JSON string.
     */
    static final String GENERO_NOTIFICATION = "genero_notification";
    static final String NOTIFICATION_TITLE = "title";
    static final String NOTIFICATION_CONTENT = "content";
    static final String NOTIFICATION_ICON = "icon";
    /**
     * Because this fixed id is passed to notify, a new notification replaces the one still shown
     * instead of stacking.
     */
    static final int NOTIFICATION_ID = 3000;
    /**
     * The channel settings below are applied only when this channel does not exist yet, so
     * changing them reaches only devices where it has not been created.
     */
    private static final String CHANNEL_ID = "GMA_FCM_CHANNEL_1";
    private static final String CHANNEL_NAME = "GMA FCM channel";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.v("public void onNewToken(token='", token, "')");
    }

    @Override
    @SuppressLint("UnspecifiedImmutableFlag")
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.v("public void onMessageReceived(remoteMessage='", remoteMessage, "')");

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        Log.d("[CLIENT][FCM] FCM from: " + from);
        Log.d("[CLIENT][FCM] FCM data: " + data.toString());

        String jsonDataString = StringHelper.dataToJson(data);
        Log.d("[CLIENT][FCM] FCM data to JSON string: ", jsonDataString);

        // Storing and broadcasting come before parsing, so the message is recorded even when its
        // data is not valid JSON or has no displayable notification.
        FCMUtils.storePushNotification(this, FcmNotification.Type.MESSAGE.ordinal(), jsonDataString, from);
        FCMUtils.sendNotificationBroadcast(this);

        JSONObject jsonDataObject;

        try {
            jsonDataObject = new JSONObject(jsonDataString);
        } catch (JSONException e) {
            Log.e("[CLIENT][FCM] Couldn't parse json data got from the notification: ", e);
            return;
        }

        // Without this key the message is only stored and broadcast, and no system notification is
        // shown.
        if (jsonDataObject.has(GENERO_NOTIFICATION)) {
            String title = null;
            String content = null;
            int iconReference = 0;
            Bitmap iconBitmap = null;
            try {
                String generoNotificationString = jsonDataObject.getString(GENERO_NOTIFICATION);
                JSONObject generoNotification = new JSONObject(generoNotificationString);
                if (generoNotification.has(NOTIFICATION_TITLE)) {
                    title = generoNotification.getString(NOTIFICATION_TITLE);
                }
                if (generoNotification.has(NOTIFICATION_CONTENT)) {
                    content = generoNotification.getString(NOTIFICATION_CONTENT);
                }
                // The icon name is resolved to a drawable id, and only a positive id is decoded
                // into the large-icon bitmap; with 0, both icons fall back to the defaults below.
                if (generoNotification.has(NOTIFICATION_ICON)) {
                        iconReference = ActivityHelper.getDrawableItentifier(this, generoNotification.getString(NOTIFICATION_ICON));
                        if (iconReference > 0)
                            iconBitmap = BitmapFactory.decodeResource(getResources(), iconReference);
                }
            } catch (JSONException e) {
                // A malformed nested entry, such as a value that is not JSON, drops the
                // notification entirely instead of falling back to the defaults.
                Log.e("[CLIENT][FCM] Couldn't create graphical Android notification: ", e);
                return;
            }

            // Each missing field falls back on its own, e.g. a payload with only a title still
            // gets the default content text and both default icons.
            if (title == null) {
                title = getResources().getString(R.string.fcm_notification_title);
            }
            if (content == null) {
                content = getResources().getString(R.string.fcm_notification_content);
            }
            if (iconReference == 0){
                iconReference = R.drawable.deploy_package_status_icon;
            }
            if (iconBitmap == null) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.deploy_package_icon);
            }

            NotificationManager mNotifyMgr =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (mNotifyMgr != null) {
                // Channels exist only from Android O, and on older versions the builder ignores
                // the channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (mNotifyMgr.getNotificationChannel(CHANNEL_ID) == null) {
                        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(getColor(R.color.primary));
                        notificationChannel.enableVibration(true);
                        notificationChannel.setShowBadge(true);
                        mNotifyMgr.createNotificationChannel(notificationChannel);
                    }
                }
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, CHANNEL_ID);

                notificationBuilder.setSmallIcon(iconReference);
                notificationBuilder.setLargeIcon(iconBitmap);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(content);
                notificationBuilder.setAutoCancel(true);

                Intent resultIntent = new Intent(this, Startup.class);
                PendingIntent resultPendingIntent;
                // FLAG_IMMUTABLE exists only from Android M, so older versions get a mutable
                // intent; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // messages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                notificationBuilder.setContentIntent(resultPendingIntent);
                Notification notification = notificationBuilder.build();

                mNotifyMgr.notify(NOTIFICATION_ID, notification);
            }
        }
    }
}
