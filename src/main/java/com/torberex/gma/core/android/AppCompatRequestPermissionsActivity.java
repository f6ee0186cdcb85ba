/*
 * Keeps, per permission name, the requesters waiting on it. When the system delivers a result, the
 * permissions are split into granted and denied, their requester lists are removed and each
 * requester is told the names that apply to it. requestPermission only records interest and asks
 * the system for nothing, so the request itself is made elsewhere before a result arrives. Both
 * methods do all their work under mLock, so registrations and result handling don't interleave.
 */
package com.torberex.gma.core.android;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.torberex.gma.extension.v1.IPermissionsRequester;
import com.torberex.gma.extension.v1.IRequestPermissionsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AppCompatRequestPermissionsActivity extends AppCompatActivity implements IRequestPermissionsHelper {
    /**
     * Maps a permission name to the requesters waiting for its result; an entry is removed when a
     * result for that name arrives, so each registration is notified at most once.
     */
    private HashMap<String,List<IPermissionsRequester>> mPermissionRequesters = new HashMap<>();
    private final Object mLock = new Object();

    @Override
    public void requestPermission(IPermissionsRequester permissionRequester, String permission) {
        Log.v("public void requestPermission(permissionRequester='", permissionRequester, "', permission='",permission,"')");
        // A requester registered twice for the same name appears twice in its list and later gets
        // that name twice in its granted or denied array.
        synchronized (mLock) {
            if (mPermissionRequesters.get(permission) != null) {
                List<IPermissionsRequester> permissionRequesters = mPermissionRequesters.get(permission);
                permissionRequesters.add(permissionRequester);
            } else {
                List<IPermissionsRequester> permissionRequesters = new ArrayList<>();
                permissionRequesters.add(permissionRequester);
                mPermissionRequesters.put(permission, permissionRequesters);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.v("public void onRequestPermissionsResult(requestCode='", requestCode,"', grantResults='",grantResults,"')");
        synchronized(mLock) {
            ArrayList<String> grantedPermissions = new ArrayList<>();
            ArrayList<String> deniedPermissions = new ArrayList<>();

            // Find out all granted and denied permissions
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int permissionGrant = grantResults[i];
                Log.d("[CORE] Got new request permission result: ",permission);
                if (permissionGrant == PackageManager.PERMISSION_GRANTED) {
                    Log.d("[CORE] Permission '",permission,"' granted");
                    grantedPermissions.add(permission);
                } else {
                    Log.d("[CORE] Permission '",permission,"' denied");
                    deniedPermissions.add(permission);
                }
            }

            // Inverts the lists for granted names into requester-to-names, so a requester waiting
            // on both CAMERA and LOCATION gets one call carrying both.
            HashMap<IPermissionsRequester, List<String>> grantedPermissionRequestersHashMap = new HashMap<>();

            for (String grantedPermission : grantedPermissions) {
                // remove both reads and clears the entry; names nobody registered for return null
                // and are skipped.
                List<IPermissionsRequester> permissionRequesterList = mPermissionRequesters.remove(grantedPermission);
                if (permissionRequesterList != null) {
                    for (IPermissionsRequester permissionRequester : permissionRequesterList) {
                        if (grantedPermissionRequestersHashMap.get(permissionRequester) != null) {
                            List<String> permissionsList = grantedPermissionRequestersHashMap.get(permissionRequester);
                            permissionsList.add(grantedPermission);
                        } else {
                            List<String> permissionsList = new ArrayList<>();
                            permissionsList.add(grantedPermission);
                            grantedPermissionRequestersHashMap.put(permissionRequester, permissionsList);
                        }
                    }
                }
            }

            // Same inversion for the denied names.
            HashMap<IPermissionsRequester, List<String>> deniedPermissionRequestersHashMap = new HashMap<>();

            for (String deniedPermission : deniedPermissions) {
                List<IPermissionsRequester> permissionRequesterList = mPermissionRequesters.remove(deniedPermission);
                if (permissionRequesterList != null) {
                    for (IPermissionsRequester permissionRequester : permissionRequesterList) {
                        if (deniedPermissionRequestersHashMap.get(permissionRequester) != null) {
                            List<String> permissionsList = deniedPermissionRequestersHashMap.get(permissionRequester);
                            permissionsList.add(deniedPermission);
                        } else {
                            List<String> permissionsList = new ArrayList<>();
                            permissionsList.add(deniedPermission);
                            deniedPermissionRequestersHashMap.put(permissionRequester, permissionsList);
                        }
                    }
                }
            }

            // Only requesters with at least one granted name get onPermissionResult, with the full
            // raw arrays. Example: A waits on CAMERA and LOCATION, B on LOCATION; with CAMERA
            // granted and LOCATION denied, A gets the raw result, granted [CAMERA] and denied
            // [LOCATION], while B gets only denied [LOCATION].
            for (IPermissionsRequester permissionRequester : grantedPermissionRequestersHashMap.keySet()) {
                permissionRequester.onPermissionResult(requestCode, permissions, grantResults);
            }

            // Callback order follows HashMap iteration over requesters, not registration order,
            // and requesters are matched by their equals and hashCode.
            for (IPermissionsRequester permissionRequester : grantedPermissionRequestersHashMap.keySet()) {
                List<String> grantedPermissionsList = grantedPermissionRequestersHashMap.get(permissionRequester);
                if (grantedPermissionsList.size() > 0) {
                    permissionRequester.onPermissionGranted(requestCode, grantedPermissionsList.toArray(new String[grantedPermissionsList.size()]));
                }
            }

            // A requester with mixed outcomes gets onPermissionGranted before onPermissionDenied.
            // Callbacks run while mLock is held; the lock is reentrant, so a callback on this
            // thread may call requestPermission.
            for (IPermissionsRequester permissionRequester : deniedPermissionRequestersHashMap.keySet()) {
                List<String> deniedPermissionsList = deniedPermissionRequestersHashMap.get(permissionRequester);
                if (deniedPermissionsList.size() > 0) {
                    permissionRequester.onPermissionDenied(requestCode, deniedPermissionsList.toArray(new String[deniedPermissionsList.size()]));
                }
            }
        }
    }
}
