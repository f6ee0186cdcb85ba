package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.DatePicker;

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

/**
 * Dialog around a DatePicker in spinner mode with OK, Clear and Cancel buttons. OK and Clear call
 * the OnDateSetListener; Cancel only closes. The string helpers need initFormats to have run first,
 * since both formats stay null until then.
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * The callback interface used to indicate the user is done filling in the date.
     */
    public interface OnDateSetListener {

        /**
         * @param view The view associated with this listener.
         * @param year The year that was set.
         * @param monthOfYear The month that was set, 0 for January.
         * @param dayOfMonth The day of the month that was set.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);

        void onDateCleared();
    }

    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DAY = "DAY";
    private final DatePicker mDatePicker;
    private final OnDateSetListener mCallback;
    private DateFormat mIsoFormat;
    private DateFormat mLocaleFormat;

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     */
    public DatePickerDialog(Context context, OnDateSetListener callBack) {
        this(context, 0, callBack);
        Log.v("public DatePickerDialog(context='", context, "', callBack='", callBack, "')");
    }

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     */
    public DatePickerDialog(Context context, int theme, OnDateSetListener callBack) {
        super(context, theme);
        Log.v("public DatePickerDialog(context='", context, "', theme='", theme, "', callBack='", callBack, "')");

        mCallback = callBack;
        setIcon(0);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), this);

        // No style: the picker takes its spinner mode, whose day, month and year wheels
        // interactWithWheel drives. The calendar beside the wheels is not shown.
        mDatePicker = new DatePicker(context, null, 0, 0);
        mDatePicker.setCalendarViewShown(false);
        mDatePicker.setSpinnersShown(true);
        setView(mDatePicker);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                tryNotifyDateSet();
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
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");
        mDatePicker.updateDate(savedInstanceState.getInt(YEAR), savedInstanceState.getInt(MONTH),
                savedInstanceState.getInt(DAY));
    }

    /**
     * Sets the date shown by the picker.
     * @param year The year.
     * @param monthOfYear The month, 0 for January.
     * @param dayOfMonth The day of the month.
     */
    public void updateTime(int year, int monthOfYear, int dayOfMonth) {
        Log.v("public void updateTime(year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='", dayOfMonth, "')");
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    @Override
    protected ViewGroup getViewGroup() {
        return mDatePicker;
    }

    private void tryNotifyDateSet() {
        Log.v("private void tryNotifyDateSet()");
        if (mCallback != null) {
            // Clearing focus first lets the picker commit a value still being typed into one of
            // its fields before it is read.
            mDatePicker.clearFocus();
            mCallback.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        }
    }

    private void tryNotifyCleared() {
        Log.v("private void tryNotifyCleared()");
        if (mCallback != null) {
            mDatePicker.clearFocus();
            mCallback.onDateCleared();
        }
    }

    /**
     * Parses "yyyy-MM-dd"; the time of day is midnight. Unparseable text logs a warning and
     * returns null.
     */
    public Calendar dateIsoStringToCalendar(String value) {
        Log.v("public Calendar dateIsoStringToCalendar(value='", value, "')");
        return parse(mIsoFormat, value);
    }

    /**
     * Same as dateIsoStringToCalendar with the locale pattern, so "3/5/2024" gives 5 March 2024
     * in the United States.
     */
    public Calendar dateLocaleStringToCalendar(String value) {
        Log.v("public Calendar dateLocaleStringToCalendar(value='", value, "')");
        return parse(mLocaleFormat, value);
    }

    static Calendar parse(DateFormat format, String value) {
        try {
            Date parsedValue = format.parse(value);
            Calendar c = Calendar.getInstance();
            c.setTime(parsedValue);
            return c;
        } catch (ParseException e) {
            Log.w(e.getMessage());
        }
        return null;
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
     * The ISO format is "yyyy-MM-dd" in Locale.US. The locale format is the short date format the
     * user chose for the device, with the year always written in four digits so that the text
     * reads back to the same date.
     */
    public void initFormats(Context context) {
        Log.v("public void initFormats(context='", context, "')");
        mIsoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mLocaleFormat = new SimpleDateFormat(getLocaleDatePattern(context), Locale.getDefault());
    }

    /**
     * A date value is always sent as a whole date, whatever its type, so this only takes the
     * formats again from the application's activity.
     */
    public void initFormats(Application application, AbstractNode.VariableType varType) {
        Log.v("public void initFormats(application='", application, "', varType='", varType, "')");
        initFormats(application.getActivity());
    }

    /**
     * For example "M/d/yy" becomes "M/d/yyyy". A format that is not pattern based gives the ISO
     * pattern.
     */
    static String getLocaleDatePattern(Context context) {
        final DateFormat shortFormat = android.text.format.DateFormat.getDateFormat(context);
        if (shortFormat instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) shortFormat).toPattern().replaceAll("y+", "yyyy");
        }
        return "yyyy-MM-dd";
    }
}
