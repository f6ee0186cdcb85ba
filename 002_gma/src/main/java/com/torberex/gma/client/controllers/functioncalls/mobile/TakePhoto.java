/*
 * Captures a photo with the device camera app and returns an encoded reference to the saved image.
 * invoke takes no arguments and, on API 23 and later, asks for storage and camera permissions
 * before calling takePhoto. takePhoto counts the cameras, inserts an image entry into the
 * MediaStore and stores its URI in mPhotoFile. It then starts the capture intent with that URI as
 * the output target. onActivityResult returns the encoded URI on success, deletes the entry and
 * returns null on cancel, and raises an error for any other code. The instance state methods carry
 * mPhotoFile across activity recreation.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ListHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TakePhoto extends AbstractFunctionCall
{
	private static final String PHOTO_FILE_NAME_PREFIX = "JPEG";
	private static final String PHOTO_FILE_EXTENSION = "jpg";
	/**
	 * Bundle key for the photo URI.
	 */
	private static final String PHOTO_PATH = "PHOTO_PATH";
	/**
	 * Set by takePhoto before the capture activity starts and read back in onActivityResult,
	 * possibly after being restored from saved state.
	 */
	private Uri mPhotoFile;

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 0)
		{
			throwIllegalArgumentException(Arg.NO);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new IPermissionsRequester()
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

					// takePhoto runs only when the callback lists three permissions, the number
					// requested.
					if (permissions.length == 3)
					{
						TakePhoto.this.takePhoto();
					}
				}

				@Override
				@SuppressLint("InlinedApi")
				public void onPermissionDenied(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionDenied(permissions='", permissions, "')");
					TakePhoto.this.raiseError("Permissions '" + ListHelper.formatToString(permissions) + "' has been denied.");
				}
			});
		}
		else
		{
			takePhoto();
		}
	}

	private void takePhoto()
	{
		Log.v("private void takePhoto()");
		final int numCams;

		// The camera2 CameraManager is used from API 21; older releases fall back to the legacy
		// Camera class.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			numCams = getNumberOfCamerasApi21(getCurrentActivity());
		}
		else
		{
			numCams = Camera.getNumberOfCameras();
		}

		if (numCams > 0)
		{
			// The display name has the form JPEG_GMA_<yyyyMMdd_HHmmss>.jpg, with the timestamp
			// formatted in the default locale.
			final String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
			final String photoFileName = PHOTO_FILE_NAME_PREFIX + "_GMA_" + timeStamp + "." + PHOTO_FILE_EXTENSION;

			final ContentResolver resolver = getCurrentActivity().getContentResolver();

			final Uri photoCollection;
			// From API 29 the collection is addressed by the primary external volume name; earlier
			// releases use the fixed external content URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				photoCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			}
			else
			{
				photoCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}

			final ContentValues newPhotos = new ContentValues();
			newPhotos.put(MediaStore.Images.Media.DISPLAY_NAME, photoFileName);
			// MediaStore dates are in seconds, so the millisecond clock is divided by 1000 with
			// integer division; for example, 5,250 ms becomes 5.
			newPhotos.put(MediaStore.Images.Media.DATE_MODIFIED, String.valueOf(System.currentTimeMillis() / 1000));
			// The entry is created before capture so the camera app has a URI to write the image
			// into.
			final Uri newPhotoUri = resolver.insert(photoCollection, newPhotos);
			mPhotoFile = newPhotoUri;

			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoUri);
			// The URI permission is granted on the intent so the camera app can write to the new
			// MediaStore entry.
			ActivityHelper.grantUriPermissionOnIntent(getCurrentActivity(), intent, newPhotoUri);

			// resolveActivity returns null when no installed app handles image capture; the entry
			// inserted above is then deleted so no empty image is left behind.
			if (intent.resolveActivity(getCurrentActivity().getPackageManager()) != null)
			{
				startActivityForResult(intent);
			}
			else
			{
				if (newPhotoUri != null)
				{
					resolver.delete(newPhotoUri, null, null);
				}
				raiseError("No activity resolved for photo capture");
			}
		}
		else
		{
			raiseError("No camera available");
		}
	}

	@TargetApi(21)
	private int getNumberOfCamerasApi21(Context context)
	{
		int numCams;
		final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

		try
		{
			// The number of camera ids; a CameraAccessException counts as zero cameras, which
			// makes takePhoto report that no camera is available.
			numCams = manager.getCameraIdList().length;
		}
		catch (final CameraAccessException e)
		{
			Log.e(e);
			numCams = 0;
		}

		return numCams;
	}

	@Override
	public void onActivityResult(int resultCode, Intent data)
	{
		Log.v("public void onActivityResult(resultCode='", Integer.valueOf(resultCode), "', data='", data, "')");

		Activity activity = getCurrentActivity();
		if (resultCode == Activity.RESULT_OK)
		{
			returnValues(UriHelper.encodeGeneroContent(getCurrentActivity(), mPhotoFile));
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			// On cancel, the entry created by takePhoto is removed from the MediaStore before
			// returning.
			if (mPhotoFile != null)
			{
				activity.getContentResolver().delete(mPhotoFile, null, null);
			}
			// The one-element array returns exactly one value, null.
			returnValues(new Object[]{null});
		}
		else
		{
			raiseError("Activity doesn't succeeded, code: " + resultCode);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		Log.v("public void onSaveInstanceState(state='", state, "')");

		// The URI is saved in its string form and parsed back by onRestoreInstanceState.
		if (mPhotoFile != null)
		{
			state.putString(PHOTO_PATH, mPhotoFile.toString());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		Log.v("public void onRestoreInstanceState(state='", state, "')");

		if (state.containsKey(PHOTO_PATH))
		{
			mPhotoFile = Uri.parse(state.getString(PHOTO_PATH));
		}
	}
}
