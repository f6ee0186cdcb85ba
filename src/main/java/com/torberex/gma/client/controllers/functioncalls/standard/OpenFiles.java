/*
 * Lets the user pick one or more documents through the system document picker and returns them as
 * a JSON array of encoded content strings. invoke turns the third argument's extension pattern
 * into extensions and, on API 23 and above, asks for read storage permission first. openFiles then
 * opens an ACTION_OPEN_DOCUMENT intent limited to the MIME types that buildExtraMimeTypes can
 * resolve. onActivityResult collects the picked URIs through insertUri; cancelling returns a
 * single null and any other result code raises an error.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.util.ArrayList;

import org.json.JSONArray;

public class OpenFiles extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");

		// Exactly four arguments are required; only the third is read here, as the extension
		// pattern.
		if(args.length != 4){
			throwIllegalArgumentException(Arg.FOUR);
		}

		String firstParam = (String) args[2];
		// Turns a pattern list into bare extensions: trim, drop every dot, drop the leading '*',
		// split on " *". Example: "*.png *.jpg" -> "*png *jpg" -> "png *jpg" -> ["png", "jpg"]. An
		// empty string gives no extensions.
		final String filter = firstParam.trim().replaceAll("\\.", "");
		final String[] fileTypes = filter.isEmpty() ? new String[0] : filter.substring(1).split(" \\*");

		// On API 23 and above the picker opens only from onPermissionGranted, so a denial ends the
		// call with an error and no picker is shown; below that level the picker opens at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityPermissionsHelper.askForPermissions(
					getCurrentActivity(),
					new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
					new IPermissionsRequester() {
						@Override
						public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
							Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
						}

						@Override
						public void onPermissionGranted(int requestCode,String... permissions) {
							Log.v("public void onPermissionGranted(permissions='", permissions, "')");
							openFiles(fileTypes);
						}

						@SuppressLint("InlinedApi")
						@Override
						public void onPermissionDenied(int requestCode,String... permissions) {
							Log.v("public void onPermissionDenied(permissions='", permissions, "')");
							raiseError("Permission '" + Manifest.permission.READ_EXTERNAL_STORAGE + "' has been denied. Couldn't read to external storage");
						}
					}
			);
		}
		else {
			openFiles(fileTypes);
		}
	}

	private void openFiles(String[]  fileTypes) {
		Log.v("private void openFiles()");

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Any type is accepted as the base; EXTRA_MIME_TYPES narrows it when extensions with a
		// known MIME type were given.
		intent.setType("*/*");

		String[] extraMimeTypes = buildExtraMimeTypes(fileTypes);
		if(extraMimeTypes.length != 0) { // if no filetype => * accepted
			intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
		}

		// Lets the picker return several documents, which onActivityResult then reads from
		// ClipData instead of getData.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		startActivityForResult(intent);

	}

	/**
	 * Maps each extension to a MIME type with the platform MimeTypeMap and drops extensions it
	 * does not know; for example ["png", "jpg"] gives ["image/png", "image/jpeg"]. An empty result
	 * leaves the intent unrestricted.
	 */
	private String[] buildExtraMimeTypes(String[] fileTypes) {
		Log.v("private buildExtraMimeTypes(fileTypes='", fileTypes, "')");

		ArrayList<String> extraMimeTypes = new ArrayList<>();

		for(String filetype: fileTypes) {
			String mimeType =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype);
			if(mimeType != null) {
				extraMimeTypes.add(mimeType);
			}
		}

		return extraMimeTypes.toArray(new String[0]);
	}

	@Override
	public void onActivityResult(int resultCode, Intent intent) {
		Log.v("public void onActivityResult(resultCode='", resultCode, "', intent='", intent, "')");
		if (resultCode == Activity.RESULT_OK) {
			JSONArray uriArray = new JSONArray();
			Uri uri;
			ClipData clipData = intent.getClipData();
			if (clipData != null) {
				// The second condition stops the loop as soon as an item was not added, which
				// happens when insertUri raised an error for a null URI, so at most one such error
				// is raised.
				for (int i = 0; i < clipData.getItemCount() && uriArray.length() == i; i++) {
					ClipData.Item item = clipData.getItemAt(i);
					uri = item.getUri();
					insertUri(uri, uriArray, intent);
				}
			} else {
				uri = intent.getData();
				insertUri(uri, uriArray, intent);
			}

			// Values are returned only if every picked item was added, counting the ClipData items
			// or one for a single result; otherwise only the error from insertUri is reported.
			if (uriArray.length() == (clipData != null ? clipData.getItemCount() : 1)) {
				returnValues(uriArray.toString());
			}

		}
		else if (resultCode == Activity.RESULT_CANCELED){
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			returnValues(new Object[] {null});
		}
		else {
			raiseError("Activity doesn't succeeded, code: " + resultCode);
		}
	}

	/**
	 * A null URI raises an error and adds nothing, which the caller detects through the array
	 * length. Otherwise a persistable read grant keeps access to the document after the activity
	 * ends, and the URI is appended in the form built by UriHelper.encodeGeneroContent.
	 */
	private void insertUri(Uri fileUri, JSONArray uriArray, Intent intent) {
		Log.v("private void insertUri(fileUri='", fileUri,"', uriArray='",uriArray,"', intent='",intent,"')");
		if (fileUri == null){
			raiseError("No file was found with the return content path: " + intent.getDataString());
		}
		else {
			getCurrentActivity().getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

			uriArray.put(UriHelper.encodeGeneroContent(getCurrentActivity(), fileUri));
		}
	}

}
