/*
 * Shows a dialog where a signed duration is chosen as hours, minutes and optionally seconds, and
 * reports the choice to an OnIntervalSetListener. The constructor builds one horizontal row of
 * spacer, hour picker, separator, minute picker, separator, second picker and spacer. It also
 * wires OK, Clear and Cancel to onClick, which calls one listener method for each button. Minute
 * and second pickers wrap, and their change listener carries a wrap into the picker on their left,
 * so minutes going from 59 to 0 raise the hour by one. initFormats picks the hour-to-minute or
 * hour-to-second layout, and until it is called the seconds column stays visible. Picker values
 * survive recreation through the saved-state bundle.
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

public class IntervalPickerDialog extends AlertDialog implements DialogInterface.OnClickListener
{
  /**
   * Bundle keys under which the three picker values are saved and restored.
   */
  private static final String HOUR   = "HOUR";
  private static final String MINUTE = "MINUTE";
  private static final String SECOND = "SECOND";

  /**
   * onClick maps OK, Clear and Cancel to these three methods. onIntervalSet receives both the
   * pickers and their current values, including the seconds value even when the second picker is
   * hidden.
   */
  public interface OnIntervalSetListener
  {
    void onIntervalSet(NumberPicker numberPickerHour, NumberPicker numberPickerMinute, NumberPicker numberPickerSecond, int hour, int minute, int second);

    void onIntervalCleared();

    void onIntervalCanceled();
  }

  private final NumberPicker      mHourPicker;
  private final NumberPicker      mMinutePicker;
  private final NumberPicker      mSecondPicker;
  private final TextView          mSecondSeparator;
  private final LinearLayout      mLinearLayout;
  private final OnIntervalSetListener mCallback;
  /**
   * Set by initFormats: true once an HOUR to MINUTE interval has hidden the second picker, and
   * false for HOUR to SECOND and from construction.
   */
  private boolean                 mIsHourToMinute;

  public IntervalPickerDialog(Context context, OnIntervalSetListener callBack)
  {
    this(context, 0, callBack);
    Log.v("public IntervalPickerDialog(context='", context, "', callBack='", callBack, "')");
  }

  public IntervalPickerDialog(Context context, int theme, OnIntervalSetListener callBack)
  {
    super(context, theme);
    Log.v("public IntervalPickerDialog(context='", context, "', theme='", theme, "', callBack='", callBack, "')");

    mLinearLayout = new LinearLayout(context);

    mCallback = callBack;
    mIsHourToMinute = false;

    // Don't display dialog icon
    setIcon(0);
    // All three buttons go to this dialog's onClick, which tells them apart by the which code.
    setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
    setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
    setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), this);

    //Create two textViews to display the separator
    TextView firstSeparator = new TextView(context);
    // Only the second separator is kept as a field, because initFormats hides it together with the
    // second picker.
    mSecondSeparator = new TextView(context);
    //Create two blank views to pad the view contents
    View firstSpacer = new View(context);
    View secondSpacer = new View(context);
    // Spacers are 2 dp wide with zero height and weight 1, so with the weighted pickers they share
    // any spare width and keep the row centered. Both spacers share one LayoutParams instance.
    int viewSpacerDiff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
    LinearLayout.LayoutParams layoutParamsSpacer = new LinearLayout.LayoutParams(viewSpacerDiff, 0);
    layoutParamsSpacer.weight = 1;
    firstSpacer.setLayoutParams(layoutParamsSpacer);
    secondSpacer.setLayoutParams(layoutParamsSpacer);

    firstSeparator.setText(":");
    mSecondSeparator.setText(":");

    // Hours allow negative intervals from -99 to 99 and, unlike the initNumberPicker default, do
    // not wrap. Minutes and seconds span 0 to 59 and keep wrapping, which the carry logic in
    // initNumberPicker relies on.
    mHourPicker = initNumberPicker(context, -99, 99);
    mHourPicker.setWrapSelectorWheel(false);
    mMinutePicker = initNumberPicker(context, 0, 59);
    mSecondPicker = initNumberPicker(context, 0, 59);

    int pickerSpacerDiff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, context.getResources().getDisplayMetrics());

    // One weighted WRAP_CONTENT params object is shared by the three pickers, so each gets an
    // equal share of the spare width.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.weight = 1;
    mHourPicker.setLayoutParams(layoutParams);
    mMinutePicker.setLayoutParams(layoutParams);
    mSecondPicker.setLayoutParams(layoutParams);

    //Add the views to the dialog in the order in which we want the dialog to appear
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
    mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    setView(mLinearLayout);
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

    // Codes other than the three buttons set in the constructor are ignored.
    switch (which)
    {
      case BUTTON_POSITIVE:
        tryNotifyIntervalSet();
        break;
      case BUTTON_NEGATIVE:
        tryNotifyCancel();
        break;
      case BUTTON_NEUTRAL:
        tryNotifyCleared();
        break;
      default:
        break;
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    Log.v("protected void onStop()");
  }

  @Override
  public Bundle onSaveInstanceState()
  {
    Log.v("public Bundle onSaveInstanceState()");

    // Values are stored as they are: the hour may be negative, and seconds are saved even when
    // hidden.
    Bundle state = super.onSaveInstanceState();
    state.putInt(HOUR, mHourPicker.getValue());
    state.putInt(MINUTE, mMinutePicker.getValue());
    state.putInt(SECOND, mSecondPicker.getValue());
    return state;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");

    // Bundle.getInt yields 0 for a missing key, so a bundle without these entries resets all three
    // pickers to zero.
    mHourPicker.setValue(savedInstanceState.getInt(HOUR));
    mMinutePicker.setValue(savedInstanceState.getInt(MINUTE));
    mSecondPicker.setValue(savedInstanceState.getInt(SECOND));
  }

  private void tryNotifyIntervalSet()
  {
    Log.v("private void tryNotifyIntervalSet()");

    if (mCallback != null)
    {
      mHourPicker.clearFocus();
      mMinutePicker.clearFocus();
      mSecondPicker.clearFocus();
      // Values are read after focus is cleared. Seconds are passed even in hour-to-minute mode,
      // and callers can check isHourToMinute to ignore them.
      mCallback.onIntervalSet(mHourPicker, mMinutePicker, mSecondPicker, mHourPicker.getValue(), mMinutePicker.getValue(), mSecondPicker.getValue());
    }
  }

  private void clearFocus()
  {
    Log.v("private void clearFocus()");

    mHourPicker.clearFocus();
    mMinutePicker.clearFocus();
    mSecondPicker.clearFocus();
  }
  
  private void tryNotifyCleared()
  {
    Log.v("private void tryNotifyCleared()");

    if (mCallback != null)
    {
      clearFocus();
      mCallback.onIntervalCleared();
    }
  }

  private void tryNotifyCancel()
  {
    Log.v("private void tryNotifyCanceled()");

    if (mCallback != null)
    {
      clearFocus();
      mCallback.onIntervalCanceled();
    }
  }

  public void initFormats(Application application, AbstractNode.VariableType varType)
  {
    Log.v("public void initFormats(application='", application, "', varType='", varType, "')");

    // Only INTERVAL types qualified HOUR to MINUTE or HOUR to SECOND are accepted. The first hides
    // the seconds column and the second shows it again, so calling this twice with different types
    // switches the layout.
    if(varType.getVarType().equals(AbstractNode.VarType.INTERVAL) && varType.getQual1().equals(AbstractNode.PrecisionType.HOUR) && varType.getQual2().equals(AbstractNode.PrecisionType.MINUTE))
    {
      mSecondPicker.setVisibility(View.GONE);
      mSecondSeparator.setVisibility(View.GONE);
      mIsHourToMinute = true;
    }
    else if(varType.getVarType().equals(AbstractNode.VarType.INTERVAL) && varType.getQual1().equals(AbstractNode.PrecisionType.HOUR) && varType.getQual2().equals(AbstractNode.PrecisionType.SECOND))
    {
      mSecondPicker.setVisibility(View.VISIBLE);
      mSecondSeparator.setVisibility(View.VISIBLE);
      mIsHourToMinute = false;
    }
    else
    {
      // Any other type leaves the pickers and mIsHourToMinute as they were and is reported to the
      // application with the type's name.
      application.throwUnsupportedOperationException("TIMEEDIT varType: " + varType.getDvmName());
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Public methods
  public void updateTime(int hour, int minute, int second)
  {
    Log.v("public void updateTime(hour='", hour, "', minute='", minute, "', second='", second, "')");
    mHourPicker.setValue(hour);
    mMinutePicker.setValue(minute);
    mSecondPicker.setValue(second);
  }

  public boolean isHourToMinute()
  {
    return mIsHourToMinute;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Private methods
  private NumberPicker initNumberPicker(Context context, int valueMin, int valueMax)
  {
    Log.v("private NumberPicker initNumberPicker(context='", context, "', valueMin='", valueMin, "', valueMax='", valueMax, "')");

    NumberPicker numberPicker = new NumberPicker(context);
    numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    numberPicker.setMaxValue(valueMax);
    numberPicker.setMinValue(valueMin);
    numberPicker.setWrapSelectorWheel(true);
    // Every picker starts at 0 with wrapping on; the hour picker turns wrapping off after this
    // method returns.
    numberPicker.setValue(0);
    // Every picker gets the same listener logic, but it acts only for the minute and second
    // pickers. The hour picker has no picker to its left and fails both identity checks.
    numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
    {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal)
      {
        NumberPicker pickerToChange = null;

        if (picker == mMinutePicker)
        {
          pickerToChange = mHourPicker;// Minutes -> Hours
        }
        else if (picker == mSecondPicker)
        {
          pickerToChange = mMinutePicker;// Seconds -> Minutes
        }

        if (pickerToChange != null)
        {
          // numberPicker is the picker this listener belongs to, so its bounds are the ones that
          // matter. A wrap is recognised only as a single jump between the bounds. Seconds going
          // from 59 to 0 raise the minute by one, and going from 0 to 59 lower it. Any other
          // change, such as 58 to 59, carries nothing.
          if (oldVal == numberPicker.getMaxValue() && newVal == numberPicker.getMinValue())
          {
            pickerToChange.changeValueByOne(true); // Increase the preceding Number picker
          }
          else if (oldVal == numberPicker.getMinValue() && newVal == numberPicker.getMaxValue())
          {
            pickerToChange.changeValueByOne(false); // Decrease the preceding Number picker
          }
        }
      }
    });

    return numberPicker;
  }

  @Override
  protected ViewGroup getViewGroup()
  {
    return mLinearLayout;
  }
}
