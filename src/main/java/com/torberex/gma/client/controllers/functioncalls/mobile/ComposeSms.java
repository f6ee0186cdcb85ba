/*
 * Opens an SMS composer from two arguments, a list of phone numbers and a message body. It reports
 * the composer's result code as "ok", "cancel" or "failed".
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class ComposeSms extends AbstractFunctionCall
{
	private static final String SMS_BODY = "sms_body";
	
	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");
		// Exactly two arguments are accepted. A null number is treated as empty and selects the
		// path with no recipient.
		if(args.length != 2)
		{
			throwIllegalArgumentException(Arg.TWO);
		}
		
		Intent intent;
		String phoneNumber = (args[0] != null) ? args[0].toString() : "";
		String content = (args[1] != null) ? args[1].toString() : null;
		
		// The smsto: URI separates numbers with semicolons, so "111,222" becomes "smsto:111;222".
		phoneNumber = phoneNumber.replace(",", ";");
		
		// Create an intent to open built-in Message application
		if(phoneNumber.length() > 0)
		{
			// SMS to the given number(s).
			Uri uri = Uri.parse("smsto:".concat(phoneNumber));
			intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(SMS_BODY, (content != null) ? content : "");
		}
		else
		{
			// Send to an SMS application without a phoneNumber.
			intent = buildIntent(content);
		}
		
		// Now we will start the default Message application with our intent (if available)
		startActivityForResult(intent);
	}

	/**
	 * Fired when Message Activity ends.
	 */
	@Override
	public void onActivityResult(int resultCode, Intent data)
	{
		Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");
		if(resultCode==Activity.RESULT_OK)
		{
			returnValues("ok");
		}
		else if(resultCode == Activity.RESULT_CANCELED)
		{
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			returnValues("cancel");
		}
		else
		{
			raiseError("Activity doesn't succeeded, code: " + resultCode); 
			returnValues("failed");
		}
	}
	
	/**
	 * Builds a plain-text ACTION_SEND aimed at the default SMS app when the platform reports one.
	 * Without a default, any app that handles the share can take it. A null body is sent as an
	 * empty string.
	 */
	private Intent buildIntent(String content)
	{
		Log.v("private Intent buildIntent(content='", content, "')");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		String packageName = Telephony.Sms.getDefaultSmsPackage(getCurrentActivity());
		if(packageName != null)
		{
			intent.setPackage(packageName);
		}
		
		intent.putExtra(Intent.EXTRA_TEXT, (content != null) ? content : "");
		
		return intent;
	}
}
