/*
 * Checks Android runtime permissions for an activity and either reports them as already granted
 * through an IPermissionsRequester or hands the requester to the activity and asks the system. The
 * activity must implement IRequestPermissionsHelper, or each method throws
 * UnsupportedOperationException before checking anything. The overloads without a request code use
 * 100. Before a system request, each permission is passed with the requester to the activity's
 * requestPermission.
 */
package com.torberex.gma.extension.v1;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class ActivityPermissionsHelper {

	public static void askForPermissions(android.app.Activity th, java.lang.String[] permissions, IPermissionsRequester permissionRequester) {
        askForPermissions(th, permissions, 100, permissionRequester);
    }

    public static void askForPermissions(android.app.Activity th, java.lang.String[] permissions, int mappedRequestCode, IPermissionsRequester permissionRequester) {
        final Boolean activityIsGlueActivity = th instanceof IRequestPermissionsHelper;

        if (activityIsGlueActivity) {
            final IRequestPermissionsHelper requestPermissionHelper = (IRequestPermissionsHelper) th;

            // Entries are filled only while permissions keep passing the check, and the array is
            // reported only when every entry was set to granted.
            int[] grantedResults = new int[permissions.length];

            // First check if all permissions are already granted
            for (int i = 0; i < permissions.length; i++) {
                final String permission =  permissions[i];
                if (ContextCompat.checkSelfPermission(th, permission) == PackageManager.PERMISSION_GRANTED ) {
                    grantedResults[i] = PackageManager.PERMISSION_GRANTED;
                } else {
                    // At least 1 permission is not already granted, so we need to ask for it.
                    break;
                }

                // Reaching the last index means every earlier check passed; with three granted
                // permissions, at i = 2 both callbacks fire and the method returns without a
                // system request. An empty array skips this loop and the request below, so no
                // callback fires at all.
                if (i == (permissions.length - 1)) {
                    // All permissions are already granted
                    permissionRequester.onPermissionResult(mappedRequestCode, permissions, grantedResults);
                    permissionRequester.onPermissionGranted(mappedRequestCode, permissions);
                    return;
                }
            }

            if (permissions.length > 0) {
                // Every permission goes to the activity's requestPermission, even ones already
                // granted, and then one system request covers the whole array.
                for (String permission: permissions) {
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(th, permission);
                    // TODO: implement the rationale
                    requestPermissionHelper.requestPermission(permissionRequester, permission);
                }
                // The system returns this request code with its result, so it tells this call
                // apart from others.
                ActivityCompat.requestPermissions(th, permissions, mappedRequestCode);
            }

        } else {
            throw new UnsupportedOperationException("Activity should implement the interface IRequestPermissionsHelper");
        }
    }

	public static void askForPermission(android.app.Activity th, java.lang.String permission, IPermissionsRequester permissionRequester) {
        askForPermission(th, permission, 100, permissionRequester);
	}

    public static void askForPermission(android.app.Activity th, java.lang.String permission, int mappedRequestCode, IPermissionsRequester permissionRequester) {
        Boolean activityIsGlueActivity = th instanceof IRequestPermissionsHelper;

        if (activityIsGlueActivity) {
            IRequestPermissionsHelper requestPermissionHelper = (IRequestPermissionsHelper) th;
            // The single-permission variant checks once instead of looping.
            int grantResponse = ContextCompat.checkSelfPermission(th, permission);
            if (grantResponse != PackageManager.PERMISSION_GRANTED) {
                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(th, permission);
                // Both branches pass the requester to the activity and then ask the system for
                // this one permission under the given request code.
                if (!shouldShowRationale) {
                    requestPermissionHelper.requestPermission(permissionRequester, permission);
                    ActivityCompat.requestPermissions(th, new String[] {permission}, mappedRequestCode);
                } else {
                    // TODO: implement the rationale
                    shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(th, permission);
                    requestPermissionHelper.requestPermission(permissionRequester, permission);
                    ActivityCompat.requestPermissions(th, new java.lang.String[] {permission}, mappedRequestCode);
                }
            } else {
                // An already granted permission gets one-element result arrays and then
                // onPermissionGranted, with no system request.
                permissionRequester.onPermissionResult(mappedRequestCode, new java.lang.String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
                permissionRequester.onPermissionGranted(mappedRequestCode, permission);
            }
        } else {
            throw new UnsupportedOperationException("Activity should implement the interface IRequestPermissionsHelper");
        }
    }
}
