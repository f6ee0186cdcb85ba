/*
 * Unregisters the device from FCM for a front call. A background task asks FirebaseMessaging to
 * delete the token and blocks until the completion listener reports. The listener stores success
 * in mUnregisterResult and sets mUnregisterDone on this object's monitor. onPostExecute then
 * removes the stored project and the FCM receiver, or raises an error.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.os.AsyncTask;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Unregister from remote notifications via FCM.
 * The <em>sender-id</em> argument is deprecated and ignored.<br><br>
 *
 * <b>Return value:</b> Return nothing.
 *
 * <br>
 *
 * <b>Example use:</b><br><div class="fragment"><pre class="fragment"> CALL ui.Interface.frontCall("mobile","unregisterFromRemoteNotifications")<br></pre></div><br>
 */
public class UnregisterFromRemoteNotifications extends AbstractFunctionCall {

	/**
	 * Success flag written by the deleteToken listener and read by the worker after its wait.
	 */
	private boolean mUnregisterResult;
	/**
	 * Wait condition for the worker; invoke resets it before each task, so a second call waits for
	 * its own deletion.
	 */
	private boolean mUnregisterDone;
	/**
	 * Held only while the deleteToken listener is attached; the wait and notifyAll calls
	 * synchronize on the instance itself.
	 */
	private final Object mLock = new Object();

    @Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		// Arguments are only logged; on success the sender id is read from the Firebase options.
		if(args.length >= 1) {
			Log.d("[CLIENT][CONTROLLER] <sender-id> is deprecated. You don't need to use it anymore. Call unregisterFromRemoteNotifications without any arguments."); //$NON-NLS-1$
		}

		mUnregisterDone = false;
		final AbstractClientActivity activity = (AbstractClientActivity)getCurrentActivity();		
		AsyncTasksFactory.createAndExecute(new AsyncTasksFactory.Callback<Object,Boolean>(){
			@Override
			public Boolean doInBackground(AsyncTask asyncTask, Object... param) {
				Log.v("public Boolean doInBackground(param='", param, "')");
				synchronized(mLock){
                    FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                        int test = 123;
                        mUnregisterResult = task.isSuccessful();
                        synchronized(UnregisterFromRemoteNotifications.this){
                            //Lock object has to be the same as the lock used around wait() below
                            mUnregisterDone = true;
                            UnregisterFromRemoteNotifications.this.notifyAll();
                        }
                    });
				}

				try {
					//Lock object has to be the same as the lock used around notifyAll in the callback of FirebaseMessaging.deleteToken()
					synchronized(UnregisterFromRemoteNotifications.this){
						// The loop covers a listener that completed before wait began, and
						// spurious wake-ups.
						while(!mUnregisterDone){
							UnregisterFromRemoteNotifications.this.wait();
						}
					}
				} catch (InterruptedException e) {
					// An interrupt ends the wait, and the result flag is returned as it stands at
					// that moment.
					Log.e(e);
				}
				return mUnregisterResult;
			}
			@Override
			public void onPostExecute(Boolean result) {
				Log.v("public void onPostExecute(result='", result, "')");
				// On success, the project stored for the sender id of the default Firebase app is
				// removed. The FCM receiver is then cleared and unregistered before the call
				// returns with no value.
				if(result == true){
					Log.d("[CLIENT][CONTROLLER] Device has been unregistered"); //$NON-NLS-1$
					FirebaseApp firebaseApp =  FirebaseApp.getInstance();

					if(firebaseApp != null) {
						FirebaseOptions options = firebaseApp.getOptions();
						String projectId = options.getGcmSenderId();
						FCMUtils.removeProject(activity,projectId);
						activity.setFcmBroadcastReceiver(null);
						activity.unregisterFcmReceiver();
						returnValues();
					} else{
						raiseError("No valid Google Play Services project id found");
					}
				} else {
					// A failed deletion leaves the stored project and the receiver in place and
					// raises an error.
					raiseError("Something went wrong when trying to unregister from FCM");
				}
			}
		});
	}

}
