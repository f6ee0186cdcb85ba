/*
 * Answers a front call with an FCM registration token. invoke checks Play Services, reads the
 * sender id of the default Firebase app and asks FCMUtils for a token stored under it. A stored
 * token is returned at once, while an empty one starts registerToFCMInBackground. There a worker
 * thread blocks until FirebaseMessaging delivers a token, and onPostExecute then returns it or
 * raises an error. mRegistrationToken is shared by invoke, the worker thread and the token
 * listener, and the listener and worker meet on this object's monitor through a wait/notifyAll
 * handshake.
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
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Register for remote notifications via FCM.
 * The <em>sender-id</em> argument is deprecated and ignored: the project id is read from the Firebase configuration of the app.<br>
 * If a registration token has already been acquired previously, it will be sent back directly. <br>
 * Otherwise a registration is performed in background to retrieve the token and then it will be sent back as return value of the call. <br><br>
 * <b>Return value:</b> Return with the registration token when the device is registered.<br>
 * An error is raised to the calling frontCall if the registration fails.
 *
 * <b>Example use:</b><br><div class="fragment"><pre class="fragment"> LOCAL DEFINE registrationToken STRING<br> DISPLAY "before", #registrationToken<br> CALL ui.Interface.frontCall("mobile","registerForRemoteNotifications", "123456789", registrationToken)<br> DISPLAY "after", #registrationToken<br> </pre></div><br>
 */
public class RegisterForRemoteNotifications extends AbstractFunctionCall {

	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final String NOTIFICATION_INTENT_FILTER = "com.torberex.gma.client.controllers.functioncalls.mobile.RegisterForRemoteNotifications.NOTIFICATION_INTENT_FILTER";

	/**
	 * Holds the last token seen: invoke overwrites it with the FCMUtils answer, and the token
	 * listener overwrites it later, setting null on failure.
	 */
	private String mRegistrationToken = "";
	/**
	 * Held only while the token listener is attached; the wait and notifyAll calls synchronize on
	 * the instance itself instead.
	 */
	private final Object mLock = new Object();

    @Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		// Any argument is only logged, because the sender id is read from the Firebase options.
		if(args.length >= 1) {
			Log.d("[CLIENT][CONTROLLER] <sender-id> is deprecated. You don't need to use it anymore. Call registerForRemoteNotification without any arguments."); //$NON-NLS-1$
		}
		final AbstractClientActivity activity = (AbstractClientActivity)getCurrentActivity();		
		// When Play Services are unusable the call ends with an error, even if a resolution dialog
		// was shown.
		if(checkPlayServices(activity)) {
			try{
				// FirebaseApp.getInstance() throws when no default app was initialized; the catch
				// below turns that into the same project-id error as the null branch.
				FirebaseApp firebaseApp =  FirebaseApp.getInstance();
				if(firebaseApp != null) {
					FirebaseOptions options = firebaseApp.getOptions();
					String projectId = options.getGcmSenderId();
					mRegistrationToken = FCMUtils.getRegistrationFromProjectId(activity,projectId);
					
					// Only an empty string triggers background registration; any other value is
					// treated as a stored token and returned directly after the broadcast is
					// registered.
					if(mRegistrationToken != null && mRegistrationToken.isEmpty()){
						registerToFCMInBackground(activity, projectId);
					} else {
						Log.i("Got registration ID from shared preferences"); //$NON-NLS-1$
						Log.d("[CLIENT][CONTROLLER] Registration ID: '", mRegistrationToken, "'"); //$NON-NLS-1$ //$NON-NLS-2$
						FCMUtils.registerBroadcast(activity);
						returnValues(mRegistrationToken);
					} 
				}else {
					raiseError("No valid Google Play Services project id found. You may have forgotten to add your google-services.json file inside your app before build it.");
				}
			}catch (Exception ex){
				Log.e(ex.getMessage());
				raiseError("No valid Google Play Services project id found. You may have forgotten to add your google-services.json file inside your app before build it.");
			}
			
		} else {
			raiseError("No valid Google Play Services APK found"); //$NON-NLS-1$
		}
	}
	private boolean checkPlayServices(AbstractClientActivity activity) {

		Log.v("private boolean checkPlayServices(activity='", activity, "')");
		// Anything but SUCCESS returns false: a user-resolvable error shows the system dialog, and
		// any other error is only logged.
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
				GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
				.show();
			} else {
				Log.e("[CLIENT][CONTROLLER] This device is not supported"); //$NON-NLS-1$
			}
			return false;
		}
		return true;
	}
	/**
	 * Runs the token request off the UI thread: doInBackground blocks until the listener reports,
	 * and onPostExecute delivers the result to the front call.
	 */
	private void registerToFCMInBackground(final AbstractClientActivity clientActivity, final String projectId){
	    Log.v("private void registerToFCMInBackground(clientActivity='", clientActivity, "', projectId='", projectId, "')");
	    AsyncTasksFactory.createAndExecute(new AsyncTasksFactory.Callback<String, String>() {
            @Override
            public String doInBackground(AsyncTask asyncTask, String... params) {
                Log.v("public String doInBackground(params='", params, "')");
                Log.i("Registering to FCM");
                // One-element array so the lambda can set the flag while the variable stays
                // effectively final.
                final boolean[] done = {false};
                synchronized(mLock){

                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if(!task.isSuccessful()){
                            // null marks failure, and onPostExecute checks for it to raise the
                            // error.
                            mRegistrationToken = null;
                            synchronized(RegisterForRemoteNotifications.this){
                                done[0] = true;
                                RegisterForRemoteNotifications.this.notifyAll();
                            }
                            return;
                        }
                        mRegistrationToken = task.getResult();
                        Log.i("Device registered");
                        Log.d("[CLIENT][CONTROLLER] Registration ID is '", mRegistrationToken, "'");
                        // Setting done and notifying under the same monitor the waiter uses means
                        // the wake-up cannot be lost between its check and its wait.
                        synchronized(RegisterForRemoteNotifications.this){
                            done[0] = true;
                            RegisterForRemoteNotifications.this.notifyAll();
                        }

                    });
                }
                try {
                    synchronized(RegisterForRemoteNotifications.this){
                        // The loop re-checks done, so a listener that finished before wait began
                        // does not block the worker, and a spurious wake-up does not end the wait
                        // early.
                        while(!done[0]){
                            RegisterForRemoteNotifications.this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, and the value returned is whatever
                    // mRegistrationToken holds at that moment.
                    Log.e(e);
                }
                return mRegistrationToken;
            }
            @Override
            public void onPostExecute(String registrationToken) {
                Log.v("public void onPostExecute(registrationToken='", registrationToken, "')");
                // A null token, set by a failed listener, becomes the front-call error.
                if(registrationToken == null){
                    raiseError("Something went wrong when trying to register the device to FCM");
                    return;
                }
                FCMUtils.registerBroadcast(clientActivity);
                // The new token is stored together with the project id after the broadcast is
                // registered and before it is returned.
                FCMUtils.storeProject(clientActivity, registrationToken, projectId);
                returnValues(registrationToken);												
                return;
            }
        });
	}
}
