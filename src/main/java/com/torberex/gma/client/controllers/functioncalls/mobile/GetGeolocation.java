/*
 * Returns the device position once. After the location permissions are granted, or directly before
 * Android M, it registers one listener with the GPS and network providers and answers with the
 * first fix as "ok", latitude and longitude. A timeout posted on a Handler races that listener,
 * and whichever runs first unregisters the listener. When the timeout wins, it answers with the
 * not-enabled message and two nulls. mHandler and mTimedOutCode are shared between both paths so
 * that a fix can cancel the pending timeout.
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

import androidx.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

@SuppressLint("MissingPermission")
public class GetGeolocation extends AbstractFunctionCall
{
	/**
	 * Milliseconds, used both as the minimum interval between updates and as the timeout before
	 * giving up.
	 */
	private static final long MIN_SEARCH_TIME = 10000;
	private static final float DISTANCE_IN_M = 10;
	private static final String NOK = "location services not enabled";
	
	private Handler mHandler;
	private Runnable mTimedOutCode;

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");
		if(args.length != 0)
		{
			throwIllegalArgumentException(Arg.NO);
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			IPermissionsRequester callback = new IPermissionsRequester()
			{
				@Override
				public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
				{
					Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions,
							"', grantResults='", grantResults, "')");
				}

				@Override
				public void onPermissionGranted(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionGranted(permissions='", permissions, "')");
					// Checked if I have all the permission needed, if yes getLocation!
					if(permissions.length == 2)
					{
						getLocation();
					}
				}

				@Override
				public void onPermissionDenied(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionDenied(permissions='", permissions, "')");
					raiseError("Permission '" + Manifest.permission_group.LOCATION + "' has been denied. Couldn't access to location feature");
				}
			};
	
			ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, callback);
		}
		else
		{
			getLocation();
		}
	}
	
	private void getLocation()
	{
		LocationManager locManager = getLocationManager();

		// Define a listener that responds to location updates
		LocationListener locListener = new LocationListener()
		{
			public void onLocationChanged(Location location)
			{
				Log.v("public void onLocationChanged(location='", location, "')");
				// Unregistering on the first fix makes this a one-shot request and stops further
				// callbacks.
				getLocationManager().removeUpdates(this);
				if(mTimedOutCode != null)
				{
					mHandler.removeCallbacks(mTimedOutCode);
				}
				returnValues("ok", location.getLatitude(), location.getLongitude());
			}

			public void onProviderDisabled(String provider)
			{
				Log.v("public void onProviderDisabled(provider='", provider, "')");
				Log.i(provider);
			}

			public void onProviderEnabled(String provider)
			{
				Log.v("public void onProviderEnabled(provider='", provider, "')");
				Log.i(provider);
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				Log.v("public void onStatusChanged(provider='", provider, "', status='", status, "', extras='", extras,
						"')");
				Log.i(provider + " : " + status);
			}
		};

		// The no-argument Handler posts to the looper of the calling thread.
		mHandler = new Handler();
		mTimedOutCode = new Runnable()
		{
			@Override
			public void run()
			{
				getLocationManager().removeUpdates(locListener);
				mTimedOutCode = null;
				returnValues(NOK, null, null);
			}
		};

		// Counts the providers that accepted the listener. A provider absent on the device throws
		// IllegalArgumentException and is skipped.
		int nProviders = 0;
		try
		{
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_SEARCH_TIME, DISTANCE_IN_M, locListener);
			nProviders++;
		}
		catch(IllegalArgumentException e)
		{
			Log.w("GPS not available");
		}
		try
		{
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_SEARCH_TIME, DISTANCE_IN_M, locListener);
			nProviders++;
		}
		catch(IllegalArgumentException e)
		{
			Log.w("Network location not available");
		}

		// With no provider registered, no fix can arrive, so the timeout is not posted and the
		// answer is returned at once.
		if(nProviders != 0)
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
		return (LocationManager)getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
	}
}
