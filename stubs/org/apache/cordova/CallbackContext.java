// Stand-in for the Apache Cordova Android fork this app is built against: the channel a plugin answers one call through.
package org.apache.cordova;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Hands the plugin's results to the front call that made the call, on the main thread. Once a
 * result without keepCallback has gone, further results are dropped.
 */
public class CallbackContext {
    private static final String TAG = "CallbackContext";

    private final String mCallbackId;
    private final ICordovaFunctionCall mFunctionCall;
    private boolean mFinished = false;

    public CallbackContext(String callbackId, ICordovaFunctionCall functionCall) {
        mCallbackId = callbackId;
        mFunctionCall = functionCall;
    }

    public void sendPluginResult(final PluginResult pluginResult) {
        synchronized (this) {
            if (mFinished) {
                Log.w(TAG, "Call " + mCallbackId + " already answered, result dropped: " + pluginResult);
                return;
            }
            mFinished = !pluginResult.getKeepCallback();
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            mFunctionCall.sendPluginResult(pluginResult, mCallbackId);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mFunctionCall.sendPluginResult(pluginResult, mCallbackId);
                }
            });
        }
    }
}
