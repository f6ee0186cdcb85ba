package com.torberex.gma.client.fcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.torberex.gma.core.android.Log;

/**
 * Hands each received intent to FcmMessageListenerService under a wake lock; by the
 * WakefulBroadcastReceiver contract, the service releases it with completeWakefulIntent.
 */
public class FcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public FcmBroadcastReceiver() {
        Log.v("public FcmBroadcastReceiver()");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
        // Explicitly specify that FcmMessageListenerService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), FcmMessageListenerService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Result codes only apply to ordered broadcasts, so this is set only for them.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
