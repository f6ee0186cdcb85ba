/*
 * Implements the watch front call. invoke() asks for the camera permission, and the permission
 * callbacks finish the call, either returning "granted" or raising an error. On grant it also
 * registers an application-state listener on the client handler, which posts params[0] as a dialog
 * action on every RESUME. The controller given through setFunctionCallController() must be set
 * before invoke(), which reads the client handler and the current activity from it.
 */
package com.example.extension;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.ApplicationState;
import com.torberex.gma.extension.v1.IClientHandler;
import com.torberex.gma.extension.v1.IFunctionCall;
import com.torberex.gma.extension.v1.IFunctionCallController;
import com.torberex.gma.extension.v1.IPermissionsRequester;

/**
 * An extension module's front call, written against the extension API only, as a third party
 * writes one: watch(action) asks for the camera, returns "granted", then posts the given dialog
 * action each time the screen comes back to the foreground.
 */
public class Watch implements IFunctionCall {
    /**
     * Used both in invoke() and later in the permission callbacks, which end the call through it.
     */
    private IFunctionCallController mController;

    @Override
    public void setFunctionCallController(IFunctionCallController controller) {
        mController = controller;
    }

    @Override
    public void invoke(final Object[] params) {
        // Read once here, so the listener registered after the grant keeps posting to this
        // handler.
        final IClientHandler handler = mController.getClientHandler();
        ActivityPermissionsHelper.askForPermission(mController.getCurrentActivity(), Manifest.permission.CAMERA, new IPermissionsRequester() {
            @Override
            public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            }

            @Override
            public void onPermissionGranted(int requestCode, String... permission) {
                handler.setOnApplicationStateChangedListener(state -> {
                    if (state == ApplicationState.RESUME) {
                        // params[0] must be a String, or the cast fails; the action is posted on
                        // every RESUME, not only the first.
                        handler.postDialogAction((String) params[0]);
                    }
                });
                // Ends the call with its single value; the listener set above stays registered
                // after the call returns.
                mController.returnValues(Watch.this, "granted");
            }

            @Override
            public void onPermissionDenied(int requestCode, String... permission) {
                // A denial ends the call with an error and registers no listener.
                mController.raiseError(Watch.this, "camera denied");
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
