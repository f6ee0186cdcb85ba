/*
 * Returns all push notifications stored by FCMUtils as a JSON array, one object per notification,
 * and then clears the store so each one is returned only once. Any arguments are ignored apart
 * from a deprecation notice.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.client.fcm.FcmNotification;
import com.torberex.gma.core.android.Log;

import java.util.LinkedList;

import org.json.JSONArray;

public class GetRemoteNotifications extends AbstractFunctionCall
{
	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length >= 1)
		{
			Log.d("[CLIENT][CONTROLLER] <sender-id> is deprecated. You don't need to use it anymore. Call getRemoteNotifications without any arguments.");
		}

		final LinkedList<FcmNotification> fcmNotifications = FCMUtils.getAllPush(getCurrentActivity());
		final JSONArray jsonArray = new JSONArray();

		for (FcmNotification fcmNotification : fcmNotifications)
		{
			jsonArray.put(fcmNotification.toJson());
		}

		// Clearing comes after the array is built, so nothing is removed before it has been copied
		// into the result.
		FCMUtils.removeAllPush(getCurrentActivity());
		returnValues(jsonArray);
	}
}
