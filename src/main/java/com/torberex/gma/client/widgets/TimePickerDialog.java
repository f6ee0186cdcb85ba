/*
 * Wraps a TimePicker in a dialog whose OK, Clear and Cancel buttons each end in one
 * OnTimeSetListener callback. It also keeps two time formats for converting between strings and
 * Calendar or Date values. The constructors build the picker at 00:00 in the device's 12 or 24
 * hour mode, and updateTime then sets the shown time. One of the initFormats methods must run
 * before any conversion method, since both formats stay null until then. Hour, minute and 24-hour
 * mode are kept across instance-state saving.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the 'Set' button).
     */
    public interface OnTimeSetListener {

        /**
         * @param view The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute The minute that was set.
         */
        void onTimeSet(TimePicker view, int hourOfDay, int minute);

        /**
         * Sent when the neutral Clear button is pressed.
         */
        void onTimeCleared();

        /**
         * Sent when the negative Cancel button is pressed.
         */
        void onTimeCanceled();
    }

    /**
     * Bundle keys for the picker state, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String HOUR        = "HOUR";
    private static final String    MINUTE = "MINUTE";
    private static final String    IS_24_HOUR  = "IS_24_HOUR";
    private final TimePicker mTimePicker;
    /**
     * May be null, in which case button presses notify no one.
     */
    private final OnTimeSetListener mCallback;
    /**
     * The ISO format is fixed to Locale.US so its text form does not vary with the device locale;
     * the locale format is for display. Both are null until initFormats runs.
     */
    private DateFormat mIsoFormat;
    private DateFormat mLocaleFormat;

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     */
    public TimePickerDialog(Context context, OnTimeSetListener callBack) {
        this(context, 0, callBack);
        Log.v("public TimePickerDialog(context='", context, "', callBack='", callBack, "')");
    }

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     */
    public TimePickerDialog(Context context, int theme, OnTimeSetListener callBack) {

        super(context, theme);
        Log.v("public TimePickerDialog(context='", context, "', theme='", theme, "', callBack='", callBack, "')");

        Calendar             c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);

        mCallback = callBack;
        setIcon(0);
        // All three buttons report to this dialog's onClick, which maps each button to one
        // callback.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), this);

        mTimePicker = new TimePicker(context);
        // The picker follows the device's 12 or 24 hour setting and shows 00:00 until updateTime
        // is called.
        mTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
        mTimePicker.setCurrentHour(0);
        mTimePicker.setCurrentMinute(0);
        setView(mTimePicker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
        // Any other button id is ignored.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                tryNotifyCancel();
                break;

            case DialogInterface.BUTTON_POSITIVE:
                tryNotifyTimeSet();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                tryNotifyCleared();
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
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");
        // Restores the three values stored by onSaveInstanceState under the same keys.
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mTimePicker.setCurrentHour(savedInstanceState.getInt(HOUR));
        mTimePicker.setCurrentMinute(savedInstanceState.getInt(MINUTE));
    }

    /**
     * Sets the current time.
     * @param hourOfDay The current hour within the day.
     * @param minuteOfHour The current minute within the hour.
     */
    public void updateTime(int hourOfDay, int minuteOfHour) {
        Log.v("public void updateTime(hourOfDay='", hourOfDay, "', minuteOfHour='", minuteOfHour, "')");
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minuteOfHour);
    }

    @Override
    protected ViewGroup getViewGroup() {
        return mTimePicker;
    }

    private void tryNotifyTimeSet() {
        Log.v("private void tryNotifyTimeSet()");
        if (mCallback != null) {
            // Clearing focus commits any text still being edited in the picker's fields before the
            // hour and minute are read.
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }
    }

    private void tryNotifyCleared() {
        Log.v("private void tryNotifyCleared()");
        if (mCallback != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeCleared();
        }
    }

    private void tryNotifyCancel() {
        Log.v("private void tryNotifyCancel()");
        if (mCallback != null) {
            mTimePicker.clearFocus();
            mCallback.onTimeCanceled();
        }
    }

    /**
     * Parses with the ISO format and copies the whole parsed instant into the calendar, so the
     * date part is the parser's default epoch day, not today. With HH:mm, 14:30 gives 14:30:00 on
     * 1 January 1970. Returns null and logs a warning when the text does not match.
     */
    public Calendar timeIsoStringToCalendar(String value) {
        Log.v("public Calendar timeIsoStringToCalendar(value='", value, "')");
        Calendar             c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);

        try {
            Date parsedValue = mIsoFormat.parse(value);
            parsedValue.setSeconds(0);
            c.setTime(parsedValue);
            return c;
        } catch (ParseException e) {
            Log.w(e.getMessage());
        }
        return null;
    }

    /**
     * Works like the ISO parse but uses the locale format; in 12-hour mode with an English locale,
     * 02:30 PM gives 14:30.
     */
    public Calendar timeLocaleStringToCalendar(String value) {
        Log.v("public Calendar timeLocaleStringToCalendar(value='", value, "')");
        Calendar             c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);

        try {
            Date parsedValue = mLocaleFormat.parse(value);
            parsedValue.setSeconds(0);
            c.setTime(parsedValue);
            return c;
        } catch (ParseException e) {
            Log.w(e.getMessage());
        }
        return null;
    }

    /**
     * Writes only the time fields of the ISO pattern: 14:30:05 becomes 14:30:05, or 14:30 once
     * minute precision has been chosen.
     */
    public String dateToIsoDateString(Date date) {
        Log.v("public String dateToIsoDateString(date='", date, "')");
        return mIsoFormat.format(date);
    }

    public String dateToLocaleDateString(Date date) {
        Log.v("public String dateToLocaleDateString(date='", date, "')");
        return mLocaleFormat.format(date);
    }

    /**
     * Minute precision is used only for a DATETIME whose qualifiers are HOUR and MINUTE; any other
     * type gets seconds. On a 12-hour device the display format gains an AM/PM marker, so 14:30
     * shows as 02:30 PM in an English locale.
     */
    public void initFormats(Application application, AbstractNode.VariableType varType) {
        Log.v("public void initFormats(application='", application, "', varType='", varType, "')");
        if(varType.getVarType().equals(AbstractNode.VarType.DATETIME)
                && varType.getQual1().equals(AbstractNode.PrecisionType.HOUR)
                && varType.getQual2().equals(AbstractNode.PrecisionType.MINUTE)){
            mIsoFormat = new SimpleDateFormat("HH:mm", Locale.US);
            mLocaleFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (!android.text.format.DateFormat.is24HourFormat(getContext())) {
                mLocaleFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            }
        } else {
            mIsoFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            mLocaleFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            if (!android.text.format.DateFormat.is24HourFormat(getContext())) {
                mLocaleFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.getDefault());
            }
        }
    }


    /**
     * Always sets up second precision, with the same 12-hour display switch as the other
     * initFormats, but read from the given context.
     */
    public void initFormats(Context context) {
        Log.v("public void initFormats(context='", context, "')");
        mIsoFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        mLocaleFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        if (!android.text.format.DateFormat.is24HourFormat(context)) {
            mLocaleFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.getDefault());
        }
    }
}
