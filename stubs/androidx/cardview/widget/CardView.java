// Stand-in for AndroidX CardView (androidx.cardview:cardview): a FrameLayout on a rounded, raised background of the card's colour.
package androidx.cardview.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The card is white under a light theme and dark grey under a dark one (told by the theme's
 * android:colorBackground), with 2dp corners and 2dp elevation.
 */
public class CardView extends FrameLayout {
    private final GradientDrawable mBackground = new GradientDrawable();
    private ColorStateList mCardBackgroundColor;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        final int themeBackground = a.getColor(0, Color.WHITE);
        a.recycle();
        final float lightness = (0.299f * Color.red(themeBackground) + 0.587f * Color.green(themeBackground)
                + 0.114f * Color.blue(themeBackground)) / 255f;
        mBackground.setCornerRadius(2 * density);
        setBackground(mBackground);
        setElevation(2 * density);
        setCardBackgroundColor(lightness > 0.5f ? Color.WHITE : 0xFF424242);
    }

    public ColorStateList getCardBackgroundColor() {
        return mCardBackgroundColor;
    }

    public void setCardBackgroundColor(int color) {
        setCardBackgroundColor(ColorStateList.valueOf(color));
    }

    public void setCardBackgroundColor(ColorStateList color) {
        mCardBackgroundColor = color == null ? ColorStateList.valueOf(Color.TRANSPARENT) : color;
        mBackground.setColor(mCardBackgroundColor);
    }
}
