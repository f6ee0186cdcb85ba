/*
 * Asks the user at runtime for the single permission named in its one argument, then returns "ok"
 * when it is granted or "rejected" when it is denied. Below Android M, permissions are granted at
 * install time, so it returns "ok" at once.
 */
package com.torberex.gma.client.controllers.functioncalls.android;

import android.os.Build;

import androidx.annotation.NonNull;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

public class AskForPermission extends AbstractFunctionCall {
    private static final String REJECTED = "rejected";

    @Override
    public void invoke(Object[] parameters) throws RuntimeException {
        Log.v("public void invoke(args='", parameters, "')");
        // throwIllegalArgumentException always throws, so a wrong argument count stops here with
        // "expects one argument(s)" before the cast.
        if (parameters.length != 1) {
            throwIllegalArgumentException(Arg.ONE);
        }

        // A non-string argument fails this cast with a ClassCastException.
        final String perm = (String) parameters[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityPermissionsHelper.askForPermission(getCurrentActivity(), perm, new IPermissionsRequester() {
                @Override
                public void onPermissionGranted(int requestCode, String... permissions) {
                    Log.v("public void onPermissionGranted(permissions='", permissions, "')");
                    returnValues(OK);
                }

                @Override
                public void onPermissionDenied(int requestCode, String... permissions) {
                    Log.v("public void onPermissionDenied(permissions='", permissions, "')");
                    returnValues(REJECTED);
                }

                @Override
                public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                    Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                }
            });
        } else {
            returnValues(OK);
        }
    }
}
