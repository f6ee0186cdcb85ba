package com.torberex.gma.core.helpers;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar utilities.
 */
public class SnackbarHelper {

    /**
     * Shows a message in a snackbar at the bottom of the view's window.
     *
     * @param duration        a Snackbar duration (LENGTH_SHORT, LENGTH_LONG, LENGTH_INDEFINITE)
     * @param backgroundColor the color of the snackbar's background
     */
    public static void showSnackbar(View view, String message, int duration, int backgroundColor) {
        final Snackbar snackbar = Snackbar.make(view, message, duration);
        snackbar.getView().setBackgroundColor(backgroundColor);
        snackbar.show();
    }
}
