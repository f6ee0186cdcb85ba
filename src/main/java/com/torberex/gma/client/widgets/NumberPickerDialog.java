/*
 * Dialog that lets the user pick an integer between a minimum and a maximum in fixed steps, and
 * reports it to an OnNumberSetListener when OK is pressed. The picker works on step indices rather
 * than values. valueToIndex and indexToValue translate between the two around a starting index
 * chosen in the constructor, and a formatter shows each index as its value. Cancel has no
 * listener, so only OK reaches the notification path in onClick. Saved state holds the picker
 * index, which means something only with the same bounds and step.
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

import com.torberex.gma.client.model.SpinEditNode;
import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.android.Log;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener
{

  public interface OnNumberSetListener
  {
    void onNumberSet(NumberPicker numberPicker, int value);
  }

  private static final String INDEX = "INDEX";
  private final NumberPicker  mNumberPicker;
  private final OnNumberSetListener    mCallback;
  /**
   * Chooses which value index 0 stands for: zero, the maximum or the minimum. It is fixed in the
   * constructor and used by both mapping methods.
   */
  private StartingIndex       mStartingIndex;
  private int                 mValueMin;
  private int                 mValueMax;
  private int                 mStep;

  private enum StartingIndex
  {
    ZERO, MIN, MAX;
  }

  public NumberPickerDialog(Context context, OnNumberSetListener callBack, int valueMin, int valueMax, int step)
  {
    this(context, 0, callBack, valueMin, valueMax, step);
    Log.v("public NumberPickerDialog(context='", context, "', callBack='", callBack, "', valueMin='", valueMin, "', valueMax='", valueMax, "', step='", step, "')");
  }

  public NumberPickerDialog(Context context, int theme, OnNumberSetListener callBack, int valueMin, int valueMax, int step)
  {
    super(context, theme);
    Log.v("public NumberPickerDialog(context='", context, "', theme='", theme, "', callBack='", callBack, "', valueMin='", valueMin, "', valueMax='", valueMax, "', step='", step, "')");

    mCallback = callBack;

    // Don't display dialog icon
    setIcon(0);
    setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
    setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), (DialogInterface.OnClickListener)null);

    // Bounds, step and mStartingIndex must all be set before valueToIndex first sets the picker's
    // range below, and before the formatter runs.
    mValueMax = valueMax;
    mValueMin = valueMin;
    mStep = step;

    // Zero is the origin only when it lies strictly inside the range. Otherwise the maximum is the
    // origin, unless it equals SpinEditNode.DEFAULT_VALUE, in which case the minimum is.
    if (0 > mValueMin && 0 < mValueMax)
    {
      mStartingIndex = StartingIndex.ZERO;
    }
    else if( mValueMax != SpinEditNode.DEFAULT_VALUE)
    {
      mStartingIndex = StartingIndex.MAX;
    }
    else
    {
      mStartingIndex = StartingIndex.MIN;
    }

    LinearLayout linearLayout = new LinearLayout(context);
    View firstSpacer = new View(context);
    View secondSpacer = new View(context);
    int viewSpacerDiff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
    LinearLayout.LayoutParams layoutParamsSpacer = new LinearLayout.LayoutParams(viewSpacerDiff, 0);
    layoutParamsSpacer.weight = 1;
    firstSpacer.setLayoutParams(layoutParamsSpacer);
    secondSpacer.setLayoutParams(layoutParamsSpacer);

    mNumberPicker = new NumberPicker(context);
    mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    mNumberPicker.setWrapSelectorWheel(false);
    mNumberPicker.setFormatter(new NumberPicker.Formatter()
    {
      @Override
      public String format(int index)
      {
        Log.v("public String format(index='", index, "')");
        // The text shown is the mapped value, so index 3 with origin MIN, minimum 10 and step 5
        // shows 25.
        return Integer.toString(NumberPickerDialog.this.indexToValue(index));
      }
    });

    // The picker's range is the index span of the bounds; for min -10, max 25, step 5 and origin
    // ZERO it is -2 to 5.
    mNumberPicker.setMaxValue(valueToIndex(valueMax));
    mNumberPicker.setMinValue(valueToIndex(valueMin));

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.weight = 1;
    mNumberPicker.setLayoutParams(layoutParams);

    linearLayout.addView(firstSpacer);
    linearLayout.addView(mNumberPicker);
    linearLayout.addView(secondSpacer);

    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
    linearLayout.setHorizontalGravity(Gravity.CENTER);
    linearLayout.setVerticalGravity(Gravity.CENTER);
    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    setView(linearLayout);
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

    switch (which)
    {
      case BUTTON_POSITIVE:
        tryNotifyNumberSet();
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

    Bundle state = super.onSaveInstanceState();
    // The index is saved, not the value, so restoring relies on the same bounds, step and origin.
    state.putInt(INDEX, mNumberPicker.getValue());
    return state;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");

    mNumberPicker.setValue(savedInstanceState.getInt(INDEX));
  }

  // //////////////////////////////////////////////////////////////////////////
  // Public methods
  public void updateNumber(int value)
  {
    Log.v("public void updateNumber(value='", value, "')");
    // Out-of-range values are clamped by valueToIndex, and values between steps round away from
    // the origin. For example, 7 with origin ZERO and step 5 becomes index 2, which shows as 10.
    mNumberPicker.setValue(valueToIndex(value));
  }

  // //////////////////////////////////////////////////////////////////////////
  // Private methods
  private void tryNotifyNumberSet()
  {
    Log.v("private void tryNotifyNumberSet()");

    if (mCallback != null)
    {
      mNumberPicker.clearFocus();
      // The reported value comes from the index. It is therefore either a bound, or the origin
      // plus a whole number of steps, inside [min, max].
      mCallback.onNumberSet(mNumberPicker, indexToValue(mNumberPicker.getValue()));
    }
  }

  @Override
  protected ViewGroup getViewGroup()
  {
    return mNumberPicker;
  }

  // Maps a value to a picker index, stepping from the starting index, so that
  // large bounds don't have to be stored in the picker itself.
  private int valueToIndex(int value)
  {
    Log.v("private int valueToIndex(value='", value, "')");

    // Clamps by recursion: an out-of-range value is replaced by the bound it passed, which then
    // passes both checks.
    if (value > mValueMax)
    {
      return valueToIndex(mValueMax);
    }

    if (value < mValueMin)
    {
      return valueToIndex(mValueMin);
    }

    switch (mStartingIndex)
    {
      case ZERO:
      {
        // Negative values round down and positive ones round up, both away from zero. With step 5,
        // -7 gives index -2 and 7 gives index 2.
        if (value == 0)
        {
          return 0;
        }
        else if (value < 0)
        {
          return (int) Math.floor((double) value / mStep);
        }
        else
        {
          return (int) Math.ceil((double) value / mStep);
        }
      }
      case MAX:
      {
        if (value == mValueMax)
        {
          return 0;
        }
        else
        {
          // With the maximum as origin, every in-range value gives index 0 or below. For max 20,
          // min 3 and step 5, value 3 gives floor(-3.4) = -4.
          return (int) Math.floor((double) (value - mValueMax) / mStep);
        }
      }
      default:
      {
        if (value == mValueMin)
        {
          return 0;
        }
        else
        {
          // With the minimum as origin, indices are 0 or above and round up. For min 0, max 12 and
          // step 5, value 12 gives ceil(2.4) = 3.
          return (int) Math.ceil((double) (value - mValueMin) / mStep);
        }
      }
    }
  }

  private int indexToValue(int index)
  {
    Log.v("private int indexToValue(index='", index, "')");

    int value;
    // The inverse mapping: origin plus index times step.
    switch (mStartingIndex)
    {
      case ZERO:
      {
        value = index * mStep;
        break;
      }
      case MAX:
      {
        value = mValueMax + index * mStep;
        break;
      }

      default:
      {
        value = mValueMin + index * mStep;
        break;
      }
    }

    // These checks catch end indices that overshoot a bound. Index 3 in the MIN example above
    // gives 15, shown as 12. Index -4 with origin MAX gives 0, raised to the minimum 3.
    if (value > mValueMax)
    {
      return mValueMax;
    }

    if (value < mValueMin)
    {
      return mValueMin;
    }

    return value;
  }
}
