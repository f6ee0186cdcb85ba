// Stand-in for the Apache Cordova Android fork this app is built against: the front call that hosts the plugins, which results, activity launches and permission requests go back through.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes the place of Cordova's web view and activity: a plugin's results, its activity launches
 * and its permission requests are handed to the front call that hosts the plugin.
 */
public interface ICordovaFunctionCall {
    /** Result of the plugin call identified by callbackId. */
    void sendPluginResult(PluginResult pluginResult, String callbackId);

    /** Records the request code of an activity launched for a plugin. */
    void startActivityForResult(Intent intent, int requestCode, Bundle options);

    /** Launches an activity for a plugin; the result comes back through onActivityResult. */
    void startActivityForResult(Intent intent, int requestCode);

    /** Asks for permissions under a request code mapped by the Cordova interface. */
    void requestPermissions(String[] permissions, int mappedRequestCode, CordovaInterfaceImpl cordovaInterface);

    Activity getCurrentActivity();
}
