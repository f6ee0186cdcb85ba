package com.torberex.gma.client.controllers.functioncalls.standard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;

import com.torberex.gma.client.GeneroURActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.util.Formatter;
import java.util.Locale;

public class FeInfo extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // Check the parameters
        if (args.length != 1) {
            throwIllegalArgumentException(Arg.ONE); // Throw an exception so the developer knows she must have only one parameter
        }

        // Return an error if the parameter doesn't exist
        if (args[0] == null) {
            raiseError("No argument given");
            return;
        }

        // Retrieve the parameter
        String info = ((String) args[0]).toLowerCase(Locale.US);

        // Return different type of value according to the parameter
        switch (info) {

            // Name of the presentation layer, here GMA
            case "fename":
                returnValues("GMA");

                break;

            // Path where resources are stored
            case "fepath":
                returnValues(Path.getPrivateFglDirPath(getCurrentActivity()));

                break;

            // Version of the GMA App
            case "feversion":

                // Package Manager for the current activity
                PackageManager manager = getCurrentActivity().getPackageManager();

                PackageInfo info2;

                try {

                    // Retrieve the information of the package
                    info2 = manager.getPackageInfo(getCurrentActivity().getPackageName(), 0);

                    String appVersion = info2.versionName;
                    returnValues(appVersion);

                } catch (PackageManager.NameNotFoundException e) {

                    throw new RuntimeException(e); // Raise an exception since the package name doesn't exist
                }

                break;

            // Get the free storage space
            case "freestoragespace":

                // Return the Device Internal Free Memory
                returnValues(Long.toString(ActivityHelper.getDeviceInternalFreeMemory(getCurrentActivity())));

                break;

            // Name of the OS
            case "ostype":
                returnValues("ANDROID");

                break;

            // Version of the OS
            case "osversion":
                returnValues(Build.VERSION.RELEASE);

                break;

            // Number of screens available on the device
            case "numscreens":
                returnValues("1");

                break;

            // Width and height of the screen, formated like {width}x{height}
            case "screenresolution":

                Display display = getCurrentActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                String resolution = Integer.toString(size.x) + "x" + Integer.toString(size.y);
                returnValues(resolution);

                break;

            // Host ip address
            case "ip":
                returnValues(NetHelper.getHostIpAddress(getCurrentActivity()));

                break;

            // Directory where data files may be stored on the application data cache path
            case "datadirectory":
                returnValues(Path.getPublicAppdataCachePath(getCurrentActivity()));

                break;

            // Device model of the phone
            case "devicemodel":
                returnValues(Build.MODEL);

                break;

            // Id of the device
            case "deviceid":

                // If the android version of the device is too old android
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    returnValues(ActivityHelper.getDeviceId(getCurrentActivity()));
                }
                else {
                    // We need to ask at least for this permission Manifest.permission.READ_PHONE_STATE, because we need it to access to telephone information
                    ActivityPermissionsHelper.askForPermission(getCurrentActivity(),
                            Manifest.permission.READ_PHONE_STATE,
                            new IPermissionsRequester() {
                                @Override
                                public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                                    Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                                }

                                @Override
                                public void onPermissionGranted(int requestCode, String... permissions) {
                                    Log.v("public void onPermissionGranted(permissions='", permissions, "')");

                                    returnValues(ActivityHelper.getDeviceId(getCurrentActivity()));
                                }

                                @SuppressLint("InlinedApi")
                                @Override
                                public void onPermissionDenied(int requestCode, String... permissions) {
                                    Log.v("public void onPermissionDenied(permissions='", permissions, "')");

                                    // Raise an error so the developer knows the device id can't be retrieved
                                    raiseError("Permission '" + Manifest.permission.READ_PHONE_STATE + "' has been denied. Couldn't access to phone information");
                                }
                            });
                }

                break;

            // UDID of the device (unavailable)
            case "udid":
                raiseError("Device UDID isn't accessible");

                break;

            // ICCID of the device
            case "iccid":

                // If the android version of the device is too old android
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    final String uccidString = ActivityHelper.getDeviceUCCID(getCurrentActivity());
                    if (uccidString != null) {
                        returnValues(uccidString);
                    }
                    else {
                        raiseError("Device ICCID isn't accessible");
                    }
                }
                else {
                    // We need to ask at least for this permission Manifest.permission.READ_PHONE_STATE, because we need it to access to telephone information
                    ActivityPermissionsHelper.askForPermission(getCurrentActivity(),
                            Manifest.permission.READ_PHONE_STATE,
                            new IPermissionsRequester() {
                                @Override
                                public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                                    Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                                }

                                @Override
                                public void onPermissionGranted(int requestCode, String... permissions) {
                                    Log.v("public void onPermissionGranted(permissions='", permissions, "')");

                                    final String uccidString = ActivityHelper.getDeviceUCCID(getCurrentActivity());
                                    if (uccidString != null) {
                                        returnValues(uccidString);
                                    }
                                    else {
                                        raiseError("Device ICCID isn't accessible");
                                    }
                                }

                                @SuppressLint("InlinedApi")
                                @Override
                                public void onPermissionDenied(int requestCode, String... permissions) {
                                    Log.v("public void onPermissionDenied(permissions='", permissions, "')");

                                    // Raise an error so the developer knows the ICCID can't be retrieved
                                    raiseError("Permission '" + Manifest.permission.READ_PHONE_STATE + "' has been denied. Couldn't access to phone information");
                                }
                            });
                }

                break;

            // IMEI of the device
            case "imei":

                // If the android version of the device is too old android
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    final String imeiString = ActivityHelper.getDeviceIMEI(getCurrentActivity());
                    if (imeiString != null) {
                        returnValues(imeiString);
                    }
                    else {
                        raiseError("Device IMEI isn't accessible");
                    }
                }
                else {
                    // We need to ask at least for this permission Manifest.permission.READ_PHONE_STATE, because we need it to access to telephone information
                    ActivityPermissionsHelper.askForPermission(getCurrentActivity(),
                            Manifest.permission.READ_PHONE_STATE,
                            new IPermissionsRequester() {
                                @Override
                                public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                                    Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                                }

                                @Override
                                public void onPermissionGranted(int requestCode, String... permissions) {
                                    Log.v("public void onPermissionGranted(permissions='", permissions, "')");

                                    final String imeiString = ActivityHelper.getDeviceIMEI(getCurrentActivity());
                                    if (imeiString != null) {
                                        returnValues(imeiString);
                                    }
                                    else {
                                        raiseError("Device IMEI isn't accessible");
                                    }
                                }

                                @SuppressLint("InlinedApi")
                                @Override
                                public void onPermissionDenied(int requestCode, String... permissions) {
                                    Log.v("public void onPermissionDenied(permissions='", permissions, "')");

                                    // Raise an error so the developer knows the IMEI can't be retrieved
                                    raiseError("Permission '" + Manifest.permission.READ_PHONE_STATE + "' has been denied. Couldn't access to phone information");
                                }
                            });
                }

                break;

            // Whether ActiveX is available
            case "isactivex":
                returnValues("0");

                break;

            // Pixels per inch of screen
            case "ppi":

                // Retrieve the metrics of the device
                DisplayMetrics dis = getCurrentActivity().getResources().getDisplayMetrics();

                // If the current activity is our generoUr Activity
                if (getCurrentActivity() instanceof GeneroURActivity) {

                    // We need to calculate using a density (pixel of device / inch)
                    returnValues((int) (dis.density * 96));
                }
                else {
                    // Return the density in ppi
                    returnValues(Integer.toString(dis.densityDpi));
                }

                break;

            // Name of the current target
            case "target":
                returnValues("d32a040,d32x040");

                break;

            // Preferred language of the end user
            case "userpreferredlang":
                returnValues(ActivityHelper.getLocaleWithCountry(getCurrentActivity()));

                break;

            // Width and height of the window for the current form
            case "windowsize":

                Display display2 = getCurrentActivity().getWindowManager().getDefaultDisplay();
                Point size2 = new Point();
                display2.getSize(size2);

                // Format the result like WIDTHxHEIGHT
                Formatter formatter = new Formatter();
                String resolution2 = formatter.format("%dx%d", size2.x, size2.y).toString();

                returnValues(resolution2);

                break;

            default:
                raiseError("Property: " + info + " unknown");

                break;
        }
    }
}
