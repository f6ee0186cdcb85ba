// Stand-in for the Apache Cordova Android fork this app is built against: holds the plugins of a front call, runs their actions and passes the lifecycle on to them.
package org.apache.cordova;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginManager {
    /** Plugins by service name, in the order they were given. */
    private final LinkedHashMap<String, CordovaPlugin> mPlugins = new LinkedHashMap<>();
    private ICordovaFunctionCall mFunctionCall;

    public PluginManager(ICordovaFunctionCall functionCall, CordovaInterfaceImpl cordovaInterface, Collection<PluginEntry> pluginEntries) {
        for (PluginEntry pluginEntry : pluginEntries) {
            mPlugins.put(pluginEntry.service, pluginEntry.plugin);
        }
        init(functionCall, cordovaInterface);
    }

    /** Binds the manager and its plugins to the front call that runs the next actions. */
    public void init(ICordovaFunctionCall functionCall, CordovaInterfaceImpl cordovaInterface) {
        mFunctionCall = functionCall;
        for (Map.Entry<String, CordovaPlugin> entry : mPlugins.entrySet()) {
            entry.getValue().privateInitialize(entry.getKey(), cordovaInterface);
        }
    }

    /** The plugin of this service name, compared case-insensitively, or null. */
    public CordovaPlugin getPlugin(String service) {
        for (Map.Entry<String, CordovaPlugin> entry : mPlugins.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(service)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Runs the action of the service's plugin with the arguments given as JSON array text. Its
     * results go to the bound front call under callbackId.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        final CallbackContext callbackContext = new CallbackContext(callbackId, mFunctionCall);
        final CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION,
                    "No plugin for service '" + service + "'"));
            return;
        }

        try {
            final JSONArray args = new JSONArray(rawArgs);
            if (!plugin.execute(action, args, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
                        "Invalid action '" + action + "' for service '" + service + "'"));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }

    /** Offers the message to each plugin in turn; returns the first non-null answer. */
    public Object postMessage(String id, Object data) {
        for (CordovaPlugin plugin : plugins()) {
            final Object answer = plugin.onMessage(id, data);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    public void onNewIntent(Intent intent) {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onNewIntent(intent);
        }
    }

    public void onPause(boolean multitasking) {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onPause(multitasking);
        }
    }

    public void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onResume(multitasking);
        }
    }

    public void onStart() {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onStart();
        }
    }

    public void onStop() {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onStop();
        }
    }

    public void onDestroy() {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onDestroy();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onConfigurationChanged(newConfig);
        }
    }

    /** A copy, so a plugin may act on the manager while being called. */
    private ArrayList<CordovaPlugin> plugins() {
        return new ArrayList<>(mPlugins.values());
    }
}
