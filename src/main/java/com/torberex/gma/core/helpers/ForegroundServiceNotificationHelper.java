/*
 * Builds the notification shown for a foreground service, whose tap opens the launcher Startup
 * activity. On Android 8.0 and later, the notification channel for the given id is first created
 * with low importance, no vibration and no badge. Later calls find that channel and reuse it
 * unchanged, so a different name passed later has no effect. The title is the app label, and a
 * large icon is added when a drawable resource named deploy_package_icon exists and is a bitmap.
 */
package com.torberex.gma.core.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import com.torberex.gma.core.R;
import com.torberex.gma.monitor.Startup;

public class ForegroundServiceNotificationHelper {

    public static final int NOTIFICATION_ID = 2000;

    public static Notification getForegroundNotification(Context context, String CHANNEL_ID, String CHANNEL_NAME){

        Intent startupIntent = new Intent(context, Startup.class);

        // ACTION_MAIN with CATEGORY_LAUNCHER matches how the launcher starts Startup.
        startupIntent.setAction(Intent.ACTION_MAIN);
        startupIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_UPDATE_CURRENT reuses a matching pending intent with request code 0 and updates its
        // extras, rather than creating another. Android 12 requires a mutability flag, which exists
        // from API 23.
        PendingIntent startupPendingIntent = PendingIntent.getActivity(context, 0, startupIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // In Android 8.0 (API level 26) and higher applications need to specify a channel
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when no channel with this id exists yet; an existing
            // channel keeps the settings it was created with.
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if(channel == null) {
                final int importance = NotificationManager.IMPORTANCE_LOW; // Makes no sound
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                channel.enableLights(true);
                channel.setLightColor(context.getColor(R.color.primary));
                channel.enableVibration(false);
                channel.setShowBadge(false);

                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.deploy_package_status_icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentIntent(startupPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW); // Show up last

        // Set the application icon for the notification
        final String DEPLOY_PACKAGE_ICON = "deploy_package_icon";
        // The icon is looked up by resource name at runtime. An id of 0 or below is treated as the
        // resource not being found and skips the large icon.
        int deployPackageIconId = ActivityHelper.getIdentifier(context, DEPLOY_PACKAGE_ICON, "drawable");
        if (deployPackageIconId > 0) {
            try {
                Drawable drawable = ActivityHelper.getDrawable(context, deployPackageIconId);
                // Only bitmap drawables can supply the Bitmap that setLargeIcon needs; other
                // drawable types are skipped.
                if (drawable instanceof BitmapDrawable) {
                    builder.setLargeIcon(((BitmapDrawable)drawable).getBitmap());
                }
            } catch (Resources.NotFoundException e) {
                // In case there is no deployPackageIcon
            }
        }

        // The same channel id must be passed here as was used above, or on Android 8.0 and later
        // the notification has no channel.
        return builder.build();
    }

}
