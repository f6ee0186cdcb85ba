// Stand-in for AndroidX SwipeRefreshLayout (androidx.swiperefreshlayout:swiperefreshlayout): a layout around a content view that shows a spinning progress circle at its top while refreshing.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The circle is a framework indeterminate ProgressBar on a white disc, raised above the content.
 * It spins in the first colour of the colour scheme. Refreshes start only from the app's code
 * (setRefreshing): pulling the content down starts none.
 */
public class SwipeRefreshLayout extends FrameLayout {

    private static final int CIRCLE_DIAMETER_DP = 40;
    private static final int CIRCLE_TOP_DP = 16;
    private static final int CIRCLE_ELEVATION_DP = 4;

    private final ProgressBar mProgress;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        final GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(Color.WHITE);

        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setBackground(disc);
        final int padding = Math.round(8 * density);
        mProgress.setPadding(padding, padding, padding, padding);
        mProgress.setElevation(CIRCLE_ELEVATION_DP * density);
        mProgress.setVisibility(GONE);

        final int diameter = Math.round(CIRCLE_DIAMETER_DP * density);
        final LayoutParams params = new LayoutParams(diameter, diameter, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = Math.round(CIRCLE_TOP_DP * density);
        addView(mProgress, params);
    }

    public void setRefreshing(boolean refreshing) {
        mProgress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            mProgress.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
        }
    }
}
