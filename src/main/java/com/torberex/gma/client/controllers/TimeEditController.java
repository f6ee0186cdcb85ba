/*
 * Binds a time-edit model node to a non-typable FSpinnerEditText that opens either a time picker
 * or an interval picker when tapped. Values from the model arrive through the VALUE attribute and
 * updateValueFromVM, which turns ISO time strings into locale display text. Choices made in a
 * dialog flow back through updateValueFromTimePicker or updateValueFromIntervalPicker. Each of
 * these sends the model value first and then sets the displayed text. The interval picker exists
 * only after VAR_TYPE reports an INTERVAL type, and a non-null mIntervalPickerDialog selects
 * interval behaviour in every method that checks it. Cancelling a dialog sets mIgnoreTimeSet,
 * which makes the next show rebuild the dialog before opening it.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.TimeEditNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.IntervalPickerDialog;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.client.widgets.TimePickerDialog;
import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.android.Log;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * getDialog fulfils IDialogContainer by exposing whichever picker is currently showing.
 * getGridExtraWidth and getGridExtraHeight report the edit text's padding for the decoration
 * contract.
 */
public final class TimeEditController extends AbstractFocusableController implements IDialogContainer, IDecorationController {

    /**
     * These are the Bundle keys under which each picker's own saved state is nested inside the
     * controller's state.
     */
    private static final String TIMEPICKER = "TIMEPICKER";
    private static final String INTERVALPICKER = "INTERVALPICKER";

    private final TimeEditNode mTimeEditNode;
    private final IValueContainerNode mContainerNode;
    private final IValueNode mValueNode;
    private final FSpinnerEditText mTimeEdit;
    /**
     * This field is not final because initPickerDialog replaces it after a cancel, so other code
     * should read it fresh rather than keep an older instance.
     */
    private TimePickerDialog mTimePickerDialog;
    /**
     * Stays null until VAR_TYPE reports INTERVAL. The null check on this field decides between
     * time and interval handling in the click listener, both getView overloads, getWidgetValue,
     * updateValueFromVM, save and restore, and getDialog.
     */
    private IntervalPickerDialog mIntervalPickerDialog;
    private final InputFilterLength mInputFilterLength;
    private final TextWatcherShift mTextWatcherShift;
    /**
     * Set by cancelValue and consumed by the next showTimePicker or showIntervalPicker, which
     * rebuilds its dialog before showing it.
     */
    private boolean mIgnoreTimeSet = false;
    /**
     * Records that VAR_TYPE has been received, so a time picker rebuilt in showTimePicker gets the
     * var-type formats again instead of only the activity defaults applied by initPickerDialog.
     */
    private boolean mVarType = false;

    public TimeEditController(TimeEditNode timeEditNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        super(timeEditNode);
        Log.v("public TimeEditController(timeEditNode='", timeEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        mTimeEditNode = timeEditNode;
        mContainerNode = valueContainerNode;
        mValueNode = valueNode;

        // Create the TimeEdit component
        mTimeEdit = new FSpinnerEditText(getActivity());
        // Remove cursor animation
        mTimeEdit.setCursorVisible(false);
        // Force TimeEdit to lose focus
        mTimeEdit.setFocusable(false);
        // The show methods open a dialog only while the edit text has focus, so this touch-mode
        // focusability is what lets a tap lead to a picker.
        mTimeEdit.setFocusableInTouchMode(true);
        // No soft keyboard: the value is edited through the picker dialogs
        mTimeEdit.setInputType(InputType.TYPE_NULL);
        // With TYPE_NULL and no key listener, keystrokes do not edit the text; changes come from
        // setText calls driven by the pickers, the model and state restore.
        mTimeEdit.setKeyListener(null);
        mTimeEdit.setEllipsize(TextUtils.TruncateAt.END);
        mTimeEdit.setLines(1);
        // The view starts disabled, and the ACTIVE and DIALOG_TYPE cases of onSetAttribute later
        // set it from isEditable.
        mTimeEdit.setEnabled(false);
        mTimeEdit.setAbstractController(this);
        // Is styles not setted the font pitch is push to the TimeEdit and this is overrided
        // by the font pitch updater
        AbstractNode parentNode = mTimeEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
        // The initial typeface comes from the nearest ancestor that sets FONT_PITCH. When no
        // ancestor sets it, the typeface is left as is here, and a FONT_PITCH attribute on this
        // node later overrides it in onSetAttribute.
        if (parentNode != null) {
            if (AbstractNode.FontPitch.fromDvmName(parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH)) == AbstractNode.FontPitch.FIXED) {
                applyTypeface(mTimeEdit, Typeface.MONOSPACE);
            } else {
                applyTypeface(mTimeEdit, Typeface.DEFAULT);
            }
        }
        // The length filter keeps its initial limit until a positive MAX_LENGTH arrives.
        mInputFilterLength = new InputFilterLength(mTimeEdit);
        mTextWatcherShift = new TextWatcherShift();
        // The time picker is created here unconditionally, so mTimePickerDialog is non-null for
        // every later method. The interval picker waits for VAR_TYPE.
        initPickerDialog();
        mTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");
                // Once the interval picker exists it takes precedence, and taps no longer open the
                // time picker.
                if(mIntervalPickerDialog != null)
                {
                    showIntervalPicker();
                }
                else
                {
                    showTimePicker();
                }
            }

        });
        // This replaces any filters already on the view with the single length filter.
        mTimeEdit.setFilters(new InputFilter[] { mInputFilterLength });
        // Remove cursor animation
        mTimeEdit.setCursorVisible(false);
        // Force keyboard layout (remove autocompletion, spell verification, ...)
        mTimeEdit.setInputType(InputType.TYPE_NULL);
        // Add the TimeEdit to his grid
        addViewToParent(mTimeEditNode, this, mTimeEdit);

        registerListeners(mTimeEditNode.getParent(), mTimeEdit);
        registerDialogTouchedListener();
    }

    @Override
    public int getGridExtraWidth() {
        // Extra width is the left plus right padding of the edit text; for example, 12 and 12 give
        // 24.
        return mTimeEdit.getPaddingLeft() + mTimeEdit.getPaddingRight();
    }

    @Override
    public int getGridExtraHeight() {
        return mTimeEdit.getPaddingTop() + mTimeEdit.getPaddingBottom();
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);

        // Apply all style properties to each of the components.
        // If a style has not been set, the style from TextEdit or the default style from
        // the theme is used.
        getStylesManager().apply(new OnStyleChangedListener() {

            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mTimeEdit, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mTimeEdit, from);
                }
            }

            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mTimeEdit, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mTimeEdit, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mTimeEdit, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mTimeEdit);
                }

            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mTimeEdit, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(mTimeEdit);
                }
            }
        }, mTimeEditNode, mTimeEdit, StylesManager.Style.ALL);
    }

    @Override
    public final void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
        case ACTIVE:
            // When editable, the placeholder is used as hint before the comment. If both are null
            // or empty, whatever hint was set earlier stays. When not editable, the hint is
            // cleared.
            boolean isEditable = isEditable(mContainerNode);
            // When disabled, the edittext is readonly.
            // Disabled goes hand in hand with changes in both text value and text color
            getView().setEnabled(isEditable);
            if (isEditable) {
                String placeHolder = mTimeEditNode.getAuiPlaceHolder();
                String comment = mTimeEditNode.getAuiComment();
                if( (placeHolder != null) && (!placeHolder.isEmpty()) ) {
                    mTimeEdit.setHint(placeHolder);
                }
                else if( (comment != null) && (!comment.isEmpty()) ) {
                    mTimeEdit.setHint(comment);
                }
            } else {
                mTimeEdit.setHint("");
            }
            break;
        case DIALOG_TYPE:
            // Reapply ACTIVE attribute because editable may change according to master DialogType
            getView().setEnabled(isEditable(mContainerNode));
            break;
        case COLOR:
        // COLOR and REVERSE share one branch because both depend on the color and the reverse
        // flag. Without reverse, the attribute color goes to the text and the background is
        // restored. With reverse, the color, passed through reverseBackgroundColor, goes to the
        // background and the text color is restored.
        case REVERSE:
            // Check if reverse attribute has already applyed and need to be remove
            if(!node.isAuiReverse()) {
                // Previous reverse needs to be removed
                StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                StyleHelper.applyTextColor(mTimeEdit, node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
            }
            // reverse is true need to apply reverse to the view
            else {
                // Apply the background color on the TimeEditText
                StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) node, node.getAuiColor())
                        .getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                StyleHelper.restoreTextColor(mTimeEdit, StyleHelper.From.ATTRIBUTE);
            }
            break;
        case HIDDEN:
            // Any visibility other than VISIBLE maps to GONE, so the hidden field takes no layout
            // space at all.
            if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
                mTimeEdit.setVisibility(View.GONE);
            } else {
                mTimeEdit.setVisibility(View.VISIBLE);
            }
            break;
        case TEXT:
            // Only the time picker's title follows TEXT here. The interval picker reads the text
            // once, when initIntervalPicker creates it.
            mTimePickerDialog.setTitle(mContainerNode.getAuiText());
            break;
        case SHIFT:
            // Any shift value other than UP or DOWN maps to NONE on the watcher.
            switch (mTimeEditNode.getAuiShift()) {
            case UP:
                mTextWatcherShift.setShift(TextWatcherShift.Shift.UP);
                break;
            case DOWN:
                mTextWatcherShift.setShift(TextWatcherShift.Shift.DOWN);
                break;
            default:
                mTextWatcherShift.setShift(TextWatcherShift.Shift.NONE);
                break;
            }
            mTimeEdit.addTextWatcher(mTextWatcherShift);
            mTextWatcherShift.setInputType(mTimeEdit, mTimeEditNode.getAuiShift());
            break;
        case BOLD:
            applyTypefaceStyle(mTimeEdit, Typeface.BOLD, mTimeEditNode.isAuiBold());
            break;
        case FONT_PITCH:
            AbstractNode.FontPitch fontPitch = mTimeEditNode.getAuiFontPitch();
            if (fontPitch == AbstractNode.FontPitch.FIXED) {
                applyTypeface(mTimeEdit, Typeface.MONOSPACE);
            } else {
                applyTypeface(mTimeEdit, Typeface.DEFAULT);
            }
            break;
        case UNDERLINE:
            if (node.isAuiUnderline()) {
                mTimeEdit.setPaintFlags(mTimeEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                mTimeEdit.setPaintFlags(mTimeEdit.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
            }
            break;
        case VALUE:
            // The shift case-folds the incoming value with the default locale before
            // updateValueFromVM tries to parse it.
            boolean isUpShift = (mTimeEditNode.getAuiShift() == AbstractNode.Shift.UP);
            boolean isDownShift = (mTimeEditNode.getAuiShift() == AbstractNode.Shift.DOWN);
            String value = mValueNode.getAuiValue();
            if (isUpShift) {
                value = value.toUpperCase(Locale.getDefault());
            } else if (isDownShift) {
                value = value.toLowerCase(Locale.getDefault());
            }
            updateValueFromVM(value);
            break;
        case MAX_LENGTH:
            int maxLength = mTimeEditNode.getAuiMaxLength();
            // A zero or negative maximum leaves the filter exactly as it was.
            if (maxLength > 0) {
                // MaxLength not include the trailing AM / PM
                if( !DateFormat.is24HourFormat(mTimeEditNode.getApplication().getActivity())) {
                    DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
                    // On a 12-hour clock, the length of the AM marker plus one separator character
                    // is added. For example, a maximum of 5 with a two-letter marker becomes 5 + 3
                    // = 8.
                    int amPmLength =  ( dateFormatSymbols.getAmPmStrings()[Calendar.AM].length())+1;
                    maxLength += amPmLength;
                }
                mInputFilterLength.setMax(maxLength);
                // A scrolling field disables the length limit, so its text is not cut.
                mInputFilterLength.setEnabled(!mTimeEditNode.isAuiScroll());
            }
            break;
        case JUSTIFY:
            AbstractNode.TextJustify textJustify = mTimeEditNode.getAuiJustify();
            int gravity;
            switch (textJustify) {
            case CENTER:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case RIGHT:
                // END and START are used instead of RIGHT and LEFT so that the alignment mirrors
                // in right-to-left layouts.
                gravity = Gravity.END;
                break;
            default:
                gravity = Gravity.START;
                break;
            }
            mTimeEdit.setGravity(gravity);
            break;
        case SCROLL:
            mInputFilterLength.setEnabled(!mTimeEditNode.isAuiScroll());
            break;
        case VAR_TYPE:
            // The flag is set for every var type, not only INTERVAL.
            mVarType = true;
            // INTERVAL creates a new interval picker, which switches all later behaviour to the
            // interval path. Any other type only reconfigures the existing time picker's formats.
            if(mContainerNode.getAuiVarType().getVarType().equals(AbstractNode.VarType.INTERVAL)) {
                initIntervalPicker();
            }
            else {
                mTimePickerDialog.initFormats(mTimeEditNode.getApplication(), mContainerNode.getAuiVarType());
            }
            break;
        default:
            break;
        }
    }

    @Override
    public final FEditText getView() {

        return mTimeEdit;
    }


    @Override
    public View getView(String subIdRef, String subPart) {
        // The subPart is looked up as a button in the active picker, and the edit text itself is
        // returned when no button matches.
        Button button = null;
        if(mIntervalPickerDialog != null) {
            button = mIntervalPickerDialog.getButton(subPart);
        }
        else {
            button = mTimePickerDialog.getButton(subPart);
        }
        if(button != null) {
            return button;
        }

        return getView();
    }


    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");

        removeViewFromParent(mTimeEditNode, mTimeEdit);
    }

    @Override
    protected final void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");
        int cursor1, cursor2;

        // Each selection end is compared with its own node cursor, and only those that differ are
        // added. For example, selection 3..3 with node cursors 0 and 3 adds only CURSOR "3".
        cursor1 = mTimeEdit.getSelectionStart();
        cursor2 = mTimeEdit.getSelectionEnd();

        if (cursor1 != mContainerNode.getAuiCursor()) {
            configureEvent.add(AbstractNode.AttributeType.CURSOR, Integer.toString(cursor1));
        }
        if (cursor2 != mContainerNode.getAuiCursor2()) {
            configureEvent.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(cursor2));
        }
    }

    @Override
    protected final String getNodeValue() {

        return mValueNode.getAuiValue();
    }

    @Override
    protected final IValueNode getValueNode() {

        return mValueNode;
    }

    @Override
    protected final String getWidgetValue() {
        // Turns the displayed locale text back into the model's ISO form. When parsing fails, or
        // when in interval mode, the raw displayed text is returned unchanged.
        Editable text = mTimeEdit.getText();
        Calendar calendar = mTimePickerDialog.timeLocaleStringToCalendar( text.toString() );
        if( ( calendar != null ) && (mIntervalPickerDialog == null))
        {
            return ( mTimePickerDialog.dateToIsoDateString(calendar.getTime()) );
        }
        return text.toString();

    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
        mTimeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
            };

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
                // This runs on every text change, including setText calls from the model or a
                // restore. The value and the dialog-touched action are sent only when
                // hasWidgetValueChanged reports a change and the node has a dialog-touched action.
                ActionNode dialogTouchedNode = getDialogTouchedNode(mTimeEditNode);

                if (hasWidgetValueChanged() && dialogTouchedNode != null) {
                    sendValueAndCursorsIfModified();
                    new ActionEvent(dialogTouchedNode).fire();
                }
            };

            @Override
            public void afterTextChanged(Editable s) {
                Log.v("public void afterTextChanged(s='", s, "')");
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.v("public void onSaveInstanceState(state='", state, "')");
        Editable text = mTimeEdit.getText();
        // This saves the displayed locale text, not the ISO model value.
        state.putString("WIDGET_VALUE", text.toString());
        state.putBundle(TIMEPICKER, mTimePickerDialog.onSaveInstanceState());
        // The interval bundle is written only when the picker exists. Restore therefore checks
        // both that the picker exists and that the key is present.
        if(mIntervalPickerDialog != null) {
            state.putBundle(INTERVALPICKER, mIntervalPickerDialog.onSaveInstanceState());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        Log.v("public void onRestoreInstanceState(state='", state, "')");
        // Setting the text here also reaches the text watcher registered in the constructor.
        mTimeEdit.setText(state.getString("WIDGET_VALUE"));
        mTimePickerDialog.onRestoreInstanceState(state.getBundle(TIMEPICKER));
        if(mIntervalPickerDialog != null && state.containsKey(INTERVALPICKER)) {
            mIntervalPickerDialog.onRestoreInstanceState(state.getBundle(INTERVALPICKER));
        }
    };

    public final void updateValueFromTimePicker(int hour, int minute) {
        Log.v("public void updateValueFromTimePicker(hour='", hour, "', minute='", minute, "')");
        // Create a time var
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minute);
        calendar.set(Calendar.SECOND,0);
        // Update model
        sendValueAndCursorIfModified(mTimePickerDialog.dateToIsoDateString(calendar.getTime()));
        // Update the component
        mTimeEdit.setText(mTimePickerDialog.dateToLocaleDateString(calendar.getTime()));
    }

    @SuppressLint("DefaultLocale")
    public final void updateValueFromIntervalPicker(int hour, int minute, int second) {
        Log.v("public void updateValueFromIntervalPicker(hour='", hour, "', minute='", minute, "', second='", second, "')");
        // %3d pads hours to width three without truncating larger numbers. For example, 5, 7 and 9
        // give "  5:07:09", and in hour-to-minute mode they give "  5:07".
        String text = String.format("%3d:%02d:%02d", hour, minute,second);

        if( mIntervalPickerDialog.isHourToMinute()) {
            text = String.format("%3d:%02d", hour, minute);
        }
        // Update model
        sendValueAndCursorIfModified(text);
        // Update the component
        mTimeEdit.setText(text);
    }

    private void clearValue() {
        Log.v("private void clearValue()");
        // Update model
        sendValueAndCursorIfModified("");
        // Update the component
        mTimeEdit.setText("");
    }

    private void cancelValue() {
        Log.v("private void cancelValue()");
        // Cancelling leaves the value untouched; it only marks the dialog to be rebuilt on the
        // next show.
        mIgnoreTimeSet = true;
    }

    public final void updateValueFromVM(String value) {
        Log.v("public void updateValueFromVM(value='", value, "')");
        // There are three outcomes. If the ISO parse fails in time mode, the display is emptied.
        // If it succeeds in time mode, locale text is shown. In interval mode, the raw value is
        // shown whether or not it parsed.
        Calendar calendar =  mTimePickerDialog.timeIsoStringToCalendar(value);
        if((calendar == null) && (mIntervalPickerDialog == null))
        {
            mTimeEdit.setText("");
        }
        else if(( ( calendar != null ) && (mIntervalPickerDialog == null)))
        {
            mTimeEdit.setText( mTimePickerDialog.dateToLocaleDateString(calendar.getTime()) );
        }
        else
        {
            mTimeEdit.setText(value);
        }

    }

    private void showTimePicker() {
        Log.v("private void showTimePicker()");
        // A dialog is shown only when the edit text has focus and the picker is not already open;
        // otherwise only a warning is logged.
        if (mTimeEdit.hasFocus() && !mTimePickerDialog.isShowing()) {
            if (mIgnoreTimeSet) {
                mIgnoreTimeSet = false;
                // Workaround : Force the same TimePickerDialog completly new
                // Otherwise DateTimePicker are not correctly set and other bug on the same thematic
                // Example : Open the timepickerDialog without TAB change the value in the TimeEdit and reopen the TimePicker,
                // the time is no more setted
                initPickerDialog();
                if(mVarType)
                {
                    mTimePickerDialog.initFormats(mTimeEditNode.getApplication(), mContainerNode.getAuiVarType());
                }
                if(mContainerNode.hasAuiText()) {
                    mTimePickerDialog.setTitle(mContainerNode.getAuiText());
                }
            }
            Editable text = mTimeEdit.getText();
            Calendar calendar =  mTimePickerDialog.timeLocaleStringToCalendar(text.toString());
            // Empty or unparsable text opens the picker at the current hour and minute.
            if(calendar == null)
            {
                calendar = Calendar.getInstance();
            }
            mTimePickerDialog.updateTime( calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE) );
            mTimePickerDialog.show();
        } else {
            Log.w("Unable to show the time picker dialog");
        }
    }

    private void showIntervalPicker() {
        Log.v("private void showIntervalPicker()");
        if (mTimeEdit.hasFocus() && !mIntervalPickerDialog.isShowing()) {
            if (mIgnoreTimeSet) {
                mIgnoreTimeSet = false;
                initIntervalPicker();
            }
            Editable editable = mTimeEdit.getText();

            String text =editable.toString();
            // Interval text is read as "h:mm" or "h:mm:ss": " 12:05:30" gives 12, 5 and 30. Empty
            // text, text without a colon, or text with a part that is not an integer keeps all
            // zeros.
            String[] str = text.split(":");
            int hours = 0;
            int minutes = 0;
            int seconds = 0;
            try {
            if(str.length >= 2)
            {
                hours = Integer.valueOf(str[0].trim());
                minutes = Integer.valueOf(str[1].trim());
            }
            // With four or more parts, hours and minutes are still read but seconds stay zero.
            if(str.length == 3)
            {
                seconds = Integer.valueOf(str[2].trim());
            }
            } catch (NumberFormatException e) {
                // A bad part resets all three fields, even those that parsed before the failure.
                hours = 0;
                minutes = 0;
                seconds = 0;
            }

            mIntervalPickerDialog.updateTime(hours,minutes,seconds);
            mIntervalPickerDialog.show();
        } else {
            Log.w("Unable to show the interval picker dialog");
        }
    }

    private void initPickerDialog() {
        Log.v("private void initPickerDialog()");
        // Each call builds a new dialog whose listener routes set, clear and cancel back to this
        // controller. Only the activity's default formats are applied here, so callers apply the
        // var-type formats and the title themselves.
        mTimePickerDialog = new TimePickerDialog(mTimeEditNode.getApplication().getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Log.v("public void onTimeSet(view='", view, "', hourOfDay='", hourOfDay, "', minute='", minute, "')");
                updateValueFromTimePicker(hourOfDay, minute);
            }

            @Override
            public void onTimeCleared() {
                Log.v("public void onTimeCleared()");
                clearValue();
            }

            @Override
            public void onTimeCanceled() {
                Log.v("public void onTimeCleared()");
                cancelValue();
            }
        });
        mTimePickerDialog.initFormats(mTimeEditNode.getApplication().getActivity());
    }

    private void initIntervalPicker() {
        Log.v("private void initIntervalPicker()");
        // Each call replaces the interval picker. The title is set only when the container has
        // text, and formats always come from the container's var type.
        mIntervalPickerDialog = new IntervalPickerDialog(mTimeEditNode.getApplication().getActivity(), new IntervalPickerDialog.OnIntervalSetListener() {
            @Override
            public void onIntervalSet(NumberPicker mHourPicker, NumberPicker mMinutePicker, NumberPicker mSecondPicker, int hour, int minute, int second) {
                Log.v("public void onIntervalSet(mHourPicker='", mHourPicker, "', mMinutePicker='", mMinutePicker, "', mSecondPicker='", mSecondPicker, "', hour='", hour, "', minute='", minute, "', second='", second, "')");
                updateValueFromIntervalPicker(hour,minute,second);
            }

            @Override
            public void onIntervalCleared() {
                Log.v("public void onIntervalCleared()");
                clearValue();
            }

            @Override
            public void onIntervalCanceled() {
                Log.v("public void onIntervalCleared()");
                cancelValue();
            }
        });
        if(mContainerNode.hasAuiText()) {
            mIntervalPickerDialog.setTitle(mContainerNode.getAuiText());
        }
        mIntervalPickerDialog.initFormats(mTimeEditNode.getApplication(), mContainerNode.getAuiVarType());
    }

    @Override
    public AlertDialog getDialog() {
        // Once the interval picker exists, only it is reported, and only while it is showing; the
        // time picker is then never returned. Null means no picker is open.
        if( mIntervalPickerDialog != null ) {
            if(mIntervalPickerDialog.isShowing()) {
                return mIntervalPickerDialog;
            }
        }
        else if(mTimePickerDialog.isShowing()) {
            return mTimePickerDialog;
        }
        return null;
    }
}
