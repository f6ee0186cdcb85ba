/*
 * Binds a date-time value node to a spin-edit field that cannot be typed into; tapping it opens a
 * date-time picker dialog. Model values arrive as ISO strings; the dialog parses them and the
 * field shows them in locale form without running its text watchers. Picker results go the other
 * way: the ISO form is sent to the model and the field then shows the locale form. Attribute
 * changes reach onSetAttribute, which sets enablement, hint, visibility, styling, length limit and
 * picker formats. A text watcher fires a dialog-touched action when the shown value differs from
 * the model.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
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
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.DateTimeEditNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.DateTimePickerDialog;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.android.Log;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements IDialogContainer so callers can reach the picker through getDialog while it is
 * showing.
 */
public class DateTimeEditController extends AbstractFocusableController
		implements IDialogContainer, IDecorationController {

	private DateTimeEditNode mDateTimeEditNode;
	private FSpinnerEditText mDateTimeEdit;
	private IValueContainerNode mContainerNode;
	private IValueNode mValueNode;
	private DateTimePickerDialog mDateTimePickerDialog;
	private TextWatcherShift mTextWatcherShift;
	/**
	 * Created once around the edit field and installed as its only input filter; it is switched on
	 * only by a positive MAX_LENGTH attribute.
	 */
	private final InputFilterLength mInputFilterLength;

	/**
	 * Key under which the picker's own saved bundle is nested inside this controller's instance
	 * state.
	 */
	private static final String DATETIMEPICKER = "DATETIMEPICKER";

	public DateTimeEditController(DateTimeEditNode dateTimeEditNode, IValueContainerNode valueContainerNode,
			IValueNode valueNode) {
		super(dateTimeEditNode);

		Log.v("public DateTimeEditController(dateTimeEditNode='", dateTimeEditNode, "', valueContainerNode='",
				valueContainerNode, "', valueNode='", valueNode, "')");

		mDateTimeEditNode = dateTimeEditNode;
		mContainerNode = valueContainerNode;
		mValueNode = valueNode;

		Context context = mDateTimeEditNode.getApplication().getActivity();

		mDateTimeEdit = new FSpinnerEditText(context);
		mDateTimeEdit.setFocusableInTouchMode(true);

		mDateTimeEdit.setId(getNextViewId());

		// Starts disabled; the ACTIVE and DIALOG_TYPE attributes later enable it according to
		// isEditable.
		mDateTimeEdit.setEnabled(false);

		mDateTimeEdit.setEllipsize(TextUtils.TruncateAt.END);
		mDateTimeEdit.setLines(1);
		mDateTimeEdit.setAbstractController(this);

		mInputFilterLength = new InputFilterLength(mDateTimeEdit);
		mTextWatcherShift = new TextWatcherShift();

		// A chosen date goes through updateValueFromDateTimePicker and a clear goes through
		// clearValue; both notify the model before they change the shown text.
		mDateTimePickerDialog = new DateTimePickerDialog(context,
				new DateTimePickerDialog.OnDateTimeSetListener() {
					@Override
					public void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, int year,
							int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {

						Log.v("public void onDateTimeSet(datePicker='", datePicker, "', timePicker='",
								timePicker, "', year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='",
								dayOfMonth, "', hourOfDay='", hourOfDay, "', minute='", minute, "')");

						updateValueFromDateTimePicker(year, monthOfYear, dayOfMonth, hourOfDay, minute);
					}

					@Override
					public void onDateTimeCleared() {
						Log.v("public void onDateTimeCleared()");

						clearValue();
					}
				});

		// Formats come from the activity at first; a VAR_TYPE attribute re-initialises them for
		// the container's variable type.
		mDateTimePickerDialog.initFormats(mDateTimeEditNode.getApplication().getActivity());

		// A click only opens the picker when the field has focus and the picker is not already
		// open, as checked in showDateTimePicker.
		mDateTimeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Log.v("public void onClick(v='", v, "')");

				showDateTimePicker();
			}
		});

		mDateTimeEdit.setFilters(new InputFilter[] { mInputFilterLength });

		// With no cursor and TYPE_NULL input, the field requests no text input, so its text
		// changes only through the picker, the model or a restored state.
		mDateTimeEdit.setCursorVisible(false);
		mDateTimeEdit.setInputType(InputType.TYPE_NULL);

		addViewToParent(mDateTimeEditNode, this, mDateTimeEdit);
		registerListeners(mDateTimeEditNode.getParent(), mDateTimeEdit);
		// The watcher fires actions on text changes, so it is added only after the widget is fully
		// set up.
		registerDialogTouchedListener();
	}

	@Override
	public int getGridExtraWidth() {
		// Horizontal padding the grid must add to a cell so the text area keeps its full width;
		// the height counterpart below uses vertical padding.
		return mDateTimeEdit.getPaddingLeft() + mDateTimeEdit.getPaddingRight();
	}

	@Override
	public int getGridExtraHeight() {
		return mDateTimeEdit.getPaddingTop() + mDateTimeEdit.getPaddingBottom();
	}

	@Override
	public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

		super.onUpdateStyles(stylePseudoSelectors);
		// Each callback applies the style on OK status and otherwise restores the widget's
		// default, so a removed style reverts instead of leaving a stale colour, typeface or size.
		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From origin) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

				if (status == StylesManager.Status.OK) {
					StyleHelper.applyBackgroundColor(mDateTimeEdit, colorId, origin);
				} else {
					StyleHelper.restoreBackgroundColor(mDateTimeEdit, origin);
				}
			}

			@Override
			public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From origin) {
				Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

				if (status == StylesManager.Status.OK) {
					StyleHelper.applyTextColor(mDateTimeEdit, colorId, origin);
				} else {
					StyleHelper.restoreTextColor(mDateTimeEdit, origin);
				}
			}

			@Override
			public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
				Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

				if (status == StylesManager.Status.OK) {
					StyleHelper.applyTextTypeface(mDateTimeEdit, typeFace);
				} else {
					StyleHelper.restoreTextTypeface(mDateTimeEdit);
				}
			}

			@Override
			public void onTextFontSizeChanged(StylesManager.Status status, float fontSizeInPixels) {
				Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSizeInPixels, "')");

				if (status == StylesManager.Status.OK) {
					StyleHelper.applyTextFontSize(mDateTimeEdit, fontSizeInPixels);
				} else {
					StyleHelper.restoreTextFontSize(mDateTimeEdit);
				}
			}
		}, mDateTimeEditNode, this.mDateTimeEdit, StylesManager.Style.ALL);
	}

	@Override
	public void onSetAttribute(IAttributeNode attributeNode, AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
		case ACTIVE:
            // The placeholder wins over the comment as hint: with an empty placeholder and comment
            // "Due date", the hint is "Due date"; if both are empty the current hint stays. A
            // non-editable field has its hint cleared.
            final boolean isEditable = isEditable(mContainerNode);
            getView().setEnabled(isEditable);
            if (isEditable) {
                String placeHolder = mDateTimeEditNode.getAuiPlaceHolder();
                String comment = mDateTimeEditNode.getAuiComment();

                if (placeHolder == null || placeHolder.isEmpty()) {
                    if (comment != null && !comment.isEmpty()) {
                        mDateTimeEdit.setHint(comment);
                    }
                } else {
                    mDateTimeEdit.setHint(placeHolder);
                }
            } else {
                mDateTimeEdit.setHint("");
            }
            break;
		case DIALOG_TYPE:
			getView().setEnabled(isEditable(mContainerNode));
			break;
		case HIDDEN:
			// Any visibility other than VISIBLE uses GONE, so the hidden field takes no layout
			// space.
			if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
				mDateTimeEdit.setVisibility(View.GONE);
			} else {
				mDateTimeEdit.setVisibility(View.VISIBLE);
			}
			break;
		case BOLD:
			applyTypefaceStyle(mDateTimeEdit, Typeface.BOLD, mDateTimeEditNode.isAuiBold());
			break;
		case REVERSE:
		case COLOR:
			// REVERSE and COLOR share one branch. Normally the attribute colour goes to the text
			// and the background is restored; in reverse the colour, passed through
			// reverseBackgroundColor, goes to the background and the text colour is restored.
			if (!attributeNode.isAuiReverse()) {
				StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
				StyleHelper.applyTextColor(mDateTimeEdit, attributeNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE),
						StyleHelper.From.ATTRIBUTE);
			} else {
				StyleHelper.applyBackgroundColor(getView(),
						reverseBackgroundColor((AbstractNode) attributeNode, attributeNode.getAuiColor())
								.getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
				StyleHelper.restoreTextColor(mDateTimeEdit, StyleHelper.From.ATTRIBUTE);
			}
			break;
		case FONT_PITCH:
			AbstractNode.FontPitch fontPitch = mDateTimeEditNode.getAuiFontPitch();
			if (fontPitch == AbstractNode.FontPitch.FIXED) {
				applyTypeface(mDateTimeEdit, Typeface.MONOSPACE);
			} else {
				applyTypeface(mDateTimeEdit, Typeface.DEFAULT);
			}
			break;
		case UNDERLINE:
			if (attributeNode.isAuiUnderline()) {
				// OR sets and AND-NOT clears only the underline bit, leaving the other paint flags
				// as they were.
				mDateTimeEdit.setPaintFlags(mDateTimeEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			} else {
				mDateTimeEdit.setPaintFlags(mDateTimeEdit.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
			}
			break;
		case TEXT:
			// The container's text becomes the picker dialog's title.
			mDateTimePickerDialog.setTitle(mContainerNode.getAuiText());
			break;
		case SHIFT:
			switch (mDateTimeEditNode.getAuiShift()) {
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
			mDateTimeEdit.addTextWatcher(mTextWatcherShift);
			mTextWatcherShift.setInputType(mDateTimeEdit, mDateTimeEditNode.getAuiShift());
		// SHIFT has no break and falls through here, so a shift change also shows the current
		// value again with the new case conversion.
		case VALUE:
			final boolean isUpShift = (mDateTimeEditNode.getAuiShift() == AbstractNode.Shift.UP);
			final boolean isDownShift = (mDateTimeEditNode.getAuiShift() == AbstractNode.Shift.DOWN);

			String value = mValueNode.getAuiValue();

			// Up-shift converts to upper case and down-shift to lower case, both in the default
			// locale, before display.
			if (isUpShift) {
				value = value.toUpperCase(Locale.getDefault());
			} else if (isDownShift) {
				value = value.toLowerCase(Locale.getDefault());
			}

			// The value is shown without running watchers, so a model update does not come back as
			// a dialog-touched action.
			updateValueFromVM(value);
			break;
		case FORMAT:
			final String format = mDateTimeEditNode.getAuiFormat();

			if (format.toUpperCase(Locale.US).equals("YYYY-MM-DD HH:MM:SS")
					|| format.toUpperCase(Locale.US).equals("YYYY-MM-DD HH:MM")) {
			}

			break;
		case MAX_LENGTH:
			int maxLength = mDateTimeEditNode.getAuiMaxLength();
			// A zero or negative max length leaves the filter unchanged.
			if (maxLength > 0) {
				// In 12-hour format, leave room for the AM/PM marker and its separator
				if (!DateFormat.is24HourFormat(this.mDateTimeEditNode.getApplication().getActivity())) {
					DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
					String amPmString = symbols.getAmPmStrings()[Calendar.AM];
					int amPmLength = amPmString.length();
					// For example, a limit of 16 with an AM marker of "AM" becomes 16 + 2 + 1 =
					// 19.
					maxLength += (amPmLength+1);
				}

				this.mInputFilterLength.setMax(maxLength);
				this.mInputFilterLength.setEnabled(true);
			}

			break;

		case JUSTIFY:
			AbstractNode.TextJustify justify = mDateTimeEditNode.getAuiJustify();
			int gravity;
			// RIGHT maps to END and everything but CENTER maps to START, so alignment follows the
			// layout direction.
			switch (justify) {
				case RIGHT:
					gravity = Gravity.END;
					break;
				case CENTER:
					gravity = Gravity.CENTER_HORIZONTAL;
					break;
				default:
					gravity = Gravity.START;
					break;

			}

			mDateTimeEdit.setGravity(gravity);
			break;
		case VAR_TYPE:
			// After the formats are re-initialised, control falls into default, which only breaks.
			mDateTimePickerDialog.initFormats(mDateTimeEditNode.getApplication(), mContainerNode.getAuiVarType());
		default:
			break;
		}
	}

	@Override
	public FEditText getView() {
		return mDateTimeEdit;
	}

	@Override
	public View getView(String subIdRef, String subPart) {
		// A subPart that names one of the picker's buttons returns that button; any other subPart
		// returns the edit field itself.
		final Button button = this.mDateTimePickerDialog.getButton(subPart);
		if (button != null) {
			return button;
		} else {
			return this.getView();
		}
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		// The picker is dismissed before the field is detached, so no open dialog is left behind
		// after removal.
		this.mDateTimePickerDialog.dismiss();
		removeViewFromParent(this.mDateTimeEditNode, this.mDateTimeEdit);
	}

	@Override
	protected final void addCursorsChangeIfModified(ConfigureEvent userEvent) {
		Log.v("protected void addCursorsChangeIfModified(configureEvent='", userEvent, "')");

		// Selection start and end are compared with the model's cursor and cursor2; only the ones
		// that differ are added to the event.
		int cursor = this.mDateTimeEdit.getSelectionStart();
		int cursor2 = this.mDateTimeEdit.getSelectionEnd();

		if (cursor != this.mContainerNode.getAuiCursor()) {
			userEvent.add(AbstractNode.AttributeType.CURSOR, Integer.toString(cursor));
		}

		if (cursor2 != this.mContainerNode.getAuiCursor2()) {
			userEvent.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(cursor2));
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
		final Editable text = this.mDateTimeEdit.getText();
		// Converts the shown locale text back to ISO so it can be compared with getNodeValue; text
		// that does not parse, such as an empty field, is returned as it is.
		Calendar c = this.mDateTimePickerDialog.dateTimeLocaleStringToCalendar(text.toString());
		if (c == null) {
			return text.toString();
		}
		return this.mDateTimePickerDialog.dateToIsoDateString(c.getTime());
	}

	@Override
	public void registerDialogTouchedListener() {
		Log.v("public void registerDialogTouchedListener()");

		this.mDateTimeEdit.addTextWatcher(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count,
						"', after='", after, "')");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before,
						"', count='", count, "')");

				// The action is fired only when a dialog-touched node exists and the widget value
				// differs from the model; value and cursors are sent first so the action sees the
				// new value.
				ActionNode node = getDialogTouchedNode(DateTimeEditController.this.mDateTimeEditNode);
				if (hasWidgetValueChanged() && node != null) {
					sendValueAndCursorsIfModified();
					new ActionEvent(node).fire();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.v("public void afterTextChanged(s='", s, "')");
			}

		});
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		Log.v("public void onSaveInstanceState(state='", state, "')");

		Editable editable = this.mDateTimeEdit.getText();
		// The saved text is the locale display form, and restoring it skips the watchers so no
		// action is fired on restore.
		state.putString("WIDGET_VALUE", editable.toString());
		state.putBundle(DATETIMEPICKER, this.mDateTimePickerDialog.onSaveInstanceState());
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		Log.v("public void onRestoreInstanceState(state='", state, "')");

		this.mDateTimeEdit.setTextWithoutCallingWatchers(state.getString("WIDGET_VALUE"));
		this.mDateTimePickerDialog.onRestoreInstanceState(state.getBundle(DATETIMEPICKER));
	}

	private void updateValueFromDateTimePicker(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
		Log.v("private void updateValueFromDateTimePicker(year='", year, "', monthOfYear='", monthOfYear,
				"', dayOfMonth='", dayOfMonth, "', hour='", hour, "', minute='", minute, "')");

		Calendar calendar = Calendar.getInstance();

		// monthOfYear is zero-based as Calendar.set expects, and seconds are fixed at zero; the
		// calendar uses the default time zone.
		calendar.set(year, monthOfYear, dayOfMonth, hour, minute, 0);

		// The model gets the ISO form first, and only then does the field show the locale form of
		// the same moment.
		sendValueAndCursorIfModified(this.mDateTimePickerDialog.dateToIsoDateString(calendar.getTime()));
		this.mDateTimeEdit.setText(this.mDateTimePickerDialog.dateToLocaleDateString(calendar.getTime()));
	}

	private void clearValue() {
		Log.v("private void clearValue()");

		// Clearing sends an empty value to the model, then empties the shown text.
		sendValueAndCursorIfModified("");
		this.mDateTimeEdit.setText("");
	}

	public final void updateValueFromVM(String value) {
		Log.v("public void updateValueFromVM(value='", value, "')");

		// A value that does not parse as ISO, such as an empty string, is shown verbatim.
		Calendar c = this.mDateTimePickerDialog.dateTimeIsoStringToCalendar(value);

		if (c == null) {
			this.mDateTimeEdit.setTextWithoutCallingWatchers(value);
		} else {
			this.mDateTimeEdit.setTextWithoutCallingWatchers(this.mDateTimePickerDialog.dateToLocaleDateString(c.getTime()));
		}
	}

	private void showDateTimePicker() {
		Log.v("private void showDateTimePicker()");

		if (this.mDateTimeEdit.hasFocus() && !this.mDateTimePickerDialog.isShowing()) {
			final Editable text = this.mDateTimeEdit.getText();
			// The picker opens on the date in the field, or on the current time when the text does
			// not parse.
			Calendar c = this.mDateTimePickerDialog.dateTimeLocaleStringToCalendar(text.toString());

			if (c == null) {
				c = Calendar.getInstance();
			}

			this.mDateTimePickerDialog.updateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			this.mDateTimePickerDialog.show();
		} else {
			Log.w("Unable to show the date time picker dialog");
		}
	}

	private void hideDateTimePicker() {
		Log.v("private void hideDateTimePicker()");

		if (this.mDateTimePickerDialog.isShowing()) {
			this.mDateTimePickerDialog.hide();
		} else {
			Log.w("Unable to close the date time picker dialog");
		}
	}

	@Override
	public AlertDialog getDialog() {
		// Returns the picker only while it is showing and null otherwise, so callers see no dialog
		// once it is closed.
		if (this.mDateTimePickerDialog.isShowing()) {
			return this.mDateTimePickerDialog;
		}

		return null;
	}
}
