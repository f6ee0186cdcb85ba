/*
 * Lets the user pick a video through the system document picker and returns its encoded content
 * path. `invoke` takes no arguments, and on Android 6.0 and later it requests storage access
 * first, opening the picker on grant and raising an error on denial. `onActivityResult` makes the
 * read grant on the chosen video persistent and then encodes its URI. A cancel returns null, and a
 * missing URI or any other result code becomes an error.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

/**
 * Opens a screen to choose a video, asking for the storage permission first on Android 6.0 and later.</br>
 * </br>Returned object is the encoded content path of the chosen video.
 */
public class ChooseVideo extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 0)
			throwIllegalArgumentException(Arg.NO);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityPermissionsHelper.askForPermissions(
					getCurrentActivity(),
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					new IPermissionsRequester() {
						@Override
						public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
							// Only logs; `chooseVideo` runs from `onPermissionGranted`.
							Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='",
									permissions, "', grantResults='", grantResults, "')");
						}

						@Override
						public void onPermissionGranted(int requestCode, String... permissions) {
							Log.v("public void onPermissionGranted(permissions='", permissions, "')");
							chooseVideo();
						}

						@SuppressLint("InlinedApi")
						@Override
						public void onPermissionDenied(int requestCode, String... permissions) {
							Log.v("public void onPermissionDenied(permissions='", permissions, "')");
							raiseError("Permission '" + Manifest.permission.READ_EXTERNAL_STORAGE
									+ "' has been denied. Couldn't read to external storage");
						}
					});
		}
		else {
			// Older Android versions grant the permission at install time, so no request is
			// needed.
			chooseVideo();
		}
	}

	private void chooseVideo () {
		Log.v("private void chooseVideo()");
		final Intent chooseIntent;

		chooseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		chooseIntent.setType("video/*");

		startActivityForResult(chooseIntent);
	}

	@Override
	public void onActivityResult(int resultCode, Intent intent) {
		Log.v("public void onActivityResult(resultCode='", resultCode, "', intent='", intent, "')");
		if (resultCode == Activity.RESULT_OK) {//succeed
			final Uri videoUri = intent.getData();

			if (videoUri != null) {
				// Persists read access beyond this result and across restarts, so the encoded path
				// remains usable.
				getCurrentActivity().getContentResolver().takePersistableUriPermission(
						videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

				returnValues(UriHelper.encodeGeneroContent(getCurrentActivity(), videoUri));
			}
			else {
				raiseError("No video was found with the return content path: " + intent.getDataString());
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED) { // Activity canceled
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			returnValues((Object) null);
		}
		else {
			// Anything but OK or CANCELED is reported as an error with the code.
			raiseError("Activity doesn't succeeded, code: " + resultCode);
		}
	}
}
