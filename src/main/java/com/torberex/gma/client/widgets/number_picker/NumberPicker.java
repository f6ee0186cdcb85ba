package com.torberex.gma.client.widgets.number_picker;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberex.gma.core.android.Log;

/**
 * Number picker that, unlike android.widget.NumberPicker, accepts negative bounds and lets callers
 * step it by one. It shows three rows: the previous value, the current value and the next value.
 * Tapping the previous row steps down and tapping the next row steps up. With wrapping on, stepping
 * past either end continues from the other end; with it off, the value stops at the bound.
 */
public class NumberPicker extends LinearLayout {

    /**
     * Turns a value into the text shown for it.
     */
    public interface Formatter {
        String format(int value);
    }

    /**
     * Called when a step changes the value; setValue does not call it.
     */
    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final TextView mPreviousText;
    private final TextView mCurrentText;
    private final TextView mNextText;

    private int mMinValue = 0;
    private int mMaxValue = 0;
    private int mValue = 0;
    private boolean mWrapSelectorWheel = true;
    private Formatter mFormatter;
    private OnValueChangeListener mOnValueChangeListener;

    public NumberPicker(final Context context) {
        super(context);
        Log.v("public NumberPicker(context='", context, "')");

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // 48dp rows keep each step an easy touch target.
        final int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        final int rowPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());

        mPreviousText = createRow(context, rowHeight, rowPadding, android.R.attr.textAppearanceMedium);
        mCurrentText = createRow(context, rowHeight, rowPadding, android.R.attr.textAppearanceLarge);
        mNextText = createRow(context, rowHeight, rowPadding, android.R.attr.textAppearanceMedium);

        // The neighbours are dimmed so the current value stands out.
        mPreviousText.setAlpha(0.5f);
        mNextText.setAlpha(0.5f);

        mPreviousText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");
                changeValueByOne(false);
            }
        });
        mNextText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");
                changeValueByOne(true);
            }
        });

        addView(mPreviousText);
        addView(mCurrentText);
        addView(mNextText);

        updateRows();
    }

    private TextView createRow(final Context context, final int rowHeight, final int rowPadding, final int textAppearance) {
        final TextView textView = new TextView(context);
        final TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(textAppearance, typedValue, true)) {
            textView.setTextAppearance(typedValue.resourceId);
        }
        textView.setGravity(Gravity.CENTER);
        textView.setMinHeight(rowHeight);
        textView.setPadding(rowPadding, 0, rowPadding, 0);
        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    public void setFormatter(final Formatter formatter) {
        Log.v("public void setFormatter(formatter='", formatter, "')");
        mFormatter = formatter;
        updateRows();
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        Log.v("public void setOnValueChangedListener(listener='", listener, "')");
        mOnValueChangeListener = listener;
    }

    /**
     * A minimum above the current value raises the value to it; a maximum below the minimum is
     * raised too.
     */
    public void setMinValue(final int minValue) {
        Log.v("public void setMinValue(minValue='", minValue, "')");
        mMinValue = minValue;
        if (mMaxValue < mMinValue) {
            mMaxValue = mMinValue;
        }
        if (mValue < mMinValue) {
            mValue = mMinValue;
        }
        updateRows();
    }

    /**
     * A maximum below the current value lowers the value to it; a minimum above the maximum is
     * lowered too.
     */
    public void setMaxValue(final int maxValue) {
        Log.v("public void setMaxValue(maxValue='", maxValue, "')");
        mMaxValue = maxValue;
        if (mMinValue > mMaxValue) {
            mMinValue = mMaxValue;
        }
        if (mValue > mMaxValue) {
            mValue = mMaxValue;
        }
        updateRows();
    }

    public int getMinValue() {
        return mMinValue;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Values outside the range are wrapped into it when wrapping is on, and clamped otherwise. The
     * change listener is not called.
     */
    public void setValue(final int value) {
        Log.v("public void setValue(value='", value, "')");
        setValueInternal(value, false);
    }

    public void setWrapSelectorWheel(final boolean wrapSelectorWheel) {
        Log.v("public void setWrapSelectorWheel(wrapSelectorWheel='", wrapSelectorWheel, "')");
        mWrapSelectorWheel = wrapSelectorWheel;
        updateRows();
    }

    /**
     * Steps the value up (increment true) or down by one and tells the change listener. At a bound
     * without wrapping nothing changes and nothing is told.
     */
    public void changeValueByOne(final boolean increment) {
        Log.v("public void changeValueByOne(increment='", increment, "')");
        setValueInternal(increment ? mValue + 1 : mValue - 1, true);
    }

    private void setValueInternal(final int value, final boolean notifyChange) {
        final int newValue;
        if (mWrapSelectorWheel) {
            newValue = wrap(value);
        } else {
            newValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        }

        final int oldValue = mValue;
        if (oldValue == newValue) {
            return;
        }
        mValue = newValue;
        updateRows();

        if (notifyChange && mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(this, oldValue, newValue);
        }
    }

    /**
     * For a range of 0 to 59, 60 gives 0 and -1 gives 59.
     */
    private int wrap(final int value) {
        final long size = (long) mMaxValue - mMinValue + 1;
        long offset = ((long) value - mMinValue) % size;
        if (offset < 0) {
            offset += size;
        }
        return (int) (mMinValue + offset);
    }

    private String formatValue(final int value) {
        return mFormatter != null ? mFormatter.format(value) : Integer.toString(value);
    }

    /**
     * A neighbour row past a bound without wrapping is left blank and cannot be tapped.
     */
    private void updateRows() {
        mCurrentText.setText(formatValue(mValue));

        final boolean hasPrevious = mWrapSelectorWheel ? mMaxValue > mMinValue : mValue > mMinValue;
        mPreviousText.setText(hasPrevious ? formatValue(mWrapSelectorWheel ? wrap(mValue - 1) : mValue - 1) : "");
        mPreviousText.setEnabled(hasPrevious);

        final boolean hasNext = mWrapSelectorWheel ? mMaxValue > mMinValue : mValue < mMaxValue;
        mNextText.setText(hasNext ? formatValue(mWrapSelectorWheel ? wrap(mValue + 1) : mValue + 1) : "");
        mNextText.setEnabled(hasNext);
    }
}
