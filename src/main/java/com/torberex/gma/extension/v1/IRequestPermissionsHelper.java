package com.torberex.gma.extension.v1;

/**
 * Implemented by an activity that dispatches permission results: {@link ActivityPermissionsHelper}
 * registers each requester with it before the system request, and the activity hands the result
 * to the requesters registered for each permission.
 */
public interface IRequestPermissionsHelper {
    /**
     * Registers a requester to be told the result of the coming request for a permission.
     */
    void requestPermission(IPermissionsRequester permissionRequester, String permission);
}
