/*
 * Reports the device position as a status string plus latitude and longitude. invoke checks that
 * no arguments were passed, asks for coarse and fine location at runtime on API 23 and later, and
 * then calls getLocation. getLocation registers one listener with both the GPS and network
 * providers. Whichever fix arrives first unregisters that listener, cancels the pending timeout
 * and returns "ok" with the coordinates. If the timeout runs first, it unregisters the listener
 * and reports the failure status with two null coordinates. mHandler and mTimedOutCode are shared
 * by getLocation, the listener and the timeout runnable.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

@SuppressLint("MissingPermission")
public class GetGeolocation extends AbstractFunctionCall
{
	/**
	 * Used both as the minimum interval in milliseconds between provider updates and as the delay
	 * before the timeout reports failure.
	 */
	private static final long MIN_SEARCH_TIME = 10000;
	/**
	 * Minimum movement in metres between updates, passed to each provider.
	 */
	private static final float DISTANCE_IN_M = 10;
	/**
	 * Status returned in place of "ok" when no fix could be obtained.
	 */
	private static final String NOK = "location services not enabled";

	private Handler mHandler;
	private Runnable mTimedOutCode;

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 0)
		{
			throwIllegalArgumentException(Arg.NO);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new IPermissionsRequester()
			{
				@Override
				public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
				{
					Log.v("public void onPermissionResult(requestCode='", Integer.valueOf(requestCode), "', permissions='", permissions, "', grantResults='", grantResults, "')");
				}

				@Override
				public void onPermissionGranted(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionGranted(permissions='", permissions, "')");

					// getLocation runs only when the callback lists two permissions, the number
					// requested; with any other count nothing further happens here.
					if (permissions.length == 2)
					{
						GetGeolocation.this.getLocation();
					}
				}

				@Override
				public void onPermissionDenied(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionDenied(permissions='", permissions, "')");
					GetGeolocation.this.raiseError("Permission 'android.permission-group.LOCATION' has been denied. Couldn't access to location feature");
				}
			});
		}
		else
		{
			getLocation();
		}
	}

	private void getLocation()
	{
		final LocationManager locationManager = getLocationManager();
		final LocationListener locationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				Log.v("public void onLocationChanged(location='", location, "')");
				// Removing this listener stops updates from both providers at once, so a later fix
				// from the other provider cannot return a second result.
				getLocationManager().removeUpdates(this);

				// The timeout runnable sets this field to null when it runs, so the check skips
				// cancelling a callback that has already fired.
				if (mTimedOutCode != null)
				{
					mHandler.removeCallbacks(mTimedOutCode);
				}

				returnValues("ok", Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()));
			}

			@Override
			public void onProviderDisabled(String provider)
			{
				Log.v("public void onProviderDisabled(provider='", provider, "')");
				Log.i(provider);
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				Log.v("public void onProviderEnabled(provider='", provider, "')");
				Log.i(provider);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				Log.v("public void onStatusChanged(provider='", provider, "', status='", Integer.valueOf(status), "', extras='", extras, "')");
				Log.i(provider + " : " + status);
			}
		};

		// A Handler built without a Looper attaches to the calling thread's Looper, so the timeout
		// runs on the thread that called getLocation.
		mHandler = new Handler();
		mTimedOutCode = new Runnable()
		{
			public void run()
			{
				getLocationManager().removeUpdates(locationListener);
				mTimedOutCode = null;
				returnValues(NOK, null, null);
			}
		};

		// Counts the providers that accepted the listener; for example, GPS missing but network
		// present gives 1, which still arms the timeout.
		int providerCount = 0;

		try
		{
			// requestLocationUpdates throws IllegalArgumentException for a provider that does not
			// exist; catching it lets the network provider still be tried.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_SEARCH_TIME, DISTANCE_IN_M, locationListener);
			providerCount++;
		}
		catch (IllegalArgumentException iae)
		{
			Log.w("GPS not available");
		}

		try
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_SEARCH_TIME, DISTANCE_IN_M, locationListener);
			providerCount++;
		}
		catch (IllegalArgumentException iae)
		{
			Log.w("Network location not available");
		}

		// With 0 providers no update can ever arrive, so failure is reported at once instead of
		// after the timeout.
		if (providerCount != 0)
		{
			mHandler.postDelayed(mTimedOutCode, MIN_SEARCH_TIME);
		}
		else
		{
			returnValues(NOK, null, null);
		}
	}

	private LocationManager getLocationManager()
	{
		return (LocationManager) getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
	}
}
