/*
 * Collects a debug report of "key: value" strings covering the app package, hard-coded build and
 * component identifiers, Android Build fields and display metrics. The list order follows the add
 * calls, and if the package lookup fails the error is logged and an empty list is returned.
 */
package com.torberex.gma.core.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.List;

public class DebugHelper
{
    /**
     * The lint suppression covers reading hardware identifiers such as Build.SERIAL below.
     */
    @SuppressLint("HardwareIds")
    public static List<String> getPackageInformations(Context context)
    {
        List<String> data = new ArrayList<>();
        try
        {
            final PackageManager packageManager = context.getPackageManager();
            // Only this call can throw NameNotFoundException, and it runs before any add, so on
            // failure the returned list is empty rather than partial.
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            data.add("gma.packageName: " + packageInfo.packageName);
            // The build, revision and component entries are fixed strings compiled in here, not
            // read from the package or device, so they must be edited by hand when those change.
            data.add("gma.versionName: 1.40.18");
            data.add("gma.versionCode: 14018");

            data.add("gma.revision: 64387a8f4");
            data.add("gma.build: 202112161136");
            data.add("gma.buildDate: 2021/12/16 12:20:14 +0100");
            data.add("gma.tag: v1.40.18");
            // Only the build type is taken from the build configuration at runtime.
            data.add("gma.buildType: " + (BuildConfig.DEBUG ? "debug" : "release"));

            data.add("gsb.version: v3.20.14");

            data.add("vm.armeabi-v7a.fgl.version: 3.20.14");
            data.add("vm.armeabi-v7a.fgl.revision: 17288c5d");
            data.add("vm.armeabi-v7a.gws.version: 3.20.14");
            data.add("vm.armeabi-v7a.gws.revision: 202111081619");

            data.add("vm.arm64-v8a.fgl.version: 3.20.14");
            data.add("vm.arm64-v8a.fgl.revision: 17288c5d");
            data.add("vm.arm64-v8a.gws.version: 3.20.14");
            data.add("vm.arm64-v8a.gws.revision: 202111081619");

            data.add("vm.x86.fgl.version: 3.20.14");
            data.add("vm.x86.fgl.revision: 17288c5d");
            data.add("vm.x86.gws.version: 3.20.14");
            data.add("vm.x86.gws.revision: 202111081619");

            data.add("vm.x86_64.fgl.version: 3.20.14");
            data.add("vm.x86_64.fgl.revision: 17288c5d");
            data.add("vm.x86_64.gws.version: 3.20.14");
            data.add("vm.x86_64.gws.revision: 202111081619");

            // Device fields come from android.os.Build; string concatenation turns a null value,
            // which getRadioVersion() can return, into the text "null".
            data.add("android.board: " + Build.BOARD);
            data.add("android.bootloader: " + Build.BOOTLOADER);
            data.add("android.brand: " + Build.BRAND);
            data.add("android.cpuAbi: " + Build.CPU_ABI);
            data.add("android.cpuAbi2: " + Build.CPU_ABI2);
            data.add("android.device: " + Build.DEVICE);
            data.add("android.display: " + Build.DISPLAY);
            data.add("android.fingerprint: " + Build.FINGERPRINT);
            data.add("android.hardware: " + Build.HARDWARE);
            data.add("android.host: " + Build.HOST);
            data.add("android.id: " + Build.ID);
            data.add("android.manufacturer: " + Build.MANUFACTURER);
            data.add("android.model: " + Build.MODEL);
            data.add("android.product: " + Build.PRODUCT);
            data.add("android.radio: " + Build.getRadioVersion());
            data.add("android.serial: " + Build.SERIAL);
            data.add("android.tags: " + Build.TAGS);
            data.add("android.time: " + Build.TIME);
            data.add("android.type: " + Build.TYPE);
            data.add("android.user: " + Build.USER);

            data.add("android.version.codename: " + Build.VERSION.CODENAME);
            data.add("android.version.incremental: " + Build.VERSION.INCREMENTAL);
            data.add("android.version.release: " + Build.VERSION.RELEASE);
            data.add("android.version.sdk_int: " + Build.VERSION.SDK_INT);

            // Metrics are those of the given context's resources, so they reflect its current
            // configuration such as orientation.
            data.add("displaymetrics.density: " + displayMetrics.density);
            data.add("displaymetrics.densityDpi: " + displayMetrics.densityDpi);
            data.add("displaymetrics.heightPixels: " + displayMetrics.heightPixels);
            data.add("displaymetrics.scaledDensity: " + displayMetrics.scaledDensity);
            data.add("displaymetrics.widthPixels: " + displayMetrics.widthPixels);
            data.add("displaymetrics.xdpi: " + displayMetrics.xdpi);
            data.add("displaymetrics.ydpi: " + displayMetrics.ydpi);
        }
        catch (final PackageManager.NameNotFoundException exception)
        {
            Log.e("[CORE] Unable to access to package info");
        }

        // Returned even after a failed lookup, so callers always receive a non-null list.
        return data;
    }
}
