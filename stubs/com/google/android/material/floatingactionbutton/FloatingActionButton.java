// Stand-in for Material Components (com.google.android.material:material): a round, raised button in the theme's accent colour that shows an icon at its centre.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;

/**
 * The button is 56dp across at least, with the icon 16dp in from its edge. show() and hide() make
 * it visible or gone at once, without the library's scale animation.
 */
public class FloatingActionButton extends ImageButton {

    private static final int SIZE_DP = 56;
    private static final int ICON_INSET_DP = 16;
    private static final int ELEVATION_DP = 6;

    private final GradientDrawable mShape = new GradientDrawable();

    public FloatingActionButton(Context context) {
        super(context);
        final float density = getResources().getDisplayMetrics().density;
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
        mShape.setShape(GradientDrawable.OVAL);
        mShape.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
        setBackground(mShape);
        setScaleType(ScaleType.CENTER_INSIDE);
        final int inset = Math.round(ICON_INSET_DP * density);
        setPadding(inset, inset, inset, inset);
        setMinimumWidth(Math.round(SIZE_DP * density));
        setMinimumHeight(Math.round(SIZE_DP * density));
        setElevation(ELEVATION_DP * density);
    }

    /** The colour that spreads over the button when it is pressed. */
    public void setRippleColor(int color) {
        setBackground(new RippleDrawable(ColorStateList.valueOf(color), mShape, null));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
