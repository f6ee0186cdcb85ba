package com.torberex.gma.client.controllers.functioncalls.cordova;

import android.content.Context;

import com.torberex.gma.cordova.EmbeddedCordovaPlugin;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Cordova plugins embedded in the application, listed in the asset
 * {@value #EMBEDDED_CORDOVA_PLUGINS_ASSET} as a JSON array of plugin descriptions (see
 * EmbeddedCordovaPlugin.fromJson). A plugin is called by its feature name and instantiated from
 * its android_package class name.
 */
public final class EmbeddedCordovaPlugins {
    static final String EMBEDDED_CORDOVA_PLUGINS_ASSET = "cordova/embedded_cordova_plugins.json";

    private static final List<EmbeddedCordovaPlugin> EMBEDDED_CORDOVA_PLUGINS = new ArrayList<>();

    private EmbeddedCordovaPlugins() {
    }

    /**
     * Reads the asset again, replacing the plugins read before. A missing or malformed asset
     * leaves no embedded plugin.
     */
    public static void lookForEmbeddedCordovaPlugins(Context context) {
        Log.v("public static void lookForEmbeddedCordovaPlugins(context='", context, "')");

        final List<EmbeddedCordovaPlugin> plugins = new ArrayList<>();
        final String json = FileHelper.readAsset(context, EMBEDDED_CORDOVA_PLUGINS_ASSET);
        if (!json.trim().isEmpty()) {
            try {
                final JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    plugins.add(EmbeddedCordovaPlugin.fromJson(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.e("[CLIENT][CORDOVA] Couldn't read the embedded Cordova plugins from '", EMBEDDED_CORDOVA_PLUGINS_ASSET, "': ", e);
                plugins.clear();
            }
        }

        synchronized (EMBEDDED_CORDOVA_PLUGINS) {
            EMBEDDED_CORDOVA_PLUGINS.clear();
            EMBEDDED_CORDOVA_PLUGINS.addAll(plugins);
        }
        Log.d("[CLIENT][CORDOVA] Embedded Cordova plugins found: ", plugins.size());
    }

    /**
     * The embedded plugin whose feature name matches, ignoring case, or null.
     */
    public static EmbeddedCordovaPlugin getCordovaPluginFromName(String name) {
        synchronized (EMBEDDED_CORDOVA_PLUGINS) {
            for (EmbeddedCordovaPlugin plugin : EMBEDDED_CORDOVA_PLUGINS) {
                if (plugin.getFeatureName() != null && plugin.getFeatureName().equalsIgnoreCase(name)) {
                    return plugin;
                }
            }
        }
        return null;
    }
}
