/*
 * Opens a mail composer with an ACTION_SEND_MULTIPLE intent built from positional arguments. The
 * first three slots are recipients, subject and body; CC and BCC are optional; every argument from
 * the sixth onward is an attachment path. Attachments are added only over an embedded DVM
 * connection, where each path is resolved to a file and exposed through the app's FileProvider.
 * The composer is started for a result, and onActivityResult maps its result code to "ok",
 * "cancel" or "failed".
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ComposeMail extends AbstractFunctionCall
{	
	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");
		// Fewer than three arguments is rejected, because the first three slots are indexed below
		// with no length check; they may still be null or empty.
		if(args.length < 3)
		{
			throwIllegalArgumentException(Arg.THREE, Arg.MORE);
		}
		
		// An empty builder enables no checks, so this replaces the process-wide VM policy with one
		// that reports nothing.
		final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
			
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/plain");
		
		if(args[0] != null && !args[0].toString().isEmpty())
		{
			intent.putExtra(Intent.EXTRA_EMAIL, args[0].toString().split(","));
		}
		if(args[1] != null && !args[1].toString().isEmpty())
		{
			intent.putExtra(Intent.EXTRA_SUBJECT, args[1].toString());
		}
		if(args[2] != null && !args[2].toString().isEmpty())
		{
			intent.putExtra(Intent.EXTRA_TEXT, args[2].toString());
		}
		// Arrays.asList(args).size() equals args.length; the size check keeps the optional slots
		// from being indexed past the end.
		if(Arrays.asList(args).size() >= 4 && args[3] != null && !args[3].toString().isEmpty())
		{
			intent.putExtra(Intent.EXTRA_CC, args[3].toString().split(","));
		}
		if(Arrays.asList(args).size() >= 5 && args[4] != null && !args[4].toString().isEmpty())
		{
			intent.putExtra(Intent.EXTRA_BCC, args[4].toString().split(","));
		}
		
		AbstractClientActivity	currentActivity = (AbstractClientActivity)getCurrentActivity();
		// FGL argument count starts at 1 so documented parameter 6 is array index 5 etc..
		if(Arrays.asList(args).size() >= 6)
		{
			ArrayList<Uri> uris = new ArrayList<>();
			
			AbstractDvmConnection connection = currentActivity.getDvmConnection();
			if(connection instanceof EmbeddedDvmConnection)
			{
				// With seven arguments, i takes the values 6 and 7, so args[5] and args[6] are
				// read; null slots are skipped without error.
				for(int i=6; i<=(Arrays.asList(args).size()); i++) // count starts at 1
				{
					if(args[i-1] != null) // index so -1 
					{
						String filepathname =  args[i-1].toString();
						
						EmbeddedDvmConnection embeddedConnection = (EmbeddedDvmConnection)connection;
						String applicationDirectoryPath = embeddedConnection.getFGLServer().getApplicationSettings().getApplicationDirectory();
						
						// Each path is looked up under the application directory first and, if no
						// file exists there, as given.
						File mail = new File(applicationDirectoryPath, filepathname);
						if(!mail.exists())
						{
							mail = new File(filepathname);
						}
						
						if(!mail.exists() || !mail.canRead())
						{
							// A single missing or unreadable attachment ends the whole call, so no
							// composer opens.
							raiseError("the file '".concat(filepathname).concat("' doesn't exists or is unreadable. Cannot add it as an attachment"));
							return;
						}
						String parsingPackageName = getCurrentActivity().getPackageName() + ".provider";
						Uri contentUri = FileProvider.getUriForFile(getCurrentActivity(), parsingPackageName ,mail);
						uris.add(contentUri);
					}
				}
				
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
				// setFlags replaces any earlier flags; the grants let the receiving mail app open
				// the content URIs.
				intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else {
				Log.e("[CLIENT][CONTROLLER] Unable to add attachments with a remote DVM");
			}
		}

		try
		{
			startActivityForResult(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			raiseError("No mail client installed");
		}
	}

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

}
