package com.torberex.gma.extension.v1;

import android.support.annotation.NonNull;

/**
 * Describes a permission request response
 */
public interface IPermissionsRequester {
    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on
     * {@link ActivityPermissionsHelper#askForPermission(android.app.Activity, String, int, IPermissionsRequester)}
     * or
     * {@link ActivityPermissionsHelper#askForPermissions(android.app.Activity, String[], int, IPermissionsRequester)}.
     *
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     *
     * @param requestCode The requestCode passed in
     * {@link ActivityPermissionsHelper#askForPermission(android.app.Activity, String, int, IPermissionsRequester)}
     *                    or
     * {@link ActivityPermissionsHelper#askForPermissions(android.app.Activity, String[], int, IPermissionsRequester)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     *
     * @see ActivityPermissionsHelper#askForPermission(android.app.Activity, String, int, IPermissionsRequester)
     */
    void onPermissionResult(int requestCode, @NonNull String[] permissions,
                                   @NonNull int[] grantResults);

    /**
     * ActivityPermissionsHelper calls this right after onPermissionResult, with the same request
     * code, when every requested permission is already held. It receives the full requested list.
     */
    void onPermissionGranted(int requestCode, String... permissions);

    /**
     * ActivityPermissionsHelper does not call this itself. Refusals reach it only through whatever
     * forwards the system result.
     */
    void onPermissionDenied(int requestCode, String... permissions);
}
