// Stand-in for AndroidX Legacy (androidx.legacy:legacy-support-core-utils): a receiver that starts a service under a partial wake lock.
package androidx.legacy.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * The wake lock keeps the device awake while the service starts and is released after one minute.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000; // ms

    public static ComponentName startWakefulService(Context context, Intent intent) {
        final ComponentName component = context.startService(intent);
        if (component != null) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "androidx.legacy:wake:" + component.flattenToShortString());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
        return component;
    }
}
