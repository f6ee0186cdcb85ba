package com.torberex.gma.core.graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.TypedValue;

import com.torberex.gma.core.android.Log;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

/**
 * A simple Drawable
 */
public class GeneroIconicsDrawable extends IconicsDrawable {
    /**
     * default padding of the icon inside the view
     */
    private static final int DEFAULT_PADDING_DP = 2;

    /**
     * The smallest size in px (24dp); the icon is never sized below it
     */
    private int mDefaultTTFSizePx;

    /**
     * The size actually applied. sizePx keeps it from going below mDefaultTTFSizePx.
     */
    private int mSizePx;

    /**
     * Set only by icon(Character, Typeface, String); it stays null until that is called.
     */
    private String mFontName;

    /**
     * Constructor used to create this drawable
     *
     * @param context
     */
    public GeneroIconicsDrawable(Context context) {
        super(context);
        Log.v("public GeneroIconicsDrawable(context='", context, "')");
        init(context);
    }

    /**
     * Constructor used to create this drawable
     *
     * @param context
     * @param icon
     */
    public GeneroIconicsDrawable(Context context, Character icon) {
        super(context, icon);
        Log.v("public GeneroIconicsDrawable(context='", context, "', icon='", icon, "')");
        init(context);
    }

    /**
     * Constructor used to create this drawable
     *
     * @param context
     * @param icon
     */
    public GeneroIconicsDrawable(Context context, String icon) {
        super(context, icon);
        Log.v("public GeneroIconicsDrawable(context='", context, "', icon='", icon, "')");
        init(context);
    }

    /**
     * Constructor used to create this drawable
     *
     * @param context
     * @param icon
     */
    public GeneroIconicsDrawable(Context context, IIcon icon) {
        super(context, icon);
        Log.v("public GeneroIconicsDrawable(context='", context, "', icon='", icon, "')");
        init(context);
    }

    /**
     * used as a base constructor for this drawble
     *
     * @param ctx
     * @param icon
     */
    protected GeneroIconicsDrawable(Context ctx, ITypeface font, IIcon icon) {
        super(ctx, font, icon);
        Log.v("protected GeneroIconicsDrawable(context='", ctx, "', typeface='", font, "', icon='", icon, "')");
        init(ctx);
    }

    /**
     * Every constructor calls this after super, so padding and the minimum size are set before the
     * drawable is used.
     */
    private void init(Context context) {
        Log.v("private void init(context='", context, "')");
        // 24dp in px, e.g. 72px at density 3.0. This must be set before sizePx below, because
        // sizePx clamps against it.
        mDefaultTTFSizePx       = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        paddingDp(DEFAULT_PADDING_DP);
        sizePx(mDefaultTTFSizePx);
    }

    /**
     * sets the icon
     * @param icon
     */
    public IconicsDrawable icon(Character icon, @Nullable Typeface typeface, String fontName) {
        Log.v("public IconicsDrawable icon(icon='", icon, "', typeface='", typeface, "', fontName='", fontName, "')");
        // Stored before delegating, so getFontName reports the font of the current glyph.
        mFontName = fontName;
        return icon(icon, typeface);
    }

    public String getFontName() { return mFontName; }

    /**
     * set the size of the icon
     *
     * @param sizePx
     */
    @Override
    public IconicsDrawable sizePx(int sizePx) {
        Log.v("public IconicsDrawable sizePx(size='", sizePx, "')");
        // Requests below the 24dp floor are raised to it, e.g. at density 2.0 a request of 30px
        // becomes 48px. Larger values pass unchanged.
        mSizePx = Math.max(mDefaultTTFSizePx, sizePx);
        return super.sizePx(mSizePx);
    }

    /**
     * @return the size in px of the drawable
     */
    public int getSizePx() { return mSizePx; }
}
