// Stand-in for Android-Iconics (com.mikepenz:iconics-core): a drawable that paints one glyph of a font, centred and scaled to fit, at the size, padding and colour asked.
package com.mikepenz.iconics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

/**
 * The glyph is black until color() is called. sizePx() sets both the intrinsic size and the
 * bounds to a square of that side; the glyph is drawn inside the bounds less the padding. Icon keys
 * given as text are looked up in the fonts known here: the Material Design Iconic font.
 */
public class IconicsDrawable extends Drawable {

    private static final int DEFAULT_SIZE_DP = 24;
    private static final ITypeface[] FONTS = { new MaterialDesignIconic() };

    private final Context mContext;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mGlyphBounds = new Rect();
    private final Rect mInner = new Rect();
    private String mGlyph;
    private int mSizePx = -1;
    private int mPaddingPx;
    private int mColor = Color.BLACK;
    private int mAlpha = 255;

    public IconicsDrawable(Context context) {
        mContext = context;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.LEFT);
        applyColor();
    }

    /** Draws the character in the default typeface. */
    public IconicsDrawable(Context context, Character icon) {
        this(context);
        setGlyph(icon, Typeface.DEFAULT);
    }

    /** Draws the icon of the key, such as "gmi-delete" or "gmi_delete"; nothing if no font has it. */
    public IconicsDrawable(Context context, String icon) {
        this(context);
        final String key = icon.replace('-', '_');
        for (ITypeface font : FONTS) {
            if (key.startsWith(font.getMappingPrefix() + "_")) {
                final IIcon found = font.getIcon(key);
                if (found != null) {
                    icon(found);
                }
            }
        }
    }

    public IconicsDrawable(Context context, IIcon icon) {
        this(context);
        icon(icon);
    }

    protected IconicsDrawable(Context context, ITypeface typeface, IIcon icon) {
        this(context);
        setGlyph(icon.getCharacter(), typeface.getTypeface(context));
    }

    public IconicsDrawable icon(IIcon icon) {
        setGlyph(icon.getCharacter(), icon.getTypeface().getTypeface(mContext));
        return this;
    }

    /** Draws the character in the typeface, or in the default typeface when it is null. */
    public IconicsDrawable icon(Character icon, Typeface typeface) {
        setGlyph(icon, typeface != null ? typeface : Typeface.DEFAULT);
        return this;
    }

    private void setGlyph(char character, Typeface typeface) {
        mGlyph = String.valueOf(character);
        mPaint.setTypeface(typeface);
        invalidateSelf();
    }

    public IconicsDrawable color(int color) {
        mColor = color;
        applyColor();
        invalidateSelf();
        return this;
    }

    public IconicsDrawable sizePx(int size) {
        mSizePx = size;
        setBounds(0, 0, size, size);
        invalidateSelf();
        return this;
    }

    public IconicsDrawable sizeDp(int size) {
        return sizePx(dpToPx(size));
    }

    public IconicsDrawable paddingDp(int padding) {
        mPaddingPx = dpToPx(padding);
        invalidateSelf();
        return this;
    }

    /** The icon drawn on a new bitmap of its size (24dp when no size was set). */
    public Bitmap toBitmap() {
        final int size = mSizePx > 0 ? mSizePx : dpToPx(DEFAULT_SIZE_DP);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Rect bounds = copyBounds();
        setBounds(0, 0, size, size);
        draw(new Canvas(bitmap));
        setBounds(bounds);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mGlyph == null) {
            return;
        }
        mInner.set(getBounds());
        mInner.inset(mPaddingPx, mPaddingPx);
        if (mInner.width() <= 0 || mInner.height() <= 0) {
            return;
        }
        // Measured at the inner height first, then scaled so that the glyph's ink fits both ways.
        mPaint.setTextSize(mInner.height());
        mPaint.getTextBounds(mGlyph, 0, mGlyph.length(), mGlyphBounds);
        if (mGlyphBounds.isEmpty()) {
            return;
        }
        final float scale = Math.min(mInner.width() / (float) mGlyphBounds.width(),
                mInner.height() / (float) mGlyphBounds.height());
        mPaint.setTextSize(mInner.height() * scale);
        mPaint.getTextBounds(mGlyph, 0, mGlyph.length(), mGlyphBounds);
        canvas.drawText(mGlyph, mInner.exactCenterX() - mGlyphBounds.exactCenterX(),
                mInner.exactCenterY() - mGlyphBounds.exactCenterY(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        applyColor();
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSizePx;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSizePx;
    }

    /** The colour's own alpha and the drawable's alpha both apply. */
    private void applyColor() {
        mPaint.setColor(mColor);
        mPaint.setAlpha(Color.alpha(mColor) * mAlpha / 255);
    }

    private int dpToPx(int dp) {
        return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
    }
}
