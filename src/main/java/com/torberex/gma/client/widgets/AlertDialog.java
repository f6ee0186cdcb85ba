/*
 * Provides a non-cancelable alert dialog whose buttons and picker wheels can be driven by string
 * commands. Subclasses supply their picker view through getViewGroup. The two interactWithWheel
 * overloads locate a NumberPicker or TimePicker in that view and step it by one: by scrolling an
 * Android NumberPicker, by calling the custom picker's own step method, or by setting TimePicker
 * fields with wrap-around. getButton maps command names to the dialog's standard buttons.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;

public class AlertDialog extends androidx.appcompat.app.AlertDialog {

    private final Context mContext;

    /**
     * Direction command names; WHEEL_DOWN is compared with equals, so any other action string
     * counts as up.
     */
    protected final static String WHEEL_UP = "WHEELUP";
    protected final static String WHEEL_DOWN = "WHEELDOWN";

    /**
     * Wheel type names for date pickers, matched in getDateNumberPicker.
     */
    protected final static String DAY = "DAY";
    protected final static String MONTH = "MONTH";
    protected final static String YEAR= "YEAR";

    /**
     * Wheel type names for TimePicker fields, matched in changePickerValue.
     */
    protected final static String HOUR = "HOUR";
    protected final static String MIN = "MIN";

    /**
     * Command names that getButton maps to the dialog's button slots.
     */
    protected static final String NEUTRAL = "BUTTON-NEUTRAL";
    protected static final String POSITIVE = "BUTTON-POSITIVE";
    protected static final String NEGATIVE = "BUTTON-NEGATIVE";

    /**
     * The scroll distance in scaled pixels that changeValueByOne uses for one step.
     */
    private static final int MIN_SCROLL_AMOUNT = 60;

    public AlertDialog(Context context) {
        this(context, null, null, R.style.GeneroMobile_DialogTheme_Alert);
        Log.v("public AlertDialog(context='", context, "')");
    }

    @SuppressWarnings("unused")
    public AlertDialog(Context context, int theme) {
        this(context, null, null, R.style.GeneroMobile_DialogTheme_Alert);
        Log.v("public @SuppressWarnings(theme='", theme, "')");
    }

    public AlertDialog(Context context, String title, String message) {
        this(context, title, message, R.style.GeneroMobile_DialogTheme_Alert);
        Log.v("public AlertDialog(context='", context, "', title='", title, "', message='", message, "')");
    }

    public AlertDialog(Context context, int titleId, int messageId) {
        this(context, context.getResources().getString(titleId), context.getResources().getString(messageId), R.style.GeneroMobile_DialogTheme_Alert);
        Log.v("public AlertDialog(context='", context, "', titleId='", titleId, "', messageId='", messageId, "')");
    }

    /**
     * Every other constructor delegates here. The dialog cannot be dismissed by a back press or an
     * outside touch, so it closes only through its buttons or code.
     */
    public AlertDialog(Context context, final String title, final String message, int theme) {
            super(context, theme);
        Log.v("public AlertDialog(context='", context, "', title='", title, "', message='", message, "', theme='", theme, "')");
            mContext = context;
            setTitle(title);
            setMessage(message);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            setIcon(R.drawable.gma_ic_null);
    }

    public void setPositiveButton(int resourceId, final DialogInterface.OnClickListener positiveClickListener) {
        Log.v("public void setPositiveButton(resourceId='", resourceId, "', positiveClickListener='", positiveClickListener, "')");
        // The label is resolved from a string resource through the context stored at construction.
        this.setButton(BUTTON_POSITIVE, mContext.getResources().getString(resourceId), positiveClickListener);
    }

    public void setNeutralButton(int resourceId, final DialogInterface.OnClickListener neutralClickListener) {
        Log.v("public void setNeutralButton(resourceId='", resourceId, "', neutralClickListener='", neutralClickListener, "')");
        this.setButton(BUTTON_NEUTRAL, mContext.getResources().getString(resourceId), neutralClickListener);
    }

    public void setNegativeButton(int resourceId, final DialogInterface.OnClickListener negativeClickListener) {
        Log.v("public void setNegativeButton(resourceId='", resourceId, "', negativeClickListener='", negativeClickListener, "')");
        this.setButton(BUTTON_NEGATIVE, mContext.getResources().getString(resourceId), negativeClickListener);
    }

    // Overridden by picker dialogs to return their picker view
    @SuppressWarnings({"WeakerAccess, EmptyMethod"})
    protected ViewGroup getViewGroup() { return null; }

    /**
     * Change the displayed NumberPicker's value by one in the requested direction.
     * An animation will be triggered.
     * Supported components
     *   - android.widget.NumberPicker
     *   - com.torberex.gma.client.widgets.number_picker.NumberPicker
     *
     * @param wheelNumber the wheel that has to be interacted with 1 for the first, 2 for the second and so on.
     * @param action (WHEEL_UP|WHEEL_DOWN)
     */
    public void interactWithWheel(int wheelNumber, String action) {
        Log.v("public void interactWithWheel(wheelNumber='", wheelNumber, "', action='", action, "')");
        // A null view group, the base-class default, makes this a no-op.
        ViewGroup viewGroup = this.getViewGroup();
        if (viewGroup != null) {
            // If the view group is itself the custom picker, the wheel number is ignored.
            if (viewGroup instanceof NumberPicker) {
                ((NumberPicker) viewGroup).changeValueByOne(action.equals(WHEEL_DOWN));
            } else {
                // Android pickers are searched first, and the custom picker type is searched only
                // when none is found at that position.
                android.widget.NumberPicker numberPicker =
                        this.getChildNumberPicker(wheelNumber, viewGroup, android.widget.NumberPicker.class);
                if (numberPicker != null) {
                    this.changeValueByOne(numberPicker, action.equals(WHEEL_DOWN));
                } else {
                    NumberPicker numberPickerTorbeRex =
                            this.getChildNumberPicker(wheelNumber, viewGroup, NumberPicker.class);
                    if (numberPickerTorbeRex != null) {
                        numberPickerTorbeRex.changeValueByOne(action.equals(WHEEL_DOWN));
                    }
                }
            }
        }
    }

    private int changeIncrementPicker(int value, int minValue, int maxValue) {
        Log.v("private int changeIncrementPicker(value='", value, "', minValue='", minValue, "', maxValue='", maxValue, "')");
        // Wraps only one step beyond the range: 24 with range 0..23 gives 0, and -1 with range
        // 0..59 gives 59.
        int v = value;
        if (v > maxValue) {
            v = minValue;
        } else if (v < minValue) {
            v = maxValue;
        }

        return v;
    }

    private void changePickerValue(TimePicker picker, String type, String action, int inc) {
        Log.v("private void changePickerValue(picker='", picker, "', type='", type, "', action='", action, "', inc='", inc, "')");
        int inc2 = inc;
        // WHEEL_DOWN negates the step, so a minute of 0 moves to -1 and wraps to 59.
        if (action.equals(WHEEL_DOWN)) {
            inc2 = -inc2;
        }

        // Type strings other than HOUR and MIN change nothing.
        if (type.equals(HOUR)) {
            int currentHour = changeIncrementPicker(picker.getCurrentHour() + inc2, 0, 23);
            picker.setCurrentHour(currentHour);
        } else if (type.equals(MIN)) {
            int currentMinute = changeIncrementPicker(picker.getCurrentMinute() + inc2, 0, 59);
            picker.setCurrentMinute(currentMinute);
        }
    }

    public void interactWithWheel(String wheelType, String action) {
        Log.v("public void interactWithWheel(wheelType='", wheelType, "', action='", action, "')");
        ViewGroup viewGroup = this.getViewGroup();
        if (viewGroup != null) {
            // For a TimePicker the wheel type selects the field; any other view group is treated
            // as a date picker.
            if (viewGroup instanceof TimePicker) {
                TimePicker timePicker = (TimePicker) viewGroup;
                this.changePickerValue(timePicker, wheelType, action, 1);
            } else {
                android.widget.NumberPicker numberPicker = this.getDateNumberPicker(wheelType, viewGroup);
                if (numberPicker != null) {
                    this.changeValueByOne(numberPicker, action.equals(WHEEL_DOWN));
                }
            }
        }
    }

    private android.widget.NumberPicker getDateNumberPicker(String type, ViewGroup viewGroup) {
        // Date wheels are recognised by their minimum value: day 1, month 0, year 1900. An unknown
        // type keeps -1 and matches only a picker whose minimum is -1.
        int minValue = -1;
        if (type.equals(DAY)) {
            minValue = 1;
        } else if (type.equals(MONTH)) {
            minValue = 0;
        } else if (type.equals(YEAR)) {
            minValue = 1900;
        }

        // The first match in depth-first order is returned, or null if none matches.
        for(android.widget.NumberPicker numberPicker : getDescendantsNumberPicker(viewGroup,
                android.widget.NumberPicker.class, null)) {
            if ((numberPicker != null) && (numberPicker.getMinValue() == minValue)) {
                return numberPicker;
            }
        }

        return null;
    }
    /**
     * Get all NumberPicker in viewGroup.
     *
     * @return The found number pickers as an Iterable
     * (empty if none found)
     */
    private <T> Iterable<T> getDescendantsNumberPicker(ViewGroup viewGroup, Class<T> type, ArrayList<T> descendantsNumberPicker) {
        ArrayList<T> numberPickerList;
        // Recursive calls pass the caller's list, so all matches from nested groups end up in one
        // list.
        if (descendantsNumberPicker != null) {
            numberPickerList = descendantsNumberPicker;
        } else {
            numberPickerList = new ArrayList<>();
        }

        for (int i=0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view != null) {
                // A matching view is not searched further, even if it is itself a ViewGroup; null
                // children are skipped.
                if (type.isInstance(view)) {
                    numberPickerList.add(type.cast(view));
                } else if (view instanceof ViewGroup) {
                    this.getDescendantsNumberPicker((ViewGroup) view, type, numberPickerList);
                }
            }
        }
        return numberPickerList;
    }

    /**
     * Return the number-th instance of the given type in the ViewGroup.
     *
     * @return The number picker that was found or null.
     */
    private <T> T getChildNumberPicker(int number, ViewGroup viewGroup, Class<T> type) {
        // Positions are 1-based in depth-first order; number 0 or below never matches and yields
        // null.
        int index = 0;
        for (int i=0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view != null) {
                if (type.isInstance(view)) {
                    index ++;
                    if (number == index) {
                        return type.cast(view);
                    }
                } else if (view instanceof ViewGroup) {
                    ArrayList<T> nested = new ArrayList<>();
                    this.getDescendantsNumberPicker((ViewGroup) view, type, nested);
                    // Checks whether the wanted position lies inside this nested group's matches:
                    // with index 1 and two nested matches, number 3 satisfies 3 > 1 and 3 <= 3 and
                    // returns nested.get(1).
                    if (number > index && number <= index + nested.size()) {
                        return nested.get(number - index - 1);
                    }
                    // A miss adds the nested count, so later siblings keep counting from there.
                    index += nested.size();
                }
            }
        }
        return null;
    }

    /**
     * Interact with the spinner/NumberPicker will triggers its animation
     *
     * @param numberPicker This is the spinner/NumberPicker object
     * @param increment Set to true to scroll by a negative amount, false otherwise
     *
     */
    private void changeValueByOne(android.widget.NumberPicker numberPicker, boolean increment) {
        Log.v("private void changeValueByOne(numberPicker='", numberPicker, "', increment='", increment, "')");
        // Converts 60 sp to pixels using the display's scaled density; at a scaled density of 2
        // this is 120 px.
        int mSpinnerItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_SCROLL_AMOUNT, mContext.getResources().getDisplayMetrics());
        // Scrolling by a fixed amount moves the wheel as a user drag would: true scrolls toward
        // negative y, false toward positive y.
        numberPicker.scrollBy(0, increment ? -mSpinnerItemHeight : mSpinnerItemHeight);
    }

    /**
     * Returns the button associated to the given QA button name.
     * If not found, it returns null
     *
     * @param buttonQAName the name of the button attached to dialog
     *
     * @return Button the button in the following dialog
     */
    public Button getButton(String buttonQAName) {
        // Unknown names return null. The dialog's own getButton(int) can also return null while
        // the dialog is not yet fully created.
        if (buttonQAName.equals(NEUTRAL)) {
            return this.getButton(BUTTON_NEUTRAL);
        }
        if (buttonQAName.equals(POSITIVE)) {
            return this.getButton(BUTTON_POSITIVE);
        }
        if (buttonQAName.equals(NEGATIVE)) {
            return this.getButton(BUTTON_NEGATIVE);
        }
        return null;
    }    
}
