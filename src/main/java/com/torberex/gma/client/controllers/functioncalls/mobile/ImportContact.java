/*
 * Hands a vCard string to the system importer. After storage permission on Android M and later,
 * the string is written to a temporary .vcf file in the public vCard cache for the current DVM
 * connection. That file is opened through a FileProvider URI with an ACTION_VIEW intent. When that
 * activity returns, the file is deleted and the original vCard text is returned, whatever the
 * result code. mVCardFile and mContent survive activity recreation through the saved instance
 * state, so the cleanup and the return still work.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ImportContact extends AbstractFunctionCall
{
	private String mContent;
	private File mVCardFile;
	
	/**
	 * Bundle keys for the temp file path and the vCard text.
	 */
	private static final String VCARD_FILE = "VCARD_FILE";
	private static final String CONTENT = "CONTENT";
	
	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");
		if(args.length != 1)
		{
			throwIllegalArgumentException(Arg.ONE);
		}
		
		// The single argument is cast straight to String, so a value of another type throws
		// ClassCastException here.
		mContent = (String)args[0];
		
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
					importVcard(mContent);
				}

				@Override
				@SuppressLint("InlinedApi")
				public void onPermissionDenied(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionDenied(permissions='", permissions, "')");
					raiseError("Permission '" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "' has been denied. Couldn't access to external storage");
				}
			};
			
			ActivityPermissionsHelper.askForPermission(getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
			
		}
		else
		{
			importVcard(mContent);
		}
	}
	
	private void importVcard(String vCardString)
	{
		Log.v("private void importVcard(vCardString='", vCardString, "')");
		if(!vCardString.isEmpty())
		{
			importVcardFromContent(vCardString);
		}
		else
		{
			raiseError("the content of the vcard is empty");
		}
	}
	
	@Override
	public void onActivityResult(int resultCode, Intent data)
	{
		Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");
		Log.i("onActivityResult");
		// The temp file is removed for every result code, and the caller always receives the same
		// text it passed in.
		if(mVCardFile != null && mVCardFile.exists())
		{
			mVCardFile.delete();
		}
		
		returnValues(mContent);
	}

	public void importVcardFromContent(String vCardString)
	{
		Log.v("public void importVcardFromContent(vCardString='", vCardString, "')");
		AbstractClientActivity currentActivity = (AbstractClientActivity)getCurrentActivity();
		String cachePath = Path.getPublicVCardCachePath(currentActivity, currentActivity.getDvmConnection().getId());
		File dir = new File(cachePath);

		try
		{
			// createTempFile inserts a unique part between "vcard" and ".vcf", so repeated imports
			// do not overwrite each other; the append flag has no effect on the fresh, empty file.
			mVCardFile = File.createTempFile("vcard", ".vcf", dir);
			FileWriter filewriter = new FileWriter(mVCardFile, true);
			
			try
			{
				filewriter.write(vCardString);
			}
			finally
			{
				// Closing in finally releases the writer even if write fails; the IOException then
				// reaches the catch below.
				filewriter.close();
			}
		}
		catch(IOException e)
		{
			Log.e(e);
			raiseError("Couldn't write the vcard file: " + e.getMessage());
			return;
		}
		
		// If the file is missing or null here, the call ends with only a log entry.
		if(mVCardFile == null || !mVCardFile.exists())
		{
			Log.e("[CLIENT][CONTROLLER] vCard not found or null");
			return;
		}

		String parsingPackageString = getCurrentActivity().getPackageName() + ".provider";
		// The authority is the app package name plus ".provider"; getUriForFile throws
		// IllegalArgumentException if no FileProvider with that authority covers the file.
		Uri contentUri = FileProvider.getUriForFile(getCurrentActivity(), parsingPackageString ,mVCardFile);

		Intent importVcardIntent = new Intent();
				
		importVcardIntent.setAction(Intent.ACTION_VIEW);
		// The grant flags let the viewing app read the file through the content URI.
		importVcardIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		importVcardIntent.setDataAndType(contentUri, "text/x-vcard");
		
		Log.i("importVcardIntent: startActivityForResult");
		
		startActivityForResult(importVcardIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		Log.v("public void onSaveInstanceState(state='", state, "')");
		// State is saved only while the temp file exists, that is, between writing it and the
		// importer returning.
		if(mVCardFile != null && mVCardFile.exists())
		{
			state.putString(VCARD_FILE, mVCardFile.getAbsolutePath());
			state.putString(CONTENT, mContent);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		Log.v("public void onRestoreInstanceState(state='", state, "')");
		// Without a saved path, both fields keep their current values.
		if(state != null && state.containsKey(VCARD_FILE))
		{
			// File has the same path even upon instance recreation
			mVCardFile = new File(state.getString(VCARD_FILE));
			mContent = state.getString(CONTENT);
		}
	}
}
