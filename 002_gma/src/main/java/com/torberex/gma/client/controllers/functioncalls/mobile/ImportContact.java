/*
 * Hands a vCard string to the system so the user can import the contact, then returns the same
 * string. invoke takes exactly one argument and, on API 23 and later, asks for write access to
 * external storage. It then passes the content to importVcard, which rejects an empty string.
 * Otherwise importVcardFromContent writes the content to a temporary .vcf file and starts a viewer
 * activity through a FileProvider URI. When that activity finishes, onActivityResult deletes the
 * temporary file and returns the content. mVCardFile and mContent go into the saved instance state
 * so they survive the activity being recreated while the viewer is open.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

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
	/**
	 * Bundle keys for the temporary file path and the vCard content.
	 */
	private static final String VCARD_FILE = "VCARD_FILE";
	private static final String CONTENT = "CONTENT";
	private File mVCardFile;

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 1)
		{
			throwIllegalArgumentException(Arg.ONE);
		}

		// A non-String argument makes this cast throw ClassCastException.
		mContent = (String) args[0];

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ActivityPermissionsHelper.askForPermission(getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new IPermissionsRequester()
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
					ImportContact.this.importVcard(ImportContact.this.mContent);
				}

				@Override
				@SuppressLint("InlinedApi")
				public void onPermissionDenied(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionDenied(permissions='", permissions, "')");
					ImportContact.this.raiseError("Permission '" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "' has been denied. Couldn't access to external storage");
				}
			});
		}
		else
		{
			importVcard(mContent);
		}
	}

	private void importVcard(String vCardString)
	{
		Log.v("private void importVcard(vCardString='", vCardString, "')");

		// An empty string is reported as an error and no file is written.
		if (!vCardString.isEmpty())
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
		Log.v("public void onActivityResult(resultCode='", Integer.valueOf(resultCode), "', data='", data, "')");
		Log.i("onActivityResult");

		// removing vcards from storage
		if (mVCardFile != null && mVCardFile.exists())
		{
			mVCardFile.delete();
		}

		// The result code is not checked, so cancelled and completed imports both return the
		// original content.
		returnValues(mContent);
	}

	public void importVcardFromContent(String vCardString)
	{
		Log.v("public void importVcardFromContent(vCardString='", vCardString, "')");

		final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
		// Temporary files go in a per-connection directory built from the activity and the
		// connection id.
		final File cacheDirectory = new File(Path.getPublicVCardCachePath(activity, activity.getDvmConnection().getId()));

		// create a temporary file
		try
		{
			// createTempFile adds a unique part between "vcard" and ".vcf", so repeated imports do
			// not overwrite each other's files.
			mVCardFile = File.createTempFile("vcard", ".vcf", cacheDirectory);

			// write the vcard content inside the file
			FileWriter filewriter = new FileWriter(mVCardFile, true);
			// The file is new and empty, so append mode leaves it holding exactly the content; the
			// finally block closes the writer even if writing fails.
			try
			{
				filewriter.write(vCardString);
			}
			finally
			{
				filewriter.close();
			}
		}
		catch (IOException e)
		{
			Log.e(e);
			raiseError("Couldn't write the vcard file");
			// Returning here keeps the viewer from being started after a failed write.
			return;
		}

		// authority of the package's file provider
		final String packageInternalProvider = getCurrentActivity().getPackageName() + ".provider";

		// open contact intent
		if (mVCardFile != null && mVCardFile.exists())
		{
			// The content URI is built under the authority of the package name plus ".provider",
			// which must name a FileProvider declared by the app.
			final Uri fileProvider = FileProvider.getUriForFile(getCurrentActivity(), packageInternalProvider, mVCardFile);
			final Intent importVcardIntent = new Intent();

			importVcardIntent.setAction(Intent.ACTION_VIEW);
			// The grant flags let the receiving app open the content URI without holding storage
			// permission itself.
			importVcardIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			importVcardIntent.setDataAndType(fileProvider, "text/x-vcard");

			Log.i("importVcardIntent: " + "startActivityForResult");
			startActivityForResult(importVcardIntent);
		}
		else
		{
			Log.e("[CLIENT][CONTROLLER] vCard not found or null");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		Log.v("public void onSaveInstanceState(state='", state, "')");

		// State is saved only while the temporary file still exists, that is, before
		// onActivityResult deletes it.
		if (mVCardFile != null && mVCardFile.exists())
		{
			state.putString(VCARD_FILE, mVCardFile.getAbsolutePath());
			state.putString(CONTENT, mContent);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		Log.v("public void onRestoreInstanceState(state='", state, "')");

		// A null bundle, or one without the file key, leaves both fields unchanged.
		if (state != null && state.containsKey(VCARD_FILE))
		{
			mVCardFile = new File(state.getString(VCARD_FILE));
			mContent = state.getString(CONTENT);
		}
	}

}
