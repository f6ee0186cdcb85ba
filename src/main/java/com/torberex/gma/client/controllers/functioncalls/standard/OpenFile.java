package com.torberex.gma.client.controllers.functioncalls.standard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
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

public class OpenFile extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // Check the parameters
        if (args.length != 4) {
            throwIllegalArgumentException(Arg.FOUR); // Throw an exception so the developer knows she must have only four parameter
        }

        // Retrieve the parameter
        String files = (String) args[2];

        // *.gif
        final String filter = files.trim().replaceAll("\\.", "");
        final String[] fileTypes = filter.isEmpty() ? new String[0] : filter.substring(1).split(" \\*");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ActivityPermissionsHelper.askForPermissions(getCurrentActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new IPermissionsRequester() {

                        @Override
                        public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                            Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                        }

                        @Override
                        public void onPermissionGranted(int requestCode, String... permissions) {
                            Log.v("public void onPermissionGranted(permissions='", permissions, "')");

                            openFile(fileTypes);
                        }

                        @SuppressLint("InlinedApi")
                        @Override
                        public void onPermissionDenied(int requestCode, String... permissions) {
                            Log.v("public void onPermissionDenied(permissions='", permissions, "')");

                            // Raise an error so the developer knows the file can't be open because we need the permission to read on external storage (in order to open a file)
                            raiseError("Permission '" + Manifest.permission.READ_EXTERNAL_STORAGE +"' has been denied. Couldn't read to external storage");
                        }
                    });
        }
        // Older Android versions don't need a runtime permission request
        else {
            openFile(fileTypes);
        }
    }

    private void openFile(String[] fileTypes) {
        Log.v("private void openFile()");

        // Create Intent for opening document
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Set type to any type of file
        intent.setType("*/*");

        // If filter was applied
        final String[] extraMimeTypes = buildExtraMimeTypes(fileTypes);
        if (extraMimeTypes.length != 0) {

            // Put the filter inside the intent
            intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
        }

        startActivityForResult(intent);
    }

    private String[] buildExtraMimeTypes(String[] fileTypes) {
        Log.v("private buildExtraMimeTypes(fileTypes='", fileTypes, "')");

        // Store the mime types
        final ArrayList<String> extraMimeTypes = new ArrayList<>();

        // For each file type
        for (String filetype : fileTypes) {
            String MimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype);

            // If it was a valid type
            if (MimeType != null) {
                extraMimeTypes.add(MimeType);
            }
        }

        // Return a String[] from the ArrayList
        return  extraMimeTypes.toArray(new String[0]);
    }

    @Override
    public void onActivityResult(int resultCode, Intent intent) {
        Log.v("public void onActivityResult(resultCode='", resultCode, "', intent='", intent, "')");

        // If the activity succeeded
        if (resultCode == Activity.RESULT_OK) {
            final Uri fileUri = intent.getData();

            // If a filepath was defined
            if (fileUri != null) {
                final ContentResolver contentResolver = getCurrentActivity().getContentResolver();

                // Keep read access to the file across device restarts
                contentResolver.takePersistableUriPermission(fileUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);

                returnValues(UriHelper.encodeGeneroContent(getCurrentActivity(),fileUri));
            } else {
                raiseError("No file was found with the return content path: " + intent.getDataString());
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("[CLIENT][CONTROLLER] Activity canceled");

            // Return the user interface a null value if the dialog was canceled
            returnValues(new Object[]{null});

        } else {
            raiseError("Activity doesn't succeeded, code: " + resultCode);
        }
    }
}
