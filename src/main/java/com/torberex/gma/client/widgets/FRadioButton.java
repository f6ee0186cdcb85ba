/*
 * Radio button whose click handling goes through itself first: toggle decides whether a click may
 * change the checked state inside a RadioGroup, onClick then clears the other buttons of a
 * single-selection group, and only after that is the caller's listener run.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.torberex.gma.core.android.Log;

public class FRadioButton extends AppCompatRadioButton implements View.OnClickListener {
    /**
     * Holds the caller's listener, since the view's own listener slot is taken by this button in
     * the constructor.
     */
    private OnClickListener mOnClickListener = null;

    public FRadioButton(final Context context) {
        super(context);
        Log.v("public FRadioButton(context='", context, "')");
        super.setOnClickListener(this);
    }

    @Override
    public void toggle() {
        Log.v("public void toggle()");
        final ViewParent parent = getParent();
        if (parent instanceof RadioGroup) {
            final RadioGroup rg = (RadioGroup) parent;
            // A checked button in a single-selection group that forbids an empty selection stays
            // checked when clicked again.
            if (rg.isMultiSelectionAllowed() || rg.isNoSelectionAllowed() || !isChecked()) {
                setChecked(!isChecked());
            }
        } else {
            setChecked(!isChecked());
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        Log.v("public void setOnClickListener(listener='", listener, "')");
        mOnClickListener = listener;
    }

    @Override
    public void onClick(final View v) {
        Log.v("public void onClick(v='", v, "')");
        // Already reflects toggle, which CompoundButton runs before the click listener; it is kept
        // so that it can be restored after clearCheck.
        final boolean onClickSetValue = isChecked();

        final ViewParent parent = getParent();
        if (parent instanceof RadioGroup) {
            final RadioGroup rg = (RadioGroup) parent;
            if (!rg.isMultiSelectionAllowed()) {
                rg.clearCheck();
            }
        }

        setChecked(onClickSetValue);

        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }
    }
}
