package com.torberex.gma.client.widgets.loadingindicator;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.widget.RelativeLayout;

import com.torberex.gma.core.android.Log;

/**
 * Spinning busy indicator: BAR_COUNT bars set in a circle around the centre, each fainter than the
 * one before it, turned one bar further every step. The view is a square of side 2 * radius; it
 * shows while animating and is transparent otherwise.
 */
public class LoadingIndicatorView extends RelativeLayout {

    private static final int BAR_COUNT = 12;
    private static final long TURN_DURATION_MS = 1000;
    private static final long FADE_DURATION_MS = 200;

    /**
     * Half the side of the view, in pixels.
     */
    public final float radius;

    private final ObjectAnimator mRotation;

    public LoadingIndicatorView(final Context context, final float radius) {
        super(context);
        Log.v("public LoadingIndicatorView(context='", context, "', radius='", radius, "')");
        this.radius = radius;
        setAlpha(0f);

        // Each bar runs from a tenth of the radius inside the edge to just past the middle of the
        // radius, so the centre stays empty.
        final float barWidth = radius / 6f;
        final float barLength = radius / 2f;
        final float barTop = radius / 10f;

        for (int i = 0; i < BAR_COUNT; i++) {
            final LoadingIndicatorBarView bar = new LoadingIndicatorBarView(context, barWidth / 2f);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(barWidth), Math.round(barLength));
            params.leftMargin = Math.round(radius - barWidth / 2f);
            params.topMargin = Math.round(barTop);
            bar.setLayoutParams(params);

            // Turn each bar around the centre of the indicator.
            bar.setPivotX(barWidth / 2f);
            bar.setPivotY(radius - barTop);
            bar.setRotation(-i * 360f / BAR_COUNT);

            // The bar at 12 o'clock is the brightest; going anticlockwise they fade out, so the
            // brightest one leads when the whole view turns clockwise. The bar keeps its own
            // half transparency as the upper limit.
            bar.setAlpha(bar.getAlpha() * (BAR_COUNT - i) / BAR_COUNT);
            addView(bar);
        }

        // The view turns by one bar at a time, so the bars seem to light up in turn.
        mRotation = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        mRotation.setDuration(TURN_DURATION_MS);
        mRotation.setRepeatCount(ValueAnimator.INFINITE);
        mRotation.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(final float input) {
                return (float) Math.floor(input * BAR_COUNT) / BAR_COUNT;
            }
        });
    }

    /**
     * Fades the indicator in and starts turning it.
     */
    public void startAnimating() {
        Log.v("public void startAnimating()");
        animate().alpha(1f).setDuration(FADE_DURATION_MS);
        if (!mRotation.isStarted()) {
            mRotation.start();
        }
    }

    /**
     * Stops turning and hides the indicator at once.
     */
    public void stopAnimating() {
        Log.v("public void stopAnimating()");
        mRotation.cancel();
        animate().cancel();
        setRotation(0f);
        setAlpha(0f);
    }
}
