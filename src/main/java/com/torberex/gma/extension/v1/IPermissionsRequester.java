/*
 * Callbacks through which a caller receives permission outcomes, keyed by request code.
 */
package com.torberex.gma.extension.v1;

import androidx.annotation.NonNull;

public interface IPermissionsRequester {
    void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    /**
     * Gets either one permission or the full requested array.
     */
    void onPermissionGranted(int requestCode, String... permission);
    void onPermissionDenied(int requestCode, String... permission);
}
