package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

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

/**
 * Launch the camera to record a video. A new video entry is created in the MediaStore to receive it.<br>
 * If an activity handling "android.media.action.VIDEO_CAPTURE" is found this one is called. Otherwise an error is raised to the calling frontCall.<br><br>
 * <b>Return value:</b> Return the path to the video or null if the user has canceled the capture.
 * An error is raised to the current front call function if any error occurs.
 *
 * <b>Example use:</b><br><div class="fragment"><pre class="fragment"> LOCAL DEFINE uri STRING<br> CALL ui.Interface.frontCall("mobile","takeVideo", null, uri)<br></pre></div><br>
 */
public class TakeVideo extends AbstractFunctionCall {

	private static final String MOVIE_FILE_NAME_PREFIX = "MP4"; //$NON-NLS-1$
	private static final String MOVIE_FILE_EXTENSION = "mp4"; //$NON-NLS-1$
	private static final String MOVIE_PATH = "MOVIE_PATH";
	private Uri mMovieFile;

	public TakeVideo() {
	}

    @Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 0) {
			throwIllegalArgumentException(Arg.NO);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
								android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA },
					new IPermissionsRequester() {
						@Override
						public void onPermissionResult(int requestCode, @NonNull String[] permissions,
								@NonNull int[] grantResults) {
							Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
						}
					@Override
					public void onPermissionGranted(int requestCode, String... permissions) {
							Log.v("public void onPermissionGranted(permissions='", permissions, "')");
							if (permissions.length == 3) {
								takeVideo();
							}

						}

					   	@SuppressLint("InlinedApi")
						@Override
						public void onPermissionDenied(int requestCode, String... permissions) {
							Log.v("public void onPermissionDenied(permissions='", permissions, "')");
							raiseError("Permissions '" + ListHelper.formatToString(permissions) + "' has been denied.");

						}

					});
		} else {
			takeVideo();
		}
	}

	private void takeVideo() {
		Log.v("private void takeVideo()");

		int nbCam;
		nbCam = getNumberOfCamerasApi21(getCurrentActivity());
		if (nbCam > 0) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			String movieFileName = MOVIE_FILE_NAME_PREFIX + "_GMA_" + timeStamp + "." + MOVIE_FILE_EXTENSION;

			//Creating new video with MediaStore with timestamp for unique filename
			final ContentResolver resolver = getCurrentActivity().getContentResolver();
			final Uri videoCollection;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			} else {
				videoCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}

			ContentValues newVideo = new ContentValues();
			newVideo.put(MediaStore.Video.Media.DISPLAY_NAME, movieFileName);
			newVideo.put(MediaStore.Video.Media.DATE_MODIFIED, String.valueOf(System.currentTimeMillis() / 1000));

			final Uri newVideoUri = resolver.insert(videoCollection, newVideo);

			//Creating video capture to store the video in the new video file
			mMovieFile = newVideoUri;
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, newVideoUri);
			ActivityHelper.grantUriPermissionOnIntent(getCurrentActivity(), intent, newVideoUri);
			if (intent.resolveActivity(getCurrentActivity().getPackageManager()) != null) {
				startActivityForResult(intent);
			} else {
				raiseError("No activity resolved for video capture");
			}

		} else {
			raiseError("No camera available, cannot capture video");
		}
	}

	@TargetApi(21)
	private int getNumberOfCamerasApi21(Context context) {
		int nbCam = 0;
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		try {
			String[] listCam = manager.getCameraIdList();
			nbCam = listCam.length;
		} catch (CameraAccessException exp) {
			Log.e(exp);
		}

		return nbCam;
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

		getCurrentActivity();
		if (resultCode == Activity.RESULT_OK) {
			returnValues(UriHelper.encodeGeneroContent(getCurrentActivity(),mMovieFile));
		} else if(resultCode == Activity.RESULT_CANCELED){
			Log.d("[CLIENT][CONTROLLER] Activity canceled"); //$NON-NLS-1$
			if (mMovieFile != null) {
				getCurrentActivity().getContentResolver().delete(mMovieFile, null, null);
			}
			returnValues(new Object[]{null});
		} else {
			raiseError("Activity doesn't succeeded, code: "+resultCode); //$NON-NLS-1$
		}
	}

    @Override
	public void onSaveInstanceState(Bundle state){
		Log.v("public void onSaveInstanceState(state='", state, "')");
		if(mMovieFile != null){
			state.putString(MOVIE_PATH, mMovieFile.toString());
		}
	}

    @Override
	public void onRestoreInstanceState(Bundle state){
		Log.v("public void onRestoreInstanceState(state='", state, "')");
		if(state.containsKey(MOVIE_PATH)){
			// The saved value is the full content URI of the MediaStore entry
			mMovieFile = Uri.parse(state.getString(MOVIE_PATH));
		}
	}
}
