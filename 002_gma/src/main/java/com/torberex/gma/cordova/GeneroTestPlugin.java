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

/**
 * Cordova test plugin use to test each Cordova plugin runner principles
 * 1 - Manage multiple kind of parameters ( all basic type ).
 * 2 - Manage return data ( all basic type ).
 * Basic tests:
 * 1 - Simply return the param string.
 * 2 - Simply return the param string from a background thread.
 * 3 - Increase param integer and return it.
 * 4 - Increase param double and return it.
 * 5 - Add a property named test to a passed JSONObject, send back it.
 * 6 - Append an object to a passed JSONArray, send back it.
 * 8 - Return manually serialized data.
 * Internal tests:
 * 9  - Manage background thread using an async task
 * 10 - Manage callbacks returning child thread.
 */
public class GeneroTestPlugin extends CordovaPlugin
{

	/**
	 * Allows background timer change notifications.
	 */
	private interface OnBgTimerChangedListener
	{
		/**
		 * Called when background timer stopped.
		 */
		void onEnded(int testCount);

	}

	/**
	 * The listener for timer change
	 */
	private OnBgTimerChangedListener mOnBgTimerChangedListener = null;

	/**
	 * Flag to handle background task cancelation
	 */
	private volatile boolean mTimerStopped = true;

	/**
	 * Called every time any plugin method defined in Javascript.
	 * @param action The action to execute.
	 * @param data The exec() arguments.
	 * @param callbackContext The callback context used when calling back into JavaScript.
	 * @return Whether the action was valid.
	 */
	@Override
	public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext)
		throws JSONException
	{
		// Actions are matched ignoring case, so "STRINGECHO" selects this branch too.
		if (action.equalsIgnoreCase("stringEcho"))
		{
			// A missing argument throws JSONException out of execute, and the ERROR result below
			// is not sent.
			final String echo = data.getString(0);

			if (echo.length() > 0)
			{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, echo));
			}
			else
			{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
																  "param must be non NULL and not empty"));
			}
		}

		else if (action.equalsIgnoreCase("stringEchoInBg"))
		{
			// The result is sent from a new thread, not the caller's. If the argument is missing,
			// JavaScript gets a JSON_EXCEPTION result.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(data.getString(0))));
					}
					catch (JSONException e)
					{
						Log.e(e);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
					}
				}
			});
			thread.start();
		}

		else if (action.equalsIgnoreCase("stringEchoInThread"))
		{
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(data.getString(0))));
					}
					catch (JSONException e)
					{
						Log.e(e);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
					}
				}
			});
			thread.start();
		}

		else if (action.equalsIgnoreCase("intPlus"))
		{
			int value = data.getInt(0);
			value++;
			// The incremented value is returned as a string, for example 5 gives "6".
			// Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(value)));
		}

		else if (action.equalsIgnoreCase("doublePlus"))
		{
			double d = data.getDouble(0);
			// BigDecimal.valueOf goes through Double.toString, so 0.2 plus 0.1 gives "0.3" rather
			// than 0.30000000000000004.
			BigDecimal bd = BigDecimal.valueOf(d);
			BigDecimal lbd = BigDecimal.valueOf(0.1);
			bd = bd.add(lbd);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, bd.toString()));
		}

		else if (action.equalsIgnoreCase("testRecord"))
		{
			// Argument 0 must be a JSON object, since optJSONObject gives null for anything else.
			// The same object is modified and sent back.
			JSONObject arg0 = data.optJSONObject(0);
			arg0.put("test", "testSeen");
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, arg0));
		}

		else if (action.equalsIgnoreCase("testArray"))
		{
			JSONArray arg0 = data.optJSONArray(0);
			JSONObject jo = new JSONObject();
			jo.put("i", 10);
			jo.put("str", "str10");
			arg0.put(jo);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, arg0));
		}

		else if (action.equalsIgnoreCase("testData"))
		{
			// The result is a byte array, so it is sent as binary rather than as a string.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "test".getBytes(Charset.forName("UTF-8"))));
		}

		/** BACKGROUND TESTS */

		/**
		* Plugin Mono-Thread Test
		*/
		else if (action.equalsIgnoreCase("testBg"))
		{
			final String content = data.getString(0);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, content));
				}
			}).start();
		}

		/**
		* Plugin Multi-Threaded Test
		*/
		else if (action.equalsIgnoreCase("startBgTimer"))
		{
			final double interval = data.getDouble(0);
			// Converts seconds to milliseconds, for example 0.5 gives 500. The cast truncates, so
			// 0.0004 gives 0. A negative interval makes Thread.sleep throw.
			final long inter = (long)(interval * 1000);
			mTimerStopped = false;
			AsyncTasksFactory.createAndExecute(new AsyncTasksFactory.Callback<Object, Integer>()
			{
				@Override
				public Integer doInBackground(AsyncTask task, Object... params) throws Throwable
				{
					Integer testCount = 0;

					// The flag is checked only before each sleep. A stop that arrives during a
					// sleep still lets one more tick be sent.
					while (!mTimerStopped)
					{
						Thread.sleep(inter);

						PluginResult pluginResults = new PluginResult(PluginResult.Status.OK, testCount.intValue());
						// Keeps the JavaScript callback registered so each tick can deliver a
						// result.
						pluginResults.setKeepCallback(true);
						callbackContext.sendPluginResult(pluginResults);

						testCount += 1;
					}

					// The returned count equals the number of ticks sent.
					return testCount;
				}

				@Override
				public void onPostExecute(Integer testCount)
				{
					// Only stopBgTimer sets the listener. A loop ended by onDestroy alone reports
					// nothing.
					if (mOnBgTimerChangedListener != null)
					{
						mOnBgTimerChangedListener.onEnded(testCount.intValue());
					}
				}
			});
		}
		else if (action.equalsIgnoreCase("stopBgTimer"))
		{
			// If no timer is running, 0 is answered at once. Otherwise the answer waits until the
			// task ends and carries its tick count.
			if (!mTimerStopped)
			{
				mOnBgTimerChangedListener = new OnBgTimerChangedListener()
				{
					@Override
					public void onEnded(int testCount)
					{
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, testCount));
					}
				};
				mTimerStopped = true;
			}
			else
			{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
			}
		}

		// Every action reports valid, even an unknown name, which then gets no result.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Ends a running timer loop after its current sleep.
		mTimerStopped = true;
	}

}
