/*
 * Returns a Firebase Cloud Messaging registration token for this device, reusing one cached by
 * FCMUtils when possible. invoke ignores any arguments apart from logging a deprecation notice,
 * checks Google Play services with checkPlayServices, and reads the sender id of the default
 * FirebaseApp. A cached token for that sender id is returned straight away. Otherwise
 * registerToFCMInBackground fetches a token in a background task and, in its completion callback,
 * caches it and returns it. Both success paths call FCMUtils.registerBroadcast before returning
 * the token.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.os.AsyncTask;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class RegisterForRemoteNotifications extends AbstractFunctionCall
{
	/**
	 * Request code passed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String NOTIFICATION_INTENT_FILTER = "com.torberex.gma.client.controllers.functioncalls.mobile.RegisterForRemoteNotifications.NOTIFICATION_INTENT_FILTER";

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length >= 1)
		{
			Log.d("[CLIENT][CONTROLLER] <sender-id> is deprecated. You don't need to use it anymore. Call registerForRemoteNotification without any arguments.");
		}

		final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();

		if (checkPlayServices(activity))
		{
			try
			{
				// FirebaseApp.getInstance() throws IllegalStateException when no default app has
				// been initialized; the catch below turns that, like any other exception in this
				// block, into the same error as a null app.
				final FirebaseApp firebaseApp = FirebaseApp.getInstance();

				if (firebaseApp != null)
				{
					final FirebaseOptions options = firebaseApp.getOptions();
					// The sender id is both the key under which FCMUtils caches the token and the
					// scope passed to getToken.
					final String projectId = options.getGcmSenderId();
					final String registrationToken = FCMUtils.getRegistrationFromProjectId(activity, projectId);

					// A null or empty cached token means this sender id has no stored registration
					// yet.
					if (registrationToken == null || registrationToken.isEmpty())
					{
						registerToFCMInBackground(activity, projectId);
					}
					else
					{
						Log.i("Got registration ID from shared preferences");
						Log.d("[CLIENT][CONTROLLER] Registration ID: '", registrationToken, "'");

						FCMUtils.registerBroadcast(activity);
						returnValues(registrationToken);
					}
				}
				else
				{
					raiseError("No valid Google Play Services project id found. You may have forgotten to add your google-services.json file inside your app before build it.");
				}
			}
			catch (Exception ex)
			{
				Log.e(ex.getMessage());
				raiseError("No valid Google Play Services project id found. You may have forgotten to add your google-services.json file inside your app before build it.");
			}
		}
		else
		{
			raiseError("No valid Google Play Services APK found");
		}
	}

	private boolean checkPlayServices(AbstractClientActivity activity)
	{
		Log.v("private boolean checkPlayServices(activity='", activity, "')");

		final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

		// Any result other than SUCCESS returns false; a problem the user can resolve also shows
		// the Play services dialog, so the user can fix it before calling again.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
			{
				GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, RegisterForRemoteNotifications.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.e("[CLIENT][CONTROLLER] This device is not supported");
			}

			return false;
		}

		return true;
	}

	private void registerToFCMInBackground(final AbstractClientActivity clientActivity, final String projectId)
	{
		Log.v("private void registerToFCMInBackground(clientActivity='", clientActivity, "', projectId='", projectId, "')");

		AsyncTasksFactory.createAndExecute(new AsyncTasksFactory.Callback<String, String>()
		{
			@Override
			public String doInBackground(AsyncTask asyncTask, String... params)
			{
				Log.v("public String doInBackground(params='", params, "')");
				Log.i("Registering to FCM");
				String registrationToken = null;

				try
				{
					// getToken performs blocking network I/O, which is why it runs in the
					// background callback rather than on the caller's thread.
					registrationToken = FirebaseInstanceId.getInstance().getToken(projectId, "FCM");
					Log.i("Device registered");
					Log.d("[CLIENT][CONTROLLER] Registration ID is '", registrationToken, "'");
				}
				catch (IOException ex)
				{
					// On IOException the token stays null, and onPostExecute reports that as an
					// error.
					Log.e(ex.getMessage());
				}

				return registrationToken;
			}

			@Override
			public void onPostExecute(String registrationToken)
			{
				Log.v("public void onPostExecute(registrationToken='", registrationToken, "')");

				if (registrationToken == null)
				{
					RegisterForRemoteNotifications.this.raiseError("Something went wrong when trying to register the device to FCM");
				}
				else
				{
					FCMUtils.registerBroadcast(clientActivity);
					// Storing the token under projectId lets the next invoke return it from the
					// cache without contacting FCM.
					FCMUtils.storeProject(clientActivity, registrationToken, projectId);
					RegisterForRemoteNotifications.this.returnValues(registrationToken);
				}
			}
		});
	}
}
