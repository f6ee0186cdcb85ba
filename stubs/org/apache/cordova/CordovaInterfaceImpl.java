// Stand-in for the Apache Cordova Android fork this app is built against: a plugin's access to its host front call, with the activity results and permission answers routed back to the plugin that asked.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;

import org.json.JSONException;

public class CordovaInterfaceImpl {
    private static final String SAVED_CALLBACK_SERVICE = "CORDOVA_CALLBACK_SERVICE";
    private static final String SAVED_REQUEST_CODE = "CORDOVA_ACTIVITY_RESULT_REQUEST_CODE";

    /** The plugin waiting for an activity result, or null. */
    public CordovaPlugin activityResultCallback;

    private final ICordovaFunctionCall mFunctionCall;
    private PluginManager mPluginManager;
    private int mActivityResultRequestCode = -1;
    /** Mapped permission request code to the asking plugin and its own request code. */
    private final SparseArray<Pair<CordovaPlugin, Integer>> mPermissionRequests = new SparseArray<>();
    private int mNextPermissionRequestCode = 0;

    public CordovaInterfaceImpl(ICordovaFunctionCall functionCall) {
        mFunctionCall = functionCall;
    }

    public void onCordovaInit(PluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    public Activity getActivity() {
        return mFunctionCall.getCurrentActivity();
    }

    /** Launches the intent for the plugin, whose onActivityResult then gets the result. */
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        setActivityResultCallback(command);
        mFunctionCall.startActivityForResult(intent, requestCode, null);
        mFunctionCall.startActivityForResult(intent, requestCode);
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    public void setActivityResultRequestCode(int requestCode) {
        mActivityResultRequestCode = requestCode;
    }

    /** Hands the result to the waiting plugin; false when none waits. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        final CordovaPlugin callback = activityResultCallback;
        activityResultCallback = null;
        mActivityResultRequestCode = -1;
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }

    /** Records the plugin still waiting for an activity result. */
    public void onSaveInstanceState(Bundle outState) {
        if (activityResultCallback != null) {
            outState.putString(SAVED_CALLBACK_SERVICE, activityResultCallback.getServiceName());
            outState.putInt(SAVED_REQUEST_CODE, mActivityResultRequestCode);
        }
    }

    /** Asks for the permissions; the answer reaches the plugin's onRequestPermissionResult. */
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        final int mappedRequestCode;
        synchronized (mPermissionRequests) {
            mappedRequestCode = mNextPermissionRequestCode;
            mNextPermissionRequestCode = (mNextPermissionRequestCode + 1) & 0xFF;
            mPermissionRequests.put(mappedRequestCode, new Pair<>(plugin, requestCode));
        }
        mFunctionCall.requestPermissions(permissions, mappedRequestCode, this);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        final Pair<CordovaPlugin, Integer> request;
        synchronized (mPermissionRequests) {
            request = mPermissionRequests.get(requestCode);
            mPermissionRequests.remove(requestCode);
        }
        if (request != null) {
            request.first.onRequestPermissionResult(request.second, permissions, grantResults);
        }
    }
}
