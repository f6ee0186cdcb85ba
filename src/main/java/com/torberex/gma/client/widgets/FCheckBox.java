package com.torberex.gma.client.widgets;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torberex.gma.core.android.Log;

/**
 * Check box that keeps its change listener so a value from the program can be shown without the
 * listener taking it for a user click.
 */
public class FCheckBox extends CheckBox {

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    public FCheckBox(final Context context) {
        super(context);
        Log.v("public FCheckBox(context='", context, "')");
    }

    @Override
    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        Log.v("public void setOnCheckedChangeListener(listener='", listener, "')");
        mOnCheckedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Sets the state with the listener detached, then attaches it again.
     */
    public void setCheckedWithoutListener(final boolean checked) {
        Log.v("public void setCheckedWithoutListener(checked='", checked, "')");
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }
}
