// Stand-in for Material Components (com.google.android.material:material): a short message shown in a bar at the bottom of the screen for a while.
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.R;

/**
 * The bar is a FrameLayout on a dark rounded background holding the text view
 * R.id.snackbar_text. show() adds it at the bottom of the screen's content frame (the first
 * FrameLayout up from the given view whose id is android.R.id.content, else the topmost
 * FrameLayout on the way) and removes it once its duration is over; dismiss() removes it at once.
 */
public class Snackbar {

    public static final int LENGTH_SHORT = -1;

    /** The library's own lengths: LENGTH_SHORT, 0 for its long length, -2 to stay until dismissed. */
    private static final int LENGTH_LONG_VALUE = 0;
    private static final int LENGTH_INDEFINITE_VALUE = -2;
    /** How long the bar shows: as long as a short and a long Toast. */
    private static final long SHOWN_SHORT_MS = 2000;
    private static final long SHOWN_LONG_MS = 3500;

    private final ViewGroup mParent;
    private final FrameLayout mView;
    private final TextView mTextView;
    private final int mDuration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mShow = new Runnable() {
        @Override
        public void run() {
            if (mView.getParent() == null) {
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                final int margin = dp(8);
                params.setMargins(margin, margin, margin, margin);
                mParent.addView(mView, params);
            }
            mHandler.removeCallbacks(mDismiss);
            final long durationMs = durationMs();
            if (durationMs > 0) {
                mHandler.postDelayed(mDismiss, durationMs);
            }
        }
    };
    private final Runnable mDismiss = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mShow);
            final ViewParent parent = mView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mView);
            }
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;

        final GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF323232);
        background.setCornerRadius(dp(4));

        mView = new FrameLayout(parent.getContext());
        mView.setBackground(background);
        mView.setElevation(dp(6));

        mTextView = new TextView(parent.getContext());
        mTextView.setId(R.id.snackbar_text);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setMaxLines(2);
        mTextView.setPadding(dp(16), dp(14), dp(16), dp(14));
        mTextView.setText(text);
        mView.addView(mTextView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        final ViewGroup parent = findParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No FrameLayout found at or above the given view to show the Snackbar in.");
        }
        return new Snackbar(parent, text, duration);
    }

    private static ViewGroup findParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            final ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    public View getView() {
        return mView;
    }

    public Snackbar setText(CharSequence text) {
        mTextView.setText(text);
        return this;
    }

    /** Shows the bar, on the main thread, and starts its duration again if it is showing. */
    public void show() {
        runOnMainThread(mShow);
    }

    public void dismiss() {
        runOnMainThread(mDismiss);
    }

    private long durationMs() {
        switch (mDuration) {
            case LENGTH_SHORT:
                return SHOWN_SHORT_MS;
            case LENGTH_LONG_VALUE:
                return SHOWN_LONG_MS;
            case LENGTH_INDEFINITE_VALUE:
                return 0;
            default:
                return mDuration;
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private int dp(int value) {
        return Math.round(value * mParent.getResources().getDisplayMetrics().density);
    }
}
