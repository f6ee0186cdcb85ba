/*
 * Returns whether the client activity is in the foreground, as the string "1" or "0", and accepts
 * no arguments.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class IsForeground extends AbstractFunctionCall
{
	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 0)
		{
			throwIllegalArgumentException(Arg.NO);
		}

		final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();

		returnValues(activity.isForeground() ? "1" : "0");
	}
}
