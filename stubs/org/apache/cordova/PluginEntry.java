// Stand-in for the Apache Cordova Android fork this app is built against: a plugin instance under its service name.
package org.apache.cordova;

public final class PluginEntry {
    /** The name calls address the plugin by. */
    public final String service;
    public final CordovaPlugin plugin;

    public PluginEntry(String service, CordovaPlugin plugin) {
        this.service = service;
        this.plugin = plugin;
    }

    @Override
    public String toString() {
        return service + "=" + plugin.getClass().getName();
    }
}
