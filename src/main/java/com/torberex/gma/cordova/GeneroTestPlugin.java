/*
 * Answers test calls from the web layer by action name, echoing or transforming the first element
 * of the JSON argument array and replying through the callback context. Some actions reply from a
 * newly started thread, so results are sent off the calling thread. The timer actions share two
 * fields: startBgTimer clears mTimerStopped and loops in the background, sending one kept-alive
 * result per tick. stopBgTimer installs a listener and then sets the flag, so the loop ends and
 * its final count goes to the stop call's callback.
 */
package com.torberex.gma.cordova;

import android.os.AsyncTask;

import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;

import java.math.BigDecimal;
import java.nio.charset.Charset;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneroTestPlugin extends CordovaPlugin {
	private OnBgTimerChangedListener mOnBgTimerChangedListener = null;
	/**
	 * Volatile so the background loop sees a stop set from another thread; it starts true, so a
	 * stopBgTimer before any start answers 0 at once.
	 */
	private volatile boolean mTimerStopped = true;

	/**
	 * Every branch returns true, including unknown actions, which send no result; outside the
	 * threaded branches a missing or mistyped first argument makes the JSONArray getter throw
	 * JSONException out of this method.
	 */
	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

		if (action.equalsIgnoreCase("stringEcho")) {
			String echo = data.getString(0);
			// An empty string gets an ERROR result instead of an echo.
			if (echo.length() > 0) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, echo));
			} else {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "param must be non NULL and not empty"));
			}
		} else if (action.equalsIgnoreCase("stringEchoInBg")) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(data.getString(0))));
					} catch (JSONException e) {
						Log.e(e);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
					}
				}
			});

			thread.start();
		} else if (action.equalsIgnoreCase("stringEchoInThread")) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(data.getString(0))));
					} catch (JSONException e) {
						Log.e(e);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
					}
				}
			});

			thread.start();
		} else if (action.equalsIgnoreCase("intPlus")) {
			int value = data.getInt(0);
			// There is no overflow check, so 2147483647 wraps to -2147483648; the reply is the
			// number as text, so 41 becomes "42".
			value++;
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(value)));
		} else if (action.equalsIgnoreCase("doublePlus")) {
			// BigDecimal.valueOf starts from the double's shortest decimal text, so 0.2 plus 0.1
			// gives "0.3" rather than 0.30000000000000004.
			BigDecimal value = BigDecimal.valueOf(data.getDouble(0));
			BigDecimal toAdd = BigDecimal.valueOf(0.1);
			BigDecimal result = value.add(toAdd);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toString()));
		} else if (action.equalsIgnoreCase("testRecord")) {
			JSONObject jsonObject = data.optJSONObject(0);
			jsonObject.put("test", "testSeen");
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonObject));
		} else if (action.equalsIgnoreCase("testArray")) {
			JSONArray jsonArray = data.optJSONArray(0);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("i",10);
			jsonObject.put("str","str10");
			jsonArray.put(jsonObject);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonArray));
		} else if (action.equalsIgnoreCase("testData")) {
			// Replies with the UTF-8 bytes of "test" as a binary result.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "test".getBytes(Charset.forName("UTF-8"))));
		} else if (action.equalsIgnoreCase("testBg")) {
			final String content = data.getString(0);

			new Thread(new Runnable() {
				public void run() {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, content));
				}
			}).start();
		} else if (action.equalsIgnoreCase("startBgTimer")) {
			double interval;
			final long inter;
			interval = data.getDouble(0);
			// The interval arrives in seconds; converting to milliseconds truncates, so 0.5 gives
			// 500 and 0.0015 gives 1.
			inter = (long) (interval * 1000);

			// Cleared before the task starts so the loop's first check lets it run.
			mTimerStopped = false;
			AsyncTasksFactory.<Object, Integer> createAndExecute(new AsyncTasksFactory.Callback<Object, Integer>() {

				@Override
				public Integer doInBackground(AsyncTask<Object, Integer, Integer> asyncTask, Object... param) throws Throwable {
					Integer testCount = 0;
					while (!mTimerStopped) {
						// The first tick is sent only after one full interval, with counts 0, 1, 2
						// and so on; a stop is seen only at the next loop check, so one more tick
						// can still be sent after it.
						Thread.sleep(inter);
	                    PluginResult pluginResults =
	                        new PluginResult(PluginResult.Status.OK, testCount);
	                    // Keeping the callback lets the same JavaScript callback receive every
	                    // later tick.
	                    pluginResults.setKeepCallback(true);
	                    callbackContext.sendPluginResult(pluginResults);
						testCount++;
					}
					return testCount;
				}

				@Override
				public void onPostExecute(Integer testCount) {
					// Stays null until the first stopBgTimer, so a loop ended only by onDestroy
					// before then reports its count to no one.
					if (mOnBgTimerChangedListener != null) {
						mOnBgTimerChangedListener.onEnded(testCount);
					}
				}
			});
		} else if (action.equalsIgnoreCase("stopBgTimer")) {
			if (!mTimerStopped) {
				// The listener is set before the flag so that it is already in place when the loop
				// sees the stop; the final count goes to this stop call's callback.
				mOnBgTimerChangedListener = new OnBgTimerChangedListener() {
					@Override
					public void onEnded(int testCount) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, testCount));
					}
				};
				mTimerStopped = true;
			} else {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
			}
		}
		return true;
	}
	
    @Override
    public void onDestroy() {
    	// Ends a running timer loop when the plugin is torn down.
    	mTimerStopped = true;
    }

	private interface OnBgTimerChangedListener {
		void onEnded(int testCount);
	}
}
