/*
 * Checks runtime permissions for an Activity, then either reports them as granted at once or
 * starts a system permission request. The Activity must implement IRequestPermissionsHelper. Each
 * request first hands the IPermissionsRequester to it through requestPermission, then calls
 * ActivityCompat.requestPermissions with the mapped request code, which defaults to 100. When
 * everything is already granted, onPermissionResult and then onPermissionGranted run synchronously
 * on the requester and no request is made.
 */
package com.torberex.gma.extension.v1;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Permission request util to manage dynamic permissions among activities
 */
public class ActivityPermissionsHelper {

    /**
     * Delegates with request code 100.
     */
    public static void askForPermissions(final Activity activity, final String[] permissions, final IPermissionsRequester permissionRequester) {
        askForPermissions(activity, permissions, 100, permissionRequester);
    }

    public static void askForPermissions(final Activity activity, final String[] permissions, final int mappedRequestCode, final IPermissionsRequester permissionRequester) {

        // Fails fast, before any permission check, when the activity cannot take the requester.
        if (!(activity instanceof IRequestPermissionsHelper)) {
            throw new UnsupportedOperationException("Activity should implement the interface IRequestPermissionsHelper");
        }
        final IRequestPermissionsHelper requestPermissionsHelper = (IRequestPermissionsHelper) activity;

        // Only the leading granted entries get filled in, and the array reaches the requester only
        // when every permission is granted.
        int[] result = new int[permissions.length];

        // Report success directly only when every permission is already granted
        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                result[i] = PackageManager.PERMISSION_GRANTED;
                // Example: with three permissions all granted, indices 0 and 1 continue and index
                // 2 reports success; if index 1 is denied, the loop breaks and all three are
                // requested.
                if (i != permissions.length - 1) {
                    continue;
                }
                permissionRequester.onPermissionResult(mappedRequestCode, permissions, result);
                permissionRequester.onPermissionGranted(mappedRequestCode, permissions);
                return;
            }
            break;
        }

        // An empty array produces no callback and no request.
        if (permissions.length > 0) {
            for (String permission : permissions) {
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                // Registers the same requester with the activity once per permission, before the
                // system request starts.
                requestPermissionsHelper.requestPermission(permissionRequester, permission);
            }
            // The whole array is requested, including permissions that were already granted.
            ActivityCompat.requestPermissions(activity, permissions, mappedRequestCode);
        }
    }

    public static void askForPermission(final Activity activity, final String permission, final IPermissionsRequester permissionRequester) {
        askForPermission(activity, permission, 100, permissionRequester);
    }

    public static void askForPermission(final Activity activity, final String permission, final int mappedRequestCode, final IPermissionsRequester permissionRequester) {
        if (!(activity instanceof IRequestPermissionsHelper)) {
            throw new UnsupportedOperationException("Activity should implement the interface IRequestPermissionsHelper");
        }
        final IRequestPermissionsHelper requestPermissionsHelper = (IRequestPermissionsHelper) activity;

        // When the permission is missing, both branches register the requester and then request it
        // alone.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                requestPermissionsHelper.requestPermission(permissionRequester, permission);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, mappedRequestCode);
            } else {
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                requestPermissionsHelper.requestPermission(permissionRequester, permission);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, mappedRequestCode);

            }
        } else {
            // Already granted: both callbacks run synchronously, and grantResults holds one
            // granted entry for the permission.
            permissionRequester.onPermissionResult(mappedRequestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
            permissionRequester.onPermissionGranted(mappedRequestCode, permission);
        }

    }
}
