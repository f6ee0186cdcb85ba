/*
 * A LinearLayout that keeps the long-click listener it is given, so callers can read it back with
 * getOnLongClickListener.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.torberex.gma.core.android.Log;

public class TableLineLinearLayout extends LinearLayout {

	private OnLongClickListener mOnLongClickListener;

	public TableLineLinearLayout(Context context) {
		super(context);
		Log.v("public TableLineLinearLayout(context='", context, "')");
	}

	public TableLineLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("public TableLineLinearLayout(context='", context,
				"', attrs='", attrs, "')");
	}

	public TableLineLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Log.v("public TableLineLinearLayout(context='", context,
				"', attrs='", attrs, "', defStyleAttr='", defStyleAttr, "')");
	}

	public TableLineLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		Log.v("public TableLineLinearLayout(context='", context,
				"', attrs='", attrs, "', defStyleAttr='", defStyleAttr,
				"', defStyleRes='", defStyleRes, "')");

	}

	@Override
	public void setOnLongClickListener(@Nullable OnLongClickListener l) {
		Log.v("public void setOnLongClickListener(onLongClickListener='", l,
				"')");
		// Stored before being passed on, so the getter returns the same listener the view uses,
		// including null after it is cleared.
		mOnLongClickListener = l;
		super.setOnLongClickListener(l);
	}

	/**
	 * Returns null until a listener is set through this class.
	 */
	public OnLongClickListener getOnLongClickListener() {
		return mOnLongClickListener;
	}
}
