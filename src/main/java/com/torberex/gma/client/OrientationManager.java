package com.torberex.gma.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class that manages the orientation change for the Activity in which it is created.
 * It supports features specific to GMA
 */
public class OrientationManager
{
    private final Activity                  mActivity;
    private final OrientationEventListener  mOrientationListener;
    /**
     * The last value passed to setRequestedOrientation() by changeScreenOrientation(). The sensor
     * listener acts only while it is SENSOR_LANDSCAPE or SENSOR_PORTRAIT.
     */
    private int                             mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /** Constructor */
    public OrientationManager(Activity activity) {

        Log.v("public OrientationManager(activity='", activity, "')");

        mActivity = activity;

        // Get the natural orientation to test if the rotation of 180 degrees should be made by using ..._ORIENTATION_LANDSCAPE or ..._ORIENTATION_PORTRAIT.
        final boolean isNaturalOrientationLandscape = ActivityHelper.isNaturalOrientationLandscape(mActivity);

        // Instanciation of the Listener for the requested Orientation change
        mOrientationListener = new OrientationEventListener(mActivity,SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(final int rotation) {

                Log.v("public void onOrientationChanged(orientation='", rotation, "')");

                // Only LANDSCAPE_ALL and PORTRAIT_ALL lead here. The sensor reading is then turned
                // into a fixed orientation, while mRequestedOrientation keeps its SENSOR_* value
                // so later readings are still handled. Only exact readings of 0 and 180 degrees
                // act; every other value, including ORIENTATION_UNKNOWN, is ignored.
                if ( (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) || (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) ) {
                    // To react to the rotation of 180 degrees >> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE and ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    switch (rotation) {
                        case 0:
                            // Readings are relative to the natural orientation, so 0 and 180 are
                            // landscape positions on a naturally landscape device and portrait ones
                            // otherwise: SENSOR_LANDSCAPE reacts only on the first, SENSOR_PORTRAIT
                            // only on the second. Elsewhere, readings of 0 and 180 change nothing.
                            if(isNaturalOrientationLandscape && (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else if (!isNaturalOrientationLandscape && (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) ) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            break;
                        case 180:
                            if (isNaturalOrientationLandscape && (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            } else if (!isNaturalOrientationLandscape && (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) ) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            }
                            break;
                    }
                }
            }
        };
        // Without an orientation sensor the listener stays disabled, and SENSOR_* requests are
        // left to the system.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }


    /** Set the new orientation and call the onOrientationChangedListener
     *
     * @param userWantedOrientation as String from WindowAttributes
     * @param onOrientationChangedListener Callback to be called when the orientation has changed
     */
    public void changeScreenOrientation(final String userWantedOrientation, final OnOrientationChangedListener onOrientationChangedListener) {

        Log.v("public void changeScreenOrientation(userWantedOrientation='", userWantedOrientation, "', onOrientationChangedListener='", onOrientationChangedListener, "')");

        // A null or empty value leaves the orientation as it is. The listener gets UNSPECIFIED
        // straight away.
        if (userWantedOrientation == null || userWantedOrientation.isEmpty()) {
            if (onOrientationChangedListener != null) {
                onOrientationChangedListener.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            final int currentOrientation = getScreenOrientation();
            // An unrecognised value keeps this default, so the screen is locked to its current
            // orientation.
            int requestedOrientation = currentOrientation;

            // List of the orientations that could be applied in order to manage the valid orientation of the user in a single test
            final ArrayList<Integer> validOrientations = new ArrayList<Integer>();

            // Check if "ALL" is requested to enable the 4 possible orientations.
            if (userWantedOrientation.toUpperCase(Locale.US).equals("ALL")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }

            // Check if "LANDSCAPE" is requested to set the screen in landscape mode.
            if (userWantedOrientation.toUpperCase(Locale.US).equals("LANDSCAPE")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }

            // Check if "LANDSCAPE_ALL" is requested (the possible orientations in landscape : landscape + reverse landscape)
            if (userWantedOrientation.toUpperCase(Locale.US).equals("LANDSCAPE_ALL")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }

            // Check if "LANDSCAPE_REVERSE" is requested to set the screen in landscape reverse mode (rotated of 180 degrees).
            if (userWantedOrientation.toUpperCase(Locale.US).equals("LANDSCAPE_REVERSE")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }

            // Check if "PORTRAIT" is requested to set the screen in portrait mode.
            if (userWantedOrientation.toUpperCase(Locale.US).equals("PORTRAIT")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }

            // Check if "PORTRAIT_ALL" is requested (the possible orientations in portrait : portrait + reverse portrait)
            if (userWantedOrientation.toUpperCase(Locale.US).equals("PORTRAIT_ALL")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }

            // Check if "PORTRAIT_REVERSE" is requested to set the screen in portrait reverse mode (rotated of 180 degrees).
            if (userWantedOrientation.toUpperCase(Locale.US).equals("PORTRAIT_REVERSE")) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }

            validOrientations.add(requestedOrientation);
            mRequestedOrientation = requestedOrientation;
            mActivity.setRequestedOrientation(requestedOrientation);
            // For ALL the request is UNSPECIFIED, which never equals a computed current
            // orientation, so this branch is always taken. It ends on the first check because all
            // four orientations are valid.
            if (currentOrientation != requestedOrientation) {
                // As the Orientation is not instantaneous, it is necessary to use a handler,
                // in order to ensure that the onOrientationChangedListener.onOrientationChanged() method is called only when the orientation has changed.
                if (onOrientationChangedListener != null) {
                    // The Handler binds to the calling thread's Looper, so this must run on a
                    // thread that has one.
                    final Handler handler = new Handler();
                    // Single-element arrays let the Runnable update them. There is one immediate
                    // check, then up to 10 more at 500 ms intervals; the tenth re-check, at about
                    // 5 s, gives up.
                    final int[] count = {0};
                    final int[] checkCurrentOrientation = {getScreenOrientation()};
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            checkCurrentOrientation[0] = getScreenOrientation();

                            boolean orientationHasChanged = validOrientations.contains(checkCurrentOrientation[0]);
                            boolean countDownIsOver = (count[0] == 10);
                            if (!orientationHasChanged && !countDownIsOver) {
                                // wait 0.5 seconds to re-check the orientation
                                handler.postDelayed(this, 500);
                                count[0]++;
                            } else {
                                // check if count has finished and the screen doesn't have the right orientation
                                if (countDownIsOver) {
                                    Log.e("[CLIENT] Couldn't change orientation");
                                }
                                // The listener always gets the orientation actually observed,
                                // which after a timeout may differ from the one requested.
                                onOrientationChangedListener.onOrientationChanged(checkCurrentOrientation[0]);
                            }
                        }
                    });
                }
            } else {
                // The orientation wasn't changed, so call the handler right now
                if (onOrientationChangedListener != null) {
                    // The screen is already in the requested orientation, so the listener is
                    // called synchronously.
                    onOrientationChangedListener.onOrientationChanged(requestedOrientation);
                }
            }
        }
    }

    /**
     * getDefaultDisplay() and getMetrics() are deprecated APIs.
     */
    @SuppressWarnings("deprecation")
    public int getScreenOrientation() {

        // Get the current rotation of the display
        WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE); // Activity.WindowManager
        // The result is derived from the rotation plus whether width < height. Rotations 0 and 90
        // give the plain orientation, 180 and 270 give the reverse, except for portrait on a
        // naturally landscape device, shown at 270 and reversed at 90. For example, 1080x1920 at
        // ROTATION_0 gives PORTRAIT, 1920x1080 at ROTATION_270 gives REVERSE_LANDSCAPE, and on a
        // landscape tablet 1200x1920 at ROTATION_270 gives PORTRAIT. Any other rotation value
        // returns the activity's requested orientation.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int orientation = mActivity.getRequestedOrientation();

        DisplayMetrics deviceDisplayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(deviceDisplayMetrics);

        int screenWidth = deviceDisplayMetrics.widthPixels;
        int screenHeight = deviceDisplayMetrics.heightPixels;
        // if width < height then the screen is in portrait
        boolean naturallyPortrait = ((screenWidth < screenHeight));
        // A naturally landscape device shows portrait at 270 degrees, so 90 and 270 swap there
        if (naturallyPortrait && ActivityHelper.isNaturalOrientationLandscape(mActivity)) {
            rotation = (rotation == Surface.ROTATION_90) ? Surface.ROTATION_270 : (rotation == Surface.ROTATION_270) ? Surface.ROTATION_90 : rotation;
        }

        //Return correct orientation
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                orientation = naturallyPortrait ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                orientation = naturallyPortrait ?
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }
        return orientation;
    }

    public void cleanup() {
        Log.v("public void cleanup()");
        // The sensor listener keeps receiving updates until this runs.
        mOrientationListener.disable();
    }

    public interface OnOrientationChangedListener
    {
    	/**
    	 * orientation is an ActivityInfo.SCREEN_ORIENTATION_* value.
    	 */
    	public void onOrientationChanged(int orientation);
    }
}
