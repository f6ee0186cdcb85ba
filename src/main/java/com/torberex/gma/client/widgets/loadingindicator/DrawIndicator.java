package com.torberex.gma.client.widgets.loadingindicator;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.torberex.gma.core.android.Log;

/**
 * Drawables for the loading indicator.
 */
public final class DrawIndicator {

    private DrawIndicator() {
    }

    /**
     * A rectangle filled with color whose corners are rounded by cornerRadius pixels; it takes the
     * size of the view it backs.
     */
    public static Drawable roundedCornerRectWithColor(final int color, final float cornerRadius) {
        Log.v("public static Drawable roundedCornerRectWithColor(color='", color, "', cornerRadius='", cornerRadius, "')");
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
