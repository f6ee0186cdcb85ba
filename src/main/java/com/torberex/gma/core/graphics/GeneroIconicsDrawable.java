/*
 * Extends IconicsDrawable so that every instance starts with 2 dp of padding and a size of 24 dp
 * in pixels, and so that later size requests can never go below that 24 dp value. Each constructor
 * passes its arguments to the parent and then calls init, which computes the pixel floor and
 * applies padding and size through the overridden sizePx. A font name can be stored with a
 * character icon and read back later. The clamped pixel size is kept so that callers can read it.
 */
package com.torberex.gma.core.graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import com.torberex.gma.core.android.Log;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

public class GeneroIconicsDrawable extends IconicsDrawable {

    /** The default padding for image icons. */
    private static final int DEFAULT_PADDING_DP = 2;

    /**
     * Set only by the three-argument icon overload, so it stays null until that overload is
     * called.
     */
    private String mFontName;
    /**
     * The 24 dp floor in pixels, truncated by the int cast: density 2.0 gives 48 px and density
     * 1.33 gives 31 px.
     */
    private int mDefaultTTFSizePx;
    /**
     * Last size actually handed to the parent, after clamping.
     */
    private int mSizePx;

    public GeneroIconicsDrawable(Context context) {
        super(context);
        Log.v("public GeneroIconicsDrawable(context='", context, "')");
        init(context);
    }

    public GeneroIconicsDrawable(Context context, Character icon) {
        super(context, icon);
        Log.v("public GeneroIconicsDrawable(context='", context, "', icon='", icon, "')");
        init(context);
    }

    public GeneroIconicsDrawable(Context context, String icon) {
        super(context, icon);
        Log.v("public GeneroIconicsDrawable(context='", context, "', icon='", icon, "')");
        init(context);
    }

    public GeneroIconicsDrawable(Context context, IIcon icon) {
        super(context, icon);
        Log.v("public GeneroIconicsDrawable(context='", context, "', icon='", icon, "')");
        init(context);
    }

    protected GeneroIconicsDrawable(Context context, ITypeface typeface, IIcon icon) {
        super(context, typeface, icon);
        Log.v("protected GeneroIconicsDrawable(context='", context, "', typeface='", typeface, "', icon='", icon, "')");
        init(context);
    }

    /**
     * Sets mDefaultTTFSizePx before it calls sizePx, because sizePx clamps against that field.
     */
    private void init(Context context) {

        Log.v("private void init(context='", context, "')");

        mDefaultTTFSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24.0F, context.getResources().getDisplayMetrics());

        paddingDp(DEFAULT_PADDING_DP);
        // Passes the floor itself, so mSizePx starts equal to the 24 dp value.
        sizePx(mDefaultTTFSizePx);
    }

    /**
     * Stores the name and then defers to the parent's two-argument icon; the name is kept only
     * here and is not passed to the parent.
     */
    public IconicsDrawable icon(Character icon, @Nullable Typeface font, String fontName) {

        Log.v("public IconicsDrawable icon(icon='", icon, "', typeface='", font, "', fontName='", fontName, "')");

        mFontName = fontName;

        return icon(icon, font);
    }

    public String getFontName() {
        return mFontName;
    }

    @Override
    public IconicsDrawable sizePx(int size) {

        Log.v("public IconicsDrawable sizePx(size='", size, "')");

        // Clamps upward only. With a 48 px floor, a request of 30 or of a negative number becomes
        // 48, while a request of 96 stays 96.
        mSizePx = Math.max(mDefaultTTFSizePx, size);

        return super.sizePx(mSizePx);
    }

    public int getSizePx() {
        return mSizePx;
    }
}
