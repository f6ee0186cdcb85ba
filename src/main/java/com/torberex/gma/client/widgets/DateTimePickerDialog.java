package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog with a DatePicker above a TimePicker, both in spinner mode, and OK, Clear and Cancel
 * buttons. OK and Clear call the OnDateTimeSetListener; Cancel only closes. The string helpers
 * need initFormats to have run first, since both formats stay null until then.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * The callback interface used to indicate the user is done filling in the date and time.
     */
    public interface OnDateTimeSetListener {

        /**
         * @param monthOfYear The month that was set, 0 for January.
         * @param hourOfDay The hour that was set, 0 to 23.
         */
        void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, int year, int monthOfYear, int dayOfMonth,
                           int hourOfDay, int minute);

        void onDateTimeCleared();
    }

    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DAY = "DAY";
    private static final String HOUR = "HOUR";
    private static final String MINUTE = "MINUTE";
    private static final String IS_24_HOUR = "IS_24_HOUR";
    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;
    private final LinearLayout mPickersLayout;
    private final OnDateTimeSetListener mCallback;
    private DateFormat mIsoFormat;
    private DateFormat mLocaleFormat;

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     */
    public DateTimePickerDialog(Context context, OnDateTimeSetListener callBack) {
        this(context, 0, callBack);
        Log.v("public DateTimePickerDialog(context='", context, "', callBack='", callBack, "')");
    }

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     */
    public DateTimePickerDialog(Context context, int theme, OnDateTimeSetListener callBack) {
        super(context, theme);
        Log.v("public DateTimePickerDialog(context='", context, "', theme='", theme, "', callBack='", callBack, "')");

        mCallback = callBack;
        setIcon(0);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), this);

        // No style: both pickers take their spinner mode, whose wheels interactWithWheel drives.
        mDatePicker = new DatePicker(context, null, 0, 0);
        mDatePicker.setCalendarViewShown(false);
        mDatePicker.setSpinnersShown(true);

        mTimePicker = new TimePicker(context, null, 0, 0);
        // Follows the system 12/24-hour setting.
        mTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));

        mPickersLayout = new LinearLayout(context);
        mPickersLayout.setOrientation(LinearLayout.VERTICAL);
        mPickersLayout.addView(mDatePicker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPickersLayout.addView(mTimePicker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Both pickers together can be taller than a landscape screen.
        final ScrollView scrollView = new ScrollView(context);
        scrollView.addView(mPickersLayout);
        setView(scrollView);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                tryNotifyDateTimeSet();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                tryNotifyCleared();
                break;

            default:
                break;
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Log.v("public Bundle onSaveInstanceState()");
        Bundle state = super.onSaveInstanceState();
        state.putInt(YEAR, mDatePicker.getYear());
        state.putInt(MONTH, mDatePicker.getMonth());
        state.putInt(DAY, mDatePicker.getDayOfMonth());
        state.putInt(HOUR, mTimePicker.getHour());
        state.putInt(MINUTE, mTimePicker.getMinute());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");
        mDatePicker.updateDate(savedInstanceState.getInt(YEAR), savedInstanceState.getInt(MONTH),
                savedInstanceState.getInt(DAY));
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mTimePicker.setHour(savedInstanceState.getInt(HOUR));
        mTimePicker.setMinute(savedInstanceState.getInt(MINUTE));
    }

    /**
     * Sets the date and time shown by the pickers.
     * @param monthOfYear The month, 0 for January.
     * @param hourOfDay The hour, 0 to 23.
     */
    public void updateTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
        Log.v("public void updateTime(year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='", dayOfMonth,
                "', hourOfDay='", hourOfDay, "', minute='", minute, "')");
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
        mTimePicker.setHour(hourOfDay);
        mTimePicker.setMinute(minute);
    }

    @Override
    protected ViewGroup getViewGroup() {
        return mPickersLayout;
    }

    private void tryNotifyDateTimeSet() {
        Log.v("private void tryNotifyDateTimeSet()");
        if (mCallback != null) {
            // Clearing focus first lets the pickers commit a value still being typed into one of
            // their fields before it is read.
            mDatePicker.clearFocus();
            mTimePicker.clearFocus();
            mCallback.onDateTimeSet(mDatePicker, mTimePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                    mDatePicker.getDayOfMonth(), mTimePicker.getHour(), mTimePicker.getMinute());
        }
    }

    private void tryNotifyCleared() {
        Log.v("private void tryNotifyCleared()");
        if (mCallback != null) {
            mDatePicker.clearFocus();
            mTimePicker.clearFocus();
            mCallback.onDateTimeCleared();
        }
    }

    /**
     * Parses with the Locale.US pattern chosen by initFormats, such as "yyyy-MM-dd HH:mm:ss".
     * Unparseable text logs a warning and returns null.
     */
    public Calendar dateTimeIsoStringToCalendar(String value) {
        Log.v("public Calendar dateTimeIsoStringToCalendar(value='", value, "')");
        return DatePickerDialog.parse(mIsoFormat, value);
    }

    /**
     * Same as dateTimeIsoStringToCalendar with the locale pattern.
     */
    public Calendar dateTimeLocaleStringToCalendar(String value) {
        Log.v("public Calendar dateTimeLocaleStringToCalendar(value='", value, "')");
        return DatePickerDialog.parse(mLocaleFormat, value);
    }

    public String dateToIsoDateString(Date date) {
        Log.v("public String dateToIsoDateString(date='", date, "')");
        return mIsoFormat.format(date);
    }

    public String dateToLocaleDateString(Date date) {
        Log.v("public String dateToLocaleDateString(date='", date, "')");
        return mLocaleFormat.format(date);
    }

    /**
     * Only a DATETIME ... TO MINUTE variable gets minute precision; every other type gets seconds.
     * The ISO format is always 24-hour Locale.US. The locale format is the device's short date
     * (four-digit year) followed by the time, in 12-hour form with an AM/PM marker when the device
     * uses 12-hour time.
     */
    public void initFormats(Application application, AbstractNode.VariableType varType) {
        Log.v("public void initFormats(application='", application, "', varType='", varType, "')");
        final boolean toMinute = varType.getVarType().equals(AbstractNode.VarType.DATETIME)
                && varType.getQual2().equals(AbstractNode.PrecisionType.MINUTE);
        initFormats(application.getActivity(), toMinute);
    }

    /**
     * Always uses second precision.
     */
    public void initFormats(Context context) {
        Log.v("public void initFormats(context='", context, "')");
        initFormats(context, false);
    }

    private void initFormats(Context context, boolean toMinute) {
        final String isoTime = toMinute ? "HH:mm" : "HH:mm:ss";
        final String localeTime;
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            localeTime = isoTime;
        } else {
            localeTime = toMinute ? "hh:mm aa" : "hh:mm:ss aa";
        }
        mIsoFormat = new SimpleDateFormat("yyyy-MM-dd " + isoTime, Locale.US);
        mLocaleFormat = new SimpleDateFormat(DatePickerDialog.getLocaleDatePattern(context) + " " + localeTime,
                Locale.getDefault());
    }
}
