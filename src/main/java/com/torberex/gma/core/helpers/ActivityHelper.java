/*
 * Static helpers for Android contexts and activities: themed resources, locale, finding drawables
 * by name, heap dumps, free storage, device identifiers, the soft keyboard, display size and
 * orientation, vibration and cache clearing. Most methods stand alone, but some chain: the
 * drawable lookup goes through getIdentifier, the two locale strings go through getLocale,
 * getDeviceId goes through getDeviceIMEI, and width and height go through getDisplayMetrics. The
 * only shared state is the text size cached by getDefaultTextSize.
 */
package com.torberex.gma.core.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityHelper {

    /**
     * Prefix that getDrawableItentifier tries when the plain name does not resolve.
     */
    private static final String DRAWABLE_ICON_PREFIX = "gma_ic_";

    /**
     * Resolves the attributes against the context's current theme; the caller owns the returned
     * TypedArray and must recycle it.
     */
    public static TypedArray getAttribute(Context context, int... attrs) {
        return context.obtainStyledAttributes(attrs);
    }

    /**
     * Same as getAttribute, but values are taken from the given style resource before the theme.
     */
    public static TypedArray getStyleAttributes(Context context, int style, int... attrs) {
        return context.obtainStyledAttributes(style, attrs);
    }

    public static Drawable getDrawable(Context context, int id) {
        // Passing the theme lets theme attribute references inside the drawable resolve.
        return ResourcesCompat.getDrawable(context.getResources(), id, context.getTheme());
    }

    public static void setBackground(View view, Drawable background) {

        Log.v("public void setBackground(view='", view, "', background='", background, "')");

        view.setBackground(background);
    }

    public static int getColor(Context context, int colorId) {
        // From API 23 the theme-aware overload is used; older releases only have the form without
        // a theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(colorId, context.getTheme()) : context.getResources().getColor(colorId);
    }

    /**
     * Returns the current locale.
     * @param context The current context.
     * @return The locale.
     */
    public static Locale getLocale(Context context) {
        // From API 24 the configuration holds a locale list, and entry 0 is the primary locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Get locale language.
     *
     * @return locale language, "unknown" otherwise
     */
    public static String getLocaleLanguage(Context context) {

        Locale locale = getLocale(context);
        return locale == null ? "unknown" : locale.getLanguage();
    }

    /**
     * Get locale with language and country.
     *
     * @return locale with language and country, "unknown" otherwise.
     */
    public static String getLocaleWithCountry(Context context) {

        Locale locale = getLocale(context);
        return locale == null ? "unknown" : locale.toString();
    }


    public static int getIdentifier(Context context, String resourceName, String resourceClass) {
        int rc = context.getResources().getIdentifier(resourceName, resourceClass, context.getPackageName());
        // Resources.getIdentifier returns 0 when nothing matches, and Math.max also turns any
        // negative value into 0, so 0 is the only "not found" result.
        return Math.max(rc, 0);
    }

    /**
     * Tries four names in order and stops at the first match. For "Save" the order is "Save",
     * "save", "gma_ic_Save", "gma_ic_save". Lowercasing uses Locale.US so the result does not
     * depend on the device language.
     */
    public static int getDrawableItentifier(Context context, String resourceName) {
        int id = getIdentifier(context, resourceName, "drawable");

        // if not found try to find it with lower case
        if (id == 0) { // not found
            id = getIdentifier(context, resourceName.toLowerCase(Locale.US), "drawable");
        }

        // if not found try to find it with predefined prefix
        if (id == 0) {
            id = getIdentifier(context, DRAWABLE_ICON_PREFIX + resourceName, "drawable");
        }

        // if not found try to find it with predefined prefix and lower case
        if (id == 0) {
            id = getIdentifier(context, DRAWABLE_ICON_PREFIX + resourceName.toLowerCase(Locale.US), "drawable");
        }

        // 0 when none of the four names exists.
        return id;
    }

    /**
     * Dump java heap.
     */
    public static String dumpHprofData(Context context) {

        Log.v("public String dumpHprofData(context='", context, "')");

        // Names carry the time to the second, so two dumps started within the same second get the
        // same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        String filename = "gma-dump-id-" + timeStamp+".hprof";

        File file = new File(Path.getPrivateRootDumpsPath(context), filename);
        try {
            Debug.dumpHprofData(file.getAbsolutePath());
        }
        catch(IOException e) {
            Log.e("[CORE] Unable to create the dump file:", e);
        }
        // The path is returned even when the dump failed, so the return value alone doesn't show
        // whether the file exists.
        return file.getAbsolutePath();
    }

    public static long getDeviceInternalFreeMemory(Context context) {

        StatFs stat = new StatFs(Path.getPrivateAppsPath(context));

        // Measures the filesystem that holds the app's private apps path, not the whole device.
        return getDeviceFreeMemoryFromStatFsL18(stat);
    }

    private static long getDeviceFreeMemoryFromStatFsL18(StatFs stat) {

        final long blockSize = stat.getBlockSizeLong();
        // Free bytes are available blocks times block size: 1000 blocks of 4096 bytes give
        // 4,096,000. The long getters keep large volumes from overflowing int.
        return stat.getAvailableBlocksLong() * blockSize;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceIMEI(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when the telephony service is missing or it reports no device id.
        if(tm !=null && tm.getDeviceId() !=null) {
            return tm.getDeviceId();
        }
        return null;
    }

    /**
     * Get the UCC Id.
     *
     * @return the ucc id or null if the value is not available.
     */
    @SuppressLint({ "MissingPermission", "HardwareIds" })
    public static String getDeviceUCCID(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Same null rule as getDeviceIMEI, applied to the SIM serial number.
        if (tm != null && tm.getSimSerialNumber() != null) {
            return tm.getSimSerialNumber();
        }
        return null;
    }

    /**
     * Retrieve the IMEI or the Android ID in case of tablet.
     *
     * @param context
     *            the current {@link Context}.
     * @return the device IMEI, or the Android ID if the IMEI is not available (for example on tablet), or null if the IMEI and the Android ID are not available.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String imei = getDeviceIMEI(context);
        if(imei != null){
            return imei;
        }
        // Reached only when no IMEI is available; can still be null if the setting is absent.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void hideSoftKeyboard(Activity activity) {

        Log.v("public void hideSoftKeyboard(activity='", activity, "')");

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View currentFocus = activity.getCurrentFocus();
            // The window token comes from the focused view, so nothing is hidden when no view has
            // focus.
            if (currentFocus != null) {
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Process-wide cache where -1 means "not computed". The theme of the first caller decides the
     * value for all later callers. If the lookup itself yields -1, the lookup runs again on every
     * call.
     */
    private static int DEFAULT_TEXT_SIZE = -1;

    /**
     * Get the text size of a normal activity.
     *
     * @param context
     *            the current context.
     * @return The text size in px.
     */
    public static int getDefaultTextSize(Context context) {
        if (DEFAULT_TEXT_SIZE == -1) {
            final TypedValue value = new TypedValue();
            // Resolves the theme's textAppearance to a style resource id in value.data, and that
            // style is then read for textSize.
            context.getTheme().resolveAttribute(android.R.attr.textAppearance, value, true);
            int[] textSizeAttr = new int[] { android.R.attr.textSize };
            TypedArray a = context.obtainStyledAttributes(value.data, textSizeAttr);
            // Converts the dimension to whole pixels, or gives -1 when the style has no textSize.
            DEFAULT_TEXT_SIZE = a.getDimensionPixelSize(0, -1);
            a.recycle();
        }
        return DEFAULT_TEXT_SIZE;
    }

    /**
     * Get the action bar of an {@link AbstractNode}.
     *
     * @param node
     *            The {@link AbstractNode}.
     * @return The action bar.
     */
    public static ActionBar getSupportActionBar(AbstractNode node) {
        return node.getApplication().getActivity().getSupportActionBar();
    }

    public static boolean hasClass(String className) {

        try {
            // The one-argument forName also initializes the class, so static initializers run.
            // Only ClassNotFoundException is mapped to false; errors still propagate.
            Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    public static void grantUriPermissionOnIntent(Context context, Intent intent, Uri uri) {

        Log.v("public void grantUriPermissionOnIntent(context='", context, "', intent='", intent, "', uri='", uri, "')");

        // Grants access to every package with a default activity for the intent, so whichever
        // handler runs can use the uri.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for(ResolveInfo resolveInfo : resolveInfos) {

            final String packageName = resolveInfo.activityInfo.packageName;

            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static boolean isNaturalOrientationLandscape(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = context.getResources().getConfiguration();

        if (windowManager != null) {

            int rotation = windowManager.getDefaultDisplay().getRotation();

            // The natural orientation is landscape when the device reports landscape at rotation 0
            // or 180, or portrait at rotation 90 or 270. A tablet at ROTATION_0 in landscape gives
            // true. A phone turned to ROTATION_90 showing landscape gives false.
            return (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT));
        }

        // Without a window manager the device is assumed to be portrait-natural.
        return false;

    }

    public static DisplayMetrics getDisplayMetrics(Context context) {

        DisplayMetrics displayMetrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics;
        }

        // null tells getDeviceWidth and getDeviceHeight to return -1.
        return null;
    }

    public static int getDeviceWidth(Context context) {

        DisplayMetrics displayMetrics = getDisplayMetrics(context);

        // -1 means the metrics were unavailable.
        return displayMetrics != null ? displayMetrics.widthPixels : -1;
    }

    public static int getDeviceHeight(Context context) {

        DisplayMetrics displayMetrics = getDisplayMetrics(context);

        return displayMetrics != null ? displayMetrics.heightPixels : -1;
    }

    @SuppressLint("MissingPermission")
    public static void vibrate(Context context, int durationMs) {

        Log.v("public void vibrate(context='", context, "', durationMs='", durationMs, "')");

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The duration is passed through unchanged, in milliseconds.
        if(v != null && v.hasVibrator())
            v.vibrate(durationMs);
        else
            Log.e("[CORE] No vibrator service available");

    }

    public static void clearCache(Context context) {

        Log.v("public void clearCache(context='", context, "')");

        final File cacheDir = context.getCacheDir();

        if(cacheDir != null) {

            // The folders are recreated and the toast is shown only when FileHelper.delete reports
            // success; a failed delete produces no message.
            if (FileHelper.delete(cacheDir)) {
                //File cache deleted successfully
                Path.createStaticCacheFolders(context);
                Boast.showText(context, R.string.cache_cleared, Toast.LENGTH_SHORT);
            }
        }
    }
}
