// Stand-in for the Apache Cordova Android fork this app is built against: the base class of plugins; the lifecycle methods are hooks a plugin overrides.
package org.apache.cordova;

import android.content.Intent;
import android.content.res.Configuration;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    /** The interface of the front call currently hosting this plugin, set by the PluginManager. */
    public CordovaInterfaceImpl cordova;
    private String mServiceName;

    public final void privateInitialize(String serviceName, CordovaInterfaceImpl cordovaInterface) {
        mServiceName = serviceName;
        cordova = cordovaInterface;
    }

    public String getServiceName() {
        return mServiceName;
    }

    /**
     * Runs an action. Returns false when the action is unknown, which answers the call with
     * INVALID_ACTION.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    /** A message posted to every plugin; a non-null answer stops the posting. */
    public Object onMessage(String id, Object data) {
        return null;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
