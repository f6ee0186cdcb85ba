/*
 * Lets the user pick one or more documents through the system picker and returns them as a JSON
 * array string. invoke checks for four arguments and parses the third into extensions. On API 23
 * and up it asks for READ_EXTERNAL_STORAGE first, and a denial raises an error instead of opening
 * the picker. openFiles builds an ACTION_OPEN_DOCUMENT intent with multiple selection.
 * onActivityResult collects each chosen URI through insertUri, which persists read access and
 * appends the encoded value.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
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

import org.json.JSONArray;

public class OpenFiles extends AbstractFunctionCall
{
	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");
		
		if (args.length != 4) {
			throwIllegalArgumentException(Arg.FOUR);
		}
		
		// For "*.jpg *.png" the dots go, the leading "*" is cut and the split on " *" leaves
		// ["jpg", "png"]; a blank filter gives an empty array.
		String fileFilter = ((String)args[2]).trim().replaceAll("\\.","");
		final String[] fileTypes = fileFilter.isEmpty() ? new String[0] : fileFilter.substring(1).split(" \\*");
		
		if (Build.VERSION.SDK_INT >=23) {
				ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, new IPermissionsRequester() {
					@Override
					public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
						Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
					}
			
					@Override
					public void onPermissionGranted(int requestCode, String... permissions) {
						Log.v("public void onPermissionGranted(permissions='", permissions, "')");
						
						openFiles(fileTypes);
					}
			
					@Override
					@SuppressLint("InlinedApi")
					public void onPermissionDenied(int requestCode, String... permissions) {
						Log.v("public void onPermissionDenied(permissions='", permissions, "')");
						
						OpenFiles.this.raiseError("Permission '" + android.Manifest.permission.READ_EXTERNAL_STORAGE + "' has been denied. Couldn't read to external storage");
					}
				});
			}
			else {
				openFiles(fileTypes);
			}
	}
		
	private void openFiles(String[] fileTypes) {
		Log.v("private void openFiles()");		
		
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		String[] extraMimeTypes = buildExtraMimeTypes(fileTypes);
		if(extraMimeTypes.length != 0)
			intent.putExtra(Intent.EXTRA_MIME_TYPES,extraMimeTypes);
		// onActivityResult handles both a ClipData list and a lone URI from getData, so either
		// shape of result is accepted.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		
		startActivityForResult(intent);
	}

	private String[] buildExtraMimeTypes(String[] fileTypes) {
		Log.v("private buildExtraMimeTypes(fileTypes='", fileTypes, "')");
		
		ArrayList<String> extraMimeTypes = new ArrayList<String>();
		for(String filetype : fileTypes) {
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
			JSONArray uriArray = new JSONArray();
			// Several picks arrive in ClipData; when it is null the single URI is read from
			// getData.
			ClipData clipData = intent.getClipData();
			if (clipData != null) {
				// The loop also stops once an item was not added, that is once insertUri met a
				// null URI and raised an error, so later items are skipped.
				for( int i = 0 ; i < clipData.getItemCount() && uriArray.length() == i ; ++ i) {
					ClipData.Item item = clipData.getItemAt(i);
					Uri fileUri = item.getUri();
					insertUri(fileUri, uriArray, intent);
				}
			} else {
				Uri fileUri = intent.getData();
				insertUri(fileUri, uriArray, intent);
			}
			// Values are returned only when every expected URI was added: three picks need three
			// entries, so after a raised error the count falls short and nothing is returned.
			if (uriArray.length() == (clipData != null ? clipData.getItemCount() : 1))
				returnValues( uriArray.toString());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			// A cancel returns a single null value rather than an error.
			returnValues(new Object[] { null });
		} else {
			raiseError("Activity doesn't succeeded, code: " + resultCode);
		}
	}
	
	private void insertUri(Uri fileUri, JSONArray uriArray, Intent intent) {
		Log.v("private void insertUri(fileUri='", fileUri, "', uriArray='", uriArray, "', intent='", intent, "')");
		
		// Each URI gets persisted read permission before its encoded form is appended, so the
		// array keeps the picker's order.
		if (fileUri != null) {
			getCurrentActivity().getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uriArray.put( UriHelper.encodeGeneroContent(getCurrentActivity(), fileUri));
		}
		else
			raiseError("No file was found with the return content path: " + intent.getDataString());
	}
}
