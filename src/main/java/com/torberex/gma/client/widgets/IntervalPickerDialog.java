/*
 * Shows an interval as hour, minute and second number pickers in a dialog with OK, Clear and
 * Cancel buttons, and reports the chosen action to an OnIntervalSetListener. The constructor
 * builds a centered horizontal row of spacers, pickers and ":" separators. It passes this dialog
 * as the listener of all three buttons, so onClick routes each press to one notify method. Each
 * picker gets a change listener that carries a minute or second wrap-around into the next larger
 * unit. initFormats hides the second picker for hour-to-minute intervals, and the picker values
 * are saved and restored under three bundle keys.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class IntervalPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
	/**
	 * Bundle keys for the three picker values, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String HOUR = "HOUR";
	private static final String MINUTE = "MINUTE";
	private static final String SECOND = "SECOND";

	private final NumberPicker mHourPicker;
	private final NumberPicker mMinutePicker;
	private final NumberPicker mSecondPicker;
	/**
	 * May be null; each notify method then does nothing.
	 */
	private final OnIntervalSetListener mCallback;
	private final LinearLayout mLinearLayout;
	private final TextView mSecondSeparator;

	/**
	 * Set only by initFormats: true after an INTERVAL HOUR-to-MINUTE type, false after
	 * HOUR-to-SECOND; any other type leaves it as it was.
	 */
	private boolean mIsHourToMinute;

	/**
	 * Gets one call for each OK, Clear or Cancel press, as long as a listener was given.
	 */
	public interface OnIntervalSetListener {
		/**
		 * @param hourPicker
		 *            The hour picker.
		 * @param minutePicker
		 *            The minute picker.
		 * @param secondPicker
		 *            The second picker.
		 * @param hour
		 *            The hour.
		 * @param minute
		 *            The minute.
		 * @param second
		 *            The second.
		 */
		void onIntervalSet(NumberPicker hourPicker, NumberPicker minutePicker, NumberPicker secondPicker,
				int hour, int minute, int second);

		void onIntervalCleared();

		void onIntervalCanceled();
	}

	public IntervalPickerDialog(Context context, OnIntervalSetListener callBack) {
		this(context, 0, callBack);
		Log.v("public IntervalPickerDialog(context='", context,
				"', callBack='", callBack, "')");
	}

	public IntervalPickerDialog(Context context, int theme,
			OnIntervalSetListener callBack) {
		super(context, theme);
		Log.v("public IntervalPickerDialog(context='", context, "', theme='",
				theme, "', callBack='", callBack, "')");
		mLinearLayout = new LinearLayout(context);
		mCallback = callBack;
		mIsHourToMinute = false;

		setIcon(0);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok),
				this);
		setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
				this);

		TextView firstSeparator = new TextView(context);
		mSecondSeparator = new TextView(context);

		View firstSpacer = new View(context);
		View secondSpacer = new View(context);
		// Spacers are 2dp wide and 0 high but weighted 1 like the pickers, so spare width is split
		// between both spacers and the three pickers, which keeps the row centered.
		int minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
		LinearLayout.LayoutParams layoutParamsSpacer = new LinearLayout.LayoutParams(minWidth, 0);
		layoutParamsSpacer.weight = 1;
		firstSpacer.setLayoutParams(layoutParamsSpacer);
		secondSpacer.setLayoutParams(layoutParamsSpacer);
		
		firstSeparator.setText(":");
		mSecondSeparator.setText(":");

		// Hour allows negative intervals down to -99 and does not wrap, so it stops at -99 and 99
		// instead of jumping between them; minute and second wrap between 59 and 0.
		mHourPicker = initNumberPicker(context, -99, 99);
		mHourPicker.setWrapSelectorWheel(false);
		mMinutePicker = initNumberPicker(context, 0, 59);
		mSecondPicker = initNumberPicker(context, 0, 59);
		minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, context.getResources().getDisplayMetrics());
		// One params object with weight 1 is shared by all three pickers, so each picker gets an
		// equal share of the spare width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		mHourPicker.setLayoutParams(layoutParams);
		mMinutePicker.setLayoutParams(layoutParams);
		mSecondPicker.setLayoutParams(layoutParams);
		// The order of adding sets the on-screen order: spacer, hour, ":", minute, ":", second,
		// spacer; initFormats hides the second ":" and the second picker as a pair.
		mLinearLayout.addView(firstSpacer);
		mLinearLayout.addView(mHourPicker);
		mLinearLayout.addView(firstSeparator);
		mLinearLayout.addView(mMinutePicker);
		mLinearLayout.addView(mSecondSeparator);
		mLinearLayout.addView(mSecondPicker);
		mLinearLayout.addView(secondSpacer);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setHorizontalGravity(Gravity.CENTER);
		mLinearLayout.setVerticalGravity(Gravity.CENTER);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setView(mLinearLayout);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		Log.v("public void onClick(dialog='", dialog, "', which='", which,
				"')");
		// Any button id other than these three is ignored.
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
			this.tryNotifyCleared();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			this.tryNotifyCancel();
			break;
		case DialogInterface.BUTTON_POSITIVE:
			this.tryNotifyIntervalSet();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("protected void onStop()");
	}

	@Override
	public Bundle onSaveInstanceState() {
		Log.v("public Bundle onSaveInstanceState()");
		// The picker values are added to the base dialog's own bundle, so its saved state is kept
		// alongside them.
		Bundle state = super.onSaveInstanceState();
		state.putInt(HOUR, mHourPicker.getValue());
		state.putInt(MINUTE, mMinutePicker.getValue());
		state.putInt(SECOND, mSecondPicker.getValue());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v("public void onRestoreInstanceState(savedInstanceState='",
				savedInstanceState, "')");
		// Bundle.getInt gives 0 for a missing key, so a bundle saved without these keys resets all
		// pickers to 0.
		mHourPicker.setValue(savedInstanceState.getInt(HOUR));
		mMinutePicker.setValue(savedInstanceState.getInt(MINUTE));
		mSecondPicker.setValue(savedInstanceState.getInt(SECOND));
	}

	private void tryNotifyIntervalSet() {
		Log.v("private void tryNotifyIntervalSet()");
		if (mCallback != null) {
			// Focus is cleared on all pickers before their values are read and passed on.
			mHourPicker.clearFocus();
			mMinutePicker.clearFocus();
			mSecondPicker.clearFocus();
			// Passes the three pickers as well as their current values; the second value is passed
			// even when the second picker is hidden.
			mCallback.onIntervalSet(mHourPicker, mMinutePicker, mSecondPicker,
					mHourPicker.getValue(), mMinutePicker.getValue(), mSecondPicker.getValue());
		}
	}

	private void clearFocus() {
		Log.v("private void clearFocus()");
		mHourPicker.clearFocus();
		mMinutePicker.clearFocus();
		mSecondPicker.clearFocus();
	}

	private void tryNotifyCleared() {
		Log.v("private void tryNotifyCleared()");
		if (mCallback != null) {
			clearFocus();
			mCallback.onIntervalCleared();
		}
	}

	private void tryNotifyCancel() {
		Log.v("private void tryNotifyCanceled()");
		if (mCallback != null) {
			clearFocus();
			mCallback.onIntervalCanceled();
		}
	}

	public void initFormats(Application application, AbstractNode.VariableType varType) {
		Log.v("public void initFormats(application='", application,
				"', varType='", varType, "')");
		// Both branches need an INTERVAL type starting at HOUR; any other combination changes
		// neither the visibility nor mIsHourToMinute.
		if (varType.getVarType().equals(AbstractNode.VarType.INTERVAL)
				&& varType.getQual1().equals(AbstractNode.PrecisionType.HOUR)
				&& varType.getQual2().equals(AbstractNode.PrecisionType.MINUTE)) {
			mSecondPicker.setVisibility(View.GONE);
			mSecondSeparator.setVisibility(View.GONE);
			mIsHourToMinute = true;
		} else if (varType.getVarType().equals(AbstractNode.VarType.INTERVAL)
				&& varType.getQual1().equals(AbstractNode.PrecisionType.HOUR)
				&& varType.getQual2().equals(AbstractNode.PrecisionType.SECOND)) {
			mSecondPicker.setVisibility(View.VISIBLE);
			mSecondSeparator.setVisibility(View.VISIBLE);
			mIsHourToMinute = false;
		}
	}

	public void updateTime(int hour, int minute, int second) {
		Log.v("public void updateTime(hour='", hour, "', minute='", minute,
				"', second='", second, "')");
		// Sets all three pickers, including the second picker while it is hidden.
		mHourPicker.setValue(hour);
		mMinutePicker.setValue(minute);
		mSecondPicker.setValue(second);
	}

	public boolean isHourToMinute() {
		return mIsHourToMinute;
	}

	private NumberPicker initNumberPicker(Context context, int valueMin,
			int valueMax) {
		Log.v("private NumberPicker initNumberPicker(context='", context,
				"', valueMin='", valueMin, "', valueMax='", valueMax, "')");
		final NumberPicker numberPicker = new NumberPicker(context);
		// Blocking descendant focus keeps the picker's child views from taking focus.
		numberPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.setMaxValue(valueMax);
		numberPicker.setMinValue(valueMin);
		numberPicker.setWrapSelectorWheel(true);
		// Each picker starts at 0, which lies inside every range used here.
		numberPicker.setValue(0);
		numberPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker,
							int oldVal, int newVal) {

						// carry a wrap-around over to the next larger unit
						NumberPicker pickerToChange = null;
						// Only minute and second carry; the hour picker has no larger unit, so a
						// change to it finds no target.
						if (picker == mMinutePicker) {
							pickerToChange = mHourPicker;
						} else if (picker == mSecondPicker) {
							pickerToChange = mMinutePicker;
						}

						if (pickerToChange != null) {
							// numberPicker is the picker this listener was built for, the same one
							// passed in as picker. Example: seconds rolling from 59 to 0 raise the
							// minute by one, and 0 to 59 lowers it by one; a minute roll from 59
							// to 0 raises the hour. Other steps, such as 58 to 59, carry nothing.
							if (oldVal == numberPicker.getMaxValue()
									&& newVal == numberPicker.getMinValue()) {
								pickerToChange.changeValueByOne(true);
							} else if (oldVal == numberPicker.getMinValue()
									&& newVal == numberPicker.getMaxValue()) {
								pickerToChange.changeValueByOne(false);
							}
						}
					}
				});
		return numberPicker;
	}

	@Override
	protected ViewGroup getViewGroup() {		
		// Returns the row holding the pickers and separators built in the constructor.
		return mLinearLayout;
	}
}
