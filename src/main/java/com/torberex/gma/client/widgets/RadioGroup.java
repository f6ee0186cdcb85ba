/*
 * Row or column of FRadioButton children with group-wide operations: clearing every check,
 * enabling or disabling all children, and collecting the checked buttons. The multi-selection and
 * no-selection flags are only stored and returned here; nothing in this class enforces them.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.torberex.gma.core.android.Log;

import java.util.ArrayList;

public class RadioGroup extends LinearLayout
{

  /**
   * Defaults are single selection, with an empty selection permitted.
   */
  private boolean mAllowMultiSelection = false;
  private boolean mAllowNoSelection    = true;

  public RadioGroup(Context context)
  {
    super(context);
    Log.v("public RadioGroup(context='", context, "')");
  }

  public RadioGroup(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    Log.v("public RadioGroup(context='", context, "', attrs='", attrs, "')");
  }

  public RadioGroup(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    Log.v("public RadioGroup(context='", context, "', attrs='", attrs, "', defStyle='", defStyle, "')");
  }

  public RadioGroup(Context context, int orientation)
  {
    super(context);
    Log.v("public RadioGroup(context='", context, "', orientation='", orientation, "')");

    // The other constructors keep LinearLayout's default orientation or take it from the XML
    // attributes.
    setOrientation(orientation);
  }

  public void setMultiSelectionAllowed(boolean allow)
  {
    Log.v("public void setMultiSelectionAllowed(allow='", allow, "')");
    mAllowMultiSelection = allow;
  }

  public boolean isMultiSelectionAllowed()
  {
    return mAllowMultiSelection;
  }

  public void setNoSelectionAllowed(boolean allow)
  {
    Log.v("public void setNoSelectionAllowed(allow='", allow, "')");
    mAllowNoSelection = allow;
  }

  public boolean isNoSelectionAllowed()
  {
    return mAllowNoSelection;
  }

  public void clearCheck()
  {
    Log.v("public void clearCheck()");
    // Children of other types are skipped, so other views can sit in the group.
    for (int i = 0; i < getChildCount(); i++)
    {
      View child = getChildAt(i);
      if (child instanceof FRadioButton)
      {
        ((FRadioButton) child).setChecked(false);
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    Log.v("public void setEnabled(enabled='", enabled, "')");
    super.setEnabled(enabled);
    // Unlike clearCheck, this reaches every child, not only FRadioButton ones.
    for (int i = 0; i < getChildCount(); i++)
    {
      getChildAt(i).setEnabled(enabled);
    }
  }

  public ArrayList<FRadioButton> getCheckedButtons()
  {
    // Returns a new list in child order, which is empty when nothing is checked.
    ArrayList<FRadioButton> checkedButtons = new ArrayList<FRadioButton>();
    for (int i = 0; i < getChildCount(); i++)
    {
      View child = getChildAt(i);
      if (child instanceof FRadioButton && ((FRadioButton) child).isChecked())
      {
        checkedButtons.add((FRadioButton) child);
      }
    }

    return checkedButtons;
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams()
  {
    Log.v("protected generateDefaultLayoutParams()");

    // Used for children added without LayoutParams: they wrap their content and are centered
    // vertically.
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_VERTICAL;

    return lp;
  }

}
