// Stand-in for Material Components (com.google.android.material:material): an app bar area that shows a large title at its bottom start over its other children.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The title stays in its expanded place and size: the area does not collapse into a toolbar as
 * the content scrolls.
 */
public class CollapsingToolbarLayout extends FrameLayout {

    private static final int TITLE_MARGIN_DP = 16;
    private static final int TITLE_TEXT_SIZE_SP = 28;

    private final TextView mTitle;

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        mTitle.setMaxLines(2);
        // Above the children that the layout file adds after it.
        mTitle.setTranslationZ(density);
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        final int margin = Math.round(TITLE_MARGIN_DP * density);
        params.setMargins(margin, margin, margin, margin);
        addView(mTitle, params);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }
}
