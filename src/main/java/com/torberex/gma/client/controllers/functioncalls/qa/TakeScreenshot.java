package com.torberex.gma.client.controllers.functioncalls.qa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.io.OutputStream;
import java.util.Objects;

public class TakeScreenshot extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // Check the given parameters
        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO); // Throw an exception so the developer knows the param can't be used
        }

        // If the android version of the device is quite new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // We need to ask at least for those following permission and because we need it only to save the screenshot in the android's gallery
            ActivityPermissionsHelper.askForPermissions(getCurrentActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    new IPermissionsRequester() {
                        @Override
                        public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                            Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                        }

                        @Override
                        public void onPermissionGranted(int requestCode, String... permissions) {
                            Log.v("public void onPermissionGranted(permissions='", permissions, "')");

                            // If both of them are granted
                            if (permissions.length == 2) {
                                takeScreenshot();
                            }
                        }

                        @SuppressLint("InlinedApi")
                        @Override
                        public void onPermissionDenied(int requestCode, String... permissions) {
                            Log.v("public void onPermissionDenied(permissions='", permissions, "')");

                            // Raise an error so the developer knows the screenshot can't be taken because we need the permission to write on external storage (in order to save the screenshot)
                            raiseError("Permission '" + Manifest.permission.WRITE_EXTERNAL_STORAGE + ", " + Manifest.permission.READ_EXTERNAL_STORAGE +"' has been denied. Couldn't read or write to external storage");
                        }
                    });
        }
        // The screenshot might be already allowed for the application (because the android version of the device is too old)
        else {
            takeScreenshot();
        }
    }

    private void takeScreenshot() {
        Log.v("private void takeScreenshot()");

        try {

            // Retrieve the current activity's view and take a screenshot
            View rootView = getCurrentActivity().getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            // Set screenshot filename with current time
            String screenShotFilename = "SCREENSHOT" + System.currentTimeMillis() + ".png";

            // Retrieve the ContentResolver to create and save the file inside the android gallery folder.
            ContentResolver resolver = getCurrentActivity().getContentResolver();
            Uri image;

            // If the device is using a recent version of android, use MediaStore.Images.Media.getContentUri('external_primary').
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                image = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {

                image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            // Object that represent the screenshot
            ContentValues nvp = new ContentValues();

            // PNG with the current time as filename
            nvp.put(MediaStore.MediaColumns.DISPLAY_NAME, screenShotFilename);

            // Insert the content in the android gallery
            Uri screenshot = resolver.insert(image, nvp);

            // Retrieve the output stream for the previous uri
            OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(screenshot));

            try {
                // Compress to a png
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                // Close the stream
                Objects.requireNonNull(fos).close();
            }
            returnValues(UriHelper.encodeGeneroContent(getCurrentActivity(),screenshot));
        }
        catch (Exception e) {
            raiseError(e.getMessage());
        }
    }
}
