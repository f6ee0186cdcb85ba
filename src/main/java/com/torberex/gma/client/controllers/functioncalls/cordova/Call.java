/*
 * Runs one Cordova plugin action from a function call. `invoke` parses the arguments into plugin
 * name, action and JSON arguments, then `processCall` attaches to a manager for that plugin and
 * calls `exec`. The first call for a plugin name builds a manager, records it in the application's
 * running managers and routes application state changes to it; later calls find that manager and
 * reuse it. The plugin answers through `sendPluginResult`, which turns its status into a returned
 * value or an error.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.controllers.FunctionCallController;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ApplicationState;
import com.torberex.gma.extension.v1.OnApplicationStateChangedListener;

import java.util.Collections;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class Call extends AbstractCordovaFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");

		initArgs(args);
		processCall();
	}

	void initArgs(Object[] args) {
		// Expects plugin name, action, then any plugin arguments. For example, ["Device",
		// "getInfo", 5, "x"] gives plugin Device, action getInfo and JSON [5,"x"]; exactly two
		// elements give an empty array.
		if (args.length < 2)
			throwIllegalArgumentException(Arg.TWO, Arg.MORE);

		/** Args **/
		incrementCallId();

		// `String.valueOf` turns a null element into the text "null" instead of failing.
		setPluginName(String.valueOf(args[0]));
		setActionName(String.valueOf(args[1]));

		final JSONArray jsonArray = new JSONArray();

		if (args.length > 2)
			for (int i = 2; i < args.length; i++)
				jsonArray.put(args[i]);

		setPluginArgs(jsonArray);
	}

	void processCall() {
		FunctionCallController functionCallController = (FunctionCallController) getFunctionCallController();

		// Only a call not yet bound to a manager looks one up; an initialised call goes straight
		// to `exec`.
		if (!isInitialized()) {
			final PluginManager pluginManager = functionCallController.getPluginManager(getPluginName());

			if (pluginManager == null) {
				final PluginEntry pluginEntry;
				try {
					// Resolving the entry can fail reflectively; each such failure is reported
					// through `raiseError` and the call stops.
					pluginEntry = functionCallController.getCordovaPlugin(getPluginName());
				}
				catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
					raiseError(e.getMessage());
					return;
				}
				/** The plugin doesn't exist. **/
				if (pluginEntry == null) {
					raiseError("Cordova plugin '" + getPluginName() + "' doesn't exist");
					return;
				}

				/** Load plugin as a cordova plugin. **/
				init(getCurrentActivity(), Collections.singletonList(pluginEntry));

				final CordovaManager cordovaManager = functionCallController.getApplication().getCordovaManager();

				// Registering under the plugin name lets the next call for the same plugin take
				// the else branch and reuse this manager.
				cordovaManager.getRunningPluginManagers().put(getPluginName(), getPluginManager());

				final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
				// Maps each application state to the matching lifecycle method of this call, whose
				// manager is the one just registered.
				activity.setOnApplicationStateChangedListener(new OnApplicationStateChangedListener() {
					@Override
					public void stateChanged(ApplicationState state) {
						Log.v("public void stateChanged(state='", state, "')");
						switch (state) {
							case PAUSE:
								Call.this.onPause();
								break;
							case RESUME:
								Call.this.onResume();
								break;
							case STOP:
								Call.this.onStop();
								break;
							case START:
								Call.this.onStart();
								break;
							case DESTROY:
								Call.this.onDestroy();
								break;
						}
					}
				});
			}
			else {
				/** The plugin has already been loaded (active). **/
				init(getCurrentActivity(), pluginManager);

			}

		}

		// The named identifier serves as the callback id, and the arguments are passed as JSON
		// text.
		getPluginManager().exec(
				getPluginName(),
				getActionName(),
				getNamedIdentifier(),
				getPluginArgs().toString());
	}

	@Override
	public void sendPluginResult(final PluginResult pluginResult, final String callbackId) {
		Log.v("public void sendPluginResult(pluginResult='", pluginResult, "', callbackId='", callbackId, "')");

		Log.d("[CLIENT][CONTROLLER] Got plugin result: ", pluginResult.getMessage());

		// Status is an int, so enum constants are compared by ordinal. NO_RESULT returns no
		// values, OK returns the message, and any other status raises it as an error.
		if (pluginResult.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
			String message;
			switch (pluginResult.getMessageType()) {
				// message types whose text is taken from getStrMessage()
				case PluginResult.MESSAGE_TYPE_STRING:
				case PluginResult.MESSAGE_TYPE_NULL:
					// Gives the plain text; `getMessage` would give the JSON-encoded form, with
					// quotes around a string.
					message = pluginResult.getStrMessage();
					break;

				default:
					message = pluginResult.getMessage();
			}

			if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
				returnValues(message);
			}
			else {
				raiseError(message);
			}
		}
		else {
			returnValues();
		}
	}
}
