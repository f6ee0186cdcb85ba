/*
 * Lets the user pick one document through the system document picker and returns it as a single
 * value. invoke checks for four arguments and turns the third into a list of extensions. On API 23
 * and up it first asks for READ_EXTERNAL_STORAGE and opens the picker only once that is granted.
 * openFile builds an ACTION_OPEN_DOCUMENT intent narrowed by MIME types mapped from those
 * extensions. onActivityResult turns the chosen URI, a cancel or a failure into a return value or
 * an error.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.util.ArrayList;

public class OpenFile extends AbstractFunctionCall
{
	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");
		
		if (args.length != 4) {
			throwIllegalArgumentException(Arg.FOUR);
		}
		
		// Dots are stripped and the leading character cut before splitting on " *": "*.jpg *.png"
		// becomes "*jpg *png", then "jpg *png", then ["jpg", "png"]; a blank filter gives an empty
		// array.
		String fileFilter = ((String)args[2]).trim().replaceAll("\\.","");
		String[] fileTypes = fileFilter.isEmpty() ? new String[0] : fileFilter.substring(1).split(" \\*");
		
		if (Build.VERSION.SDK_INT >=23) {
				ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, new IPermissionsRequester() {
					@Override
					public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
						Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
					}
			
					@Override
					public void onPermissionGranted(int requestCode, String... permissions) {
						Log.v("public void onPermissionGranted(permissions='", permissions, "')");
						
						openFile(fileTypes);
					}
			
					@Override
					@SuppressLint("InlinedApi")
					public void onPermissionDenied(int requestCode, String... permissions) {
						Log.v("public void onPermissionDenied(permissions='", permissions, "')");
						
						OpenFile.this.raiseError("Permission '" + android.Manifest.permission.READ_EXTERNAL_STORAGE + "' has been denied. Couldn't read to external storage");
					}
				});
			}
			else {
				openFile(fileTypes);
			}
	}
	
	private void openFile(String[] fileTypes) {
		Log.v("private void openFile()");
		
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		String[] extraMimeTypes = buildExtraMimeTypes(fileTypes);
		if(extraMimeTypes.length != 0)
			intent.putExtra(Intent.EXTRA_MIME_TYPES,extraMimeTypes);
		
		startActivityForResult(intent);
	}

	private String[] buildExtraMimeTypes(String[] fileTypes) {
		Log.v("private buildExtraMimeTypes(fileTypes='", fileTypes, "')");
		
		ArrayList<String> extraMimeTypes = new ArrayList<String>();
		for(String filetype : fileTypes) {
			// Unknown extensions give null and are skipped, so the result can be shorter than the
			// input or empty.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype);
			if(mimeType != null)
				extraMimeTypes.add(mimeType);
		}
		
		return extraMimeTypes.toArray(new String[0]);
	}
	
	@Override
	public void onActivityResult(int resultCode, Intent intent)
	{
		Log.v("public void onActivityResult(resultCode='", resultCode, "', intent='", intent, "')");
		
		if (resultCode == Activity.RESULT_OK) {
			Uri fileUri = intent.getData();
			if (fileUri != null) {
				// Read access is persisted before the URI is encoded with encodeGeneroContent and
				// returned as the single value.
				getCurrentActivity().getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				returnValues( UriHelper.encodeGeneroContent(getCurrentActivity(), fileUri));			
			}
			else
				raiseError("No file was found with the return content path: " + intent.getDataString());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			// A cancel is not an error: the call returns a single null value.
			returnValues(new Object[] { null });
		} else {
			raiseError("Activity doesn't succeeded, code: " + resultCode);
		}
	}
}
