/*
 * Tracks running Cordova plugins and plugin managers, keyed by string, and queues PluginResults
 * per named plugin identifier until they are collected. Results are drained either all at once or
 * by identifier prefix, and both ways remove what they return. cleanup shuts down every registered
 * plugin and manager and empties all three maps.
 */
package com.torberex.gma.client;

import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

public class CordovaManager
{
    /**
     * Insertion-ordered, so getAllPluginResults returns results grouped by identifier in the order
     * the identifiers were first added.
     */
    private final LinkedHashMap<String, List<PluginResult>> mCordovaPluginsPendingData;
    private final HashMap<String, CordovaPlugin> mRunningCordovaPlugins;
    private final HashMap<String, PluginManager> mRunningPluginManagers = new HashMap<String, PluginManager>();
    public static final String CORDOVA_CALLBACK_ACTION_NAME = "cordovacallback";

    public CordovaManager()
    {
        mCordovaPluginsPendingData = new LinkedHashMap<String, List<PluginResult>>();
        mRunningCordovaPlugins = new HashMap<String, CordovaPlugin>();
    }

    public LinkedHashMap<String, List<PluginResult>> getPendingData()
    {
        return mCordovaPluginsPendingData;
    }

    public void addPluginResult( String a_namedPluginIdentifier, PluginResult a_pluginResult )
    {
        Log.d( "[CLIENT] Add plugin result: ", a_namedPluginIdentifier );
        if( mCordovaPluginsPendingData.containsKey( a_namedPluginIdentifier ) )
        {
            List<PluginResult> cpd = mCordovaPluginsPendingData.get( a_namedPluginIdentifier );
            // A result already queued under the same identifier (compared with equals) is not
            // added twice. The same result under a different identifier is still kept.
            if( !cpd.contains( a_pluginResult ) )
            {
                cpd.add( a_pluginResult );
            }
        }
        else
        {
            List<PluginResult> cpd = new ArrayList<PluginResult>();
            cpd.add( a_pluginResult );
            mCordovaPluginsPendingData.put( a_namedPluginIdentifier, cpd );
        }
    }

    public List<PluginResult> getAllPluginResults()
    {
        List<PluginResult> cordovaPluginResultsToAdd = new ArrayList<PluginResult>();

        for( String pluginNamedIdentifier : mCordovaPluginsPendingData.keySet() )
        {
            cordovaPluginResultsToAdd.addAll( mCordovaPluginsPendingData.get( pluginNamedIdentifier ) );
        }

        // Clearing after the copy makes this a drain: a second call returns an empty list until
        // new results arrive.
        mCordovaPluginsPendingData.clear();

        return cordovaPluginResultsToAdd;
    }

    public List<PluginResult> getPluginResultsForIdentifier( String a_identifier )
    {
        List<String> cordovaPluginResultsKeys = new ArrayList<String>();

        // The equals branch is also covered by startsWith, so any key that begins with
        // a_identifier matches. For example, identifier "cam" matches keys "cam" and "camera1".
        for( String pluginNamedIdentifier : mCordovaPluginsPendingData.keySet() )
        {
            if( pluginNamedIdentifier.equals( a_identifier ) )
            {
                cordovaPluginResultsKeys.add( pluginNamedIdentifier );
            }
            else if( pluginNamedIdentifier.startsWith( a_identifier ) )
            {
                cordovaPluginResultsKeys.add( pluginNamedIdentifier );
            }
        }

        // Keys are gathered first and removed in a second loop, because removing from the map
        // while iterating its key set would throw ConcurrentModificationException.
        List<PluginResult> pluginResults = new ArrayList<PluginResult>();

        for( String pluginNamedIdentifier : cordovaPluginResultsKeys )
        {
            pluginResults.addAll( mCordovaPluginsPendingData.remove( pluginNamedIdentifier ) );
        }

        return pluginResults;
    }

    public HashMap<String, CordovaPlugin> getRunningPlugins()
    {
        return mRunningCordovaPlugins;
    }

    public HashMap<String, PluginManager> getRunningPluginManagers()
    {
        return mRunningPluginManagers;
    }

    public boolean hasPendingData()
    {
        return !mCordovaPluginsPendingData.isEmpty();
    }

    public void cleanup()
    {
        // Each plugin and plugin manager goes through pause, stop and destroy, in that order,
        // before the maps are cleared.
        for( CordovaPlugin cordovaPlugin : mRunningCordovaPlugins.values() )
        {
            cordovaPlugin.onPause( false );
            cordovaPlugin.onStop();
            cordovaPlugin.onDestroy();
        }

        for( PluginManager pluginManager : mRunningPluginManagers.values() )
        {
            pluginManager.onPause( false );
            pluginManager.onStop();
            pluginManager.onDestroy();
        }

        mRunningCordovaPlugins.clear();
        mRunningPluginManagers.clear();
        mCordovaPluginsPendingData.clear();
    }
}
