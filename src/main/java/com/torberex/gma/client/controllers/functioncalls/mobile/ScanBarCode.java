/*
 * Scans a barcode by starting an external scanner app through the ZXing scan intent action, and
 * returns the decoded text and its format. invoke accepts no arguments and raises an error when no
 * installed app handles the action. onActivityResult maps the scanner's result code to a pair of
 * values or to an error.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class ScanBarCode extends AbstractFunctionCall
{
	/**
	 * These two values match Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0).
	 */
	private static final int RESULT_OK = -1;
	private static final int RESULT_CANCELED = 0;
	private static final String INTENT_ACTION = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_RESULT = "SCAN_RESULT";
	private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 0)
		{
			throwIllegalArgumentException(Arg.NO);
		}

		try
		{
			final Intent intent = new Intent(INTENT_ACTION);
			startActivityForResult(intent);
		}
		catch (ActivityNotFoundException activityNotFoundException)
		{
			raiseError("Zxing Barcode Scanner application isn't installed. Please install it from the PlayStore");
		}
	}

	@Override
	public void onActivityResult(int resultCode, Intent data)
	{
		Log.v("public void onActivityResult(resultCode='", Integer.valueOf(resultCode), "', data='", data, "')");

		if (resultCode == RESULT_OK)
		{
			final String result = data.getStringExtra(SCAN_RESULT);
			final String format = data.getStringExtra(SCAN_RESULT_FORMAT);

			returnValues(result, format);
		}
		else if (resultCode == RESULT_CANCELED)
		{
			// A cancel returns a null result with "canceled" in the format position.
			returnValues(null, "canceled");
		}
		else
		{
			raiseError("Error with barcode scanner, code: " + resultCode);
		}
	}
}
