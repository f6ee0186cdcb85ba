/*
 * Bridges a function call to the Cordova plugin runtime. `init` builds a CordovaInterfaceImpl
 * around this object, then either creates a PluginManager from plugin entries or adopts one that
 * is already running. Until `init` runs, `cordovaInterface` is null, so `isInitialized` is false
 * and the lifecycle forwarders return early, while `postMessage` and the menu methods use the
 * manager directly and so expect `init` first. Activity results and permission results go to the
 * Cordova interface, and menu events are posted to plugins as named messages. Subclasses set the
 * plugin name, action, arguments and a call id drawn from a counter shared by all instances, and
 * together these form the callback identifier.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.ICordovaFunctionCall;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractCordovaFunctionCall extends AbstractFunctionCall implements ICordovaFunctionCall,
		IPermissionsRequester {
	/**
	 * Shared by every instance, so ids from `incrementCallId` rise across all calls in the
	 * process; the first call gets 1.
	 */
	public static final AtomicLong ATOMIC_IDENTIFIER = new AtomicLong();
	private CordovaInterfaceImpl cordovaInterface;
	private PluginManager pluginManager;
	private boolean keepRunning = true; // this impacts onPause/onResume
	/**
	 * Written only by `incrementCallId`; it stays 0 until that method runs.
	 */
	private long mId;
	private String mPluginName;
	private String mActionName;
	private JSONArray mPluginArgs;

	/**
	 * Creates a fresh manager over the given entries. The interface is told about the manager only
	 * after the manager exists, since `onCordovaInit` receives it.
	 */
	public void init(Context context, List<PluginEntry> pluginEntries) {
		Log.v("public void initArgs(context='", context, "', pluginEntries='", pluginEntries, "')");
		cordovaInterface = new CordovaInterfaceImpl(this);

		pluginManager = new PluginManager(this, cordovaInterface, pluginEntries);

		cordovaInterface.onCordovaInit(pluginManager);
	}

	/**
	 * Reuses a manager that is already running for the plugin. The interface is initialised with
	 * it first, then the manager is rebound to this object and interface, and only then is it
	 * stored, so `getPluginManager` returns null until the rebinding is done.
	 */
	public void init(Context context, PluginManager pluginManager) {
		Log.v("public void initArgs(context='", context, "', pluginEntries='", "')");
		cordovaInterface = new CordovaInterfaceImpl(this);

		cordovaInterface.onCordovaInit(pluginManager);

		pluginManager.init(this, cordovaInterface);

		this.pluginManager = pluginManager;
	}

	public boolean isInitialized() {
		return cordovaInterface != null;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Object postMessage(final String id, final Object data) {
		Log.v("public Object postMessage(id='", id, "', data='", data, "')");
		// Needs `init` to have run, because `pluginManager` is null before that.
		return pluginManager.postMessage(id, data);
	}

	public void onNewIntent(final Intent intent) {
		Log.v("public void onNewIntent(intent='", intent, "')");
		// Checks the manager instead of `isInitialized`, so it is also a no-op before `init`.
		if (pluginManager != null)
			pluginManager.onNewIntent(intent);
	}

	public void onPause() {
		Log.v("public void onPause()");
		if (!isInitialized())
			return;

		// A pending activity-result callback forces keep-running: with the field false but a
		// callback waiting, `onPause(true)` is still sent.
		boolean keepRunning = this.keepRunning || cordovaInterface.activityResultCallback != null;
		pluginManager.onPause(keepRunning);
	}

	public void onResume() {
		Log.v("public void onResume()");
		if (!isInitialized())
			return;

		pluginManager.onResume(keepRunning);
	}

	public void onStart() {
		Log.v("public void onStart()");
		if (!isInitialized())
			return;
		pluginManager.onStart();
	}

	public void onStop() {
		Log.v("public void onStop()");
		if (!isInitialized())
			return;
		pluginManager.onStop();
	}

	public void onDestroy() {
		Log.v("public void onDestroy()");
		if (!isInitialized())
			return;
		pluginManager.onDestroy();
	}

	@SuppressLint("NewApi")
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		Log.v("public void startActivityForResult(intent='", intent, "', requestCode='", requestCode, "', options='",
				options, "')");
		// Only the request code reaches the Cordova interface; the intent and options are just
		// logged here.
		cordovaInterface.setActivityResultRequestCode(requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v("public void onActivityResult(requestCode='", requestCode, "', resultCode='", resultCode, "', intent='",
				intent, "')");

		Log.d("[CLIENT][CONTROLLER] Incoming Result. Request code = " + requestCode);
		// Hands the result to the Cordova interface, which holds the same `activityResultCallback`
		// that `onPause` checks.
		cordovaInterface.onActivityResult(requestCode, resultCode, intent);
	}

	public void onCreateOptionsMenu(Menu menu) {
		Log.v("public void onCreateOptionsMenu(menu='", menu, "')");
		// Menu events go to plugins as named messages and need `init` first, as `getPluginManager`
		// returns null before that.
		getPluginManager().postMessage("onCreateOptionsMenu", menu);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		Log.v("public void onPrepareOptionsMenu(menu='", menu, "')");
		getPluginManager().postMessage("onPrepareOptionsMenu", menu);
	}

	public void onOptionsItemSelected(MenuItem item) {
		Log.v("public void onOptionsItemSelected(item='", item, "')");
		getPluginManager().postMessage("onOptionsItemSelected", item);
	}

	/**
	 * No-op here; Call overrides it to parse arguments and run the plugin action.
	 */
	@Override
	public void invoke(Object[] args) throws RuntimeException {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The superclass writes its state before the Cordova interface adds its own to `outState`.
		super.onSaveInstanceState(outState);
		Log.v("public void onSaveInstanceState(outState='", outState, "')");
		cordovaInterface.onSaveInstanceState(outState);
	}

	/**
	 * Called by the system when the device configuration changes while your activity
	 * is running.
	 *
	 * @param newConfig The new device configuration
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		PluginManager pm = getPluginManager();
		if (pm != null) {
			pm.onConfigurationChanged(newConfig);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
		}
		catch (JSONException e) {
			Log.d("[CLIENT][CONTROLLER] JSONException: Parameters fed into the method are not valid");
			e.printStackTrace();
		}
	}

	/**
	 * Empty here; Call overrides it to turn a plugin result into a returned value or an error.
	 */
	public void sendPluginResult(PluginResult pluginResult, String callbackId) {

	}

	public void incrementCallId() {
		// The atomic increment keeps ids distinct even when calls start on different threads.
		mId = ATOMIC_IDENTIFIER.incrementAndGet();
	}

	protected void setPluginName(final String pluginName) {
		Log.v("protected void setPluginName(pluginName='", pluginName, "')");
		mPluginName = pluginName;
	}

	protected void setActionName(final String actionName) {
		Log.v("protected void setActionName(actionName='", actionName, "')");
		mActionName = actionName;
	}

	protected void setPluginArgs(final JSONArray jsonArray) {
		mPluginArgs = jsonArray;
	}

	protected String getPluginName() {
		return mPluginName;
	}

	protected String getActionName() {
		return mActionName;
	}

	protected JSONArray getPluginArgs() {
		return mPluginArgs;
	}

	protected String getNamedIdentifier() {
		// Builds the callback id passed to `exec`: plugin Camera, action take and id 7 give
		// "Camera-take:7.", trailing dot included.
		return String.format("%s-%s:%s.", mPluginName, mActionName, mId);
	}

	public void requestPermissions(String[] permissions, int mappedRequestCode, CordovaInterfaceImpl cordovaInterface) {
		// Registers this object as the requester, not the passed interface, so the answer comes
		// back through `onPermissionResult`, which forwards it to the Cordova interface.
		ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), permissions, mappedRequestCode, this);
	}

	@Override
	public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		try {
			// Same forwarding as `onRequestPermissionsResult`; a JSONException is only printed and
			// is not reported to the caller.
			cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionGranted(int requestCode, String... permission) {
	}

	@Override
	public void onPermissionDenied(int requestCode, String... permission) {
	}

}
