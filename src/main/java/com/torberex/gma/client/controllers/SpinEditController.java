/*
 * Shows a node's numeric value in a single-line text field that cannot be typed into, and lets the
 * user change it through a number picker dialog opened by clicking the field while it has focus.
 * The constructor builds the field and the dialog, adds the field to its parent view and hooks a
 * text watcher. onSetAttribute then maps each changed node attribute onto the field or the dialog,
 * and onUpdateStyles maps style results onto colors, typeface and font size. A number picked in
 * the dialog is sent with sendValueAndCursorIfModified before it is written into the field. Field
 * text and dialog state are saved to and restored from a Bundle.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.TextJustify;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.SpinEditNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.NumberPickerDialog;
import com.torberex.gma.client.widgets.NumberPickerDialog.OnNumberSetListener;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

/**
 * Controller of a spin edit widget: a read-only text field that opens a number picker dialog when
 * clicked.
 */
public final class SpinEditController extends AbstractFocusableController
        implements IDialogContainer, IDecorationController {

  private final SpinEditNode mSpinEditNode;
  private final IValueContainerNode mContainerNode;
  private final IValueNode mValueNode;
  private final FSpinnerEditText mEditText;
  /**
   * Length filter that is installed as the field's only input filter; MAX_LENGTH sets its limit
   * and SCROLL switches it on or off.
   */
  private final InputFilterLength mInputFilterLength;
  /**
   * Case-shifting watcher whose mode follows the node's SHIFT attribute; it is attached to the
   * field when SHIFT is handled.
   */
  private final TextWatcherShift mTextWatcherShift;
  /**
   * Picker built once in the constructor from the node's minimum, maximum and step; it also
   * supplies sub-part buttons to getView(String, String) and is dismissed in onRemoved.
   */
  private NumberPickerDialog mNumberPickerDialog;

  /**
   * Bundle key under which the dialog's own saved state is nested inside this controller's state.
   */
  private static final String NUMBER_PICKER = "NUMBER_PICKER";

  public SpinEditController(
      SpinEditNode spinEditNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
    super(spinEditNode);
    Log.v("public SpinEditController(spinEditNode='", spinEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

    mSpinEditNode = spinEditNode;
    mContainerNode = valueContainerNode;
    mValueNode = valueNode;
    mEditText = new FSpinnerEditText(getActivity());
    mEditText.setFocusableInTouchMode(true);
    mEditText.setId(getNextViewId());

    // The field starts disabled; the DIALOG_TYPE and ACTIVE attributes later enable it according
    // to isEditable on the container node.
    mEditText.setEnabled(false);
    mEditText.setEllipsize(TextUtils.TruncateAt.END);

    // No multi lines for edit widgets.
    mEditText.setLines(1);
    mEditText.setAbstractController(this);
    mEditText.setCursorVisible(false);
    // TYPE_NULL together with a null key listener stops the soft keyboard and hardware keys from
    // editing the text, so the text changes only through the picker, node values and restored
    // state.
    mEditText.setInputType(InputType.TYPE_NULL);
    mEditText.setKeyListener(null);

    mEditText.setGravity(Gravity.CENTER);

    // Font pitch is inherited: the nearest ancestor with FONT_PITCH set picks monospace or
    // default; if no ancestor has it, the field keeps the typeface it was created with.
    AbstractNode parentNode =
        mSpinEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
    if (parentNode != null) {
      if (FontPitch.fromDvmName(
              parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH)) == FontPitch.FIXED) {
        applyTypeface(mEditText, Typeface.MONOSPACE);
      } else {
        applyTypeface(mEditText, Typeface.DEFAULT);
      }
    }

    mInputFilterLength = new InputFilterLength(mEditText);
    mTextWatcherShift = new TextWatcherShift();

    // The listener routes each confirmed number to updateValueFromNumberPicker, which both sends
    // it and displays it.
    mNumberPickerDialog =
        new NumberPickerDialog(
            getActivity(),
            new OnNumberSetListener() {
              @Override
              public void onNumberSet(NumberPicker numberPicker, int number) {
                Log.v("public void onNumberSet(numberPicker='", numberPicker, "', number='", number, "')");
                updateValueFromNumberPicker(number);
              }
            },
            mSpinEditNode.getAuiValueMin(),
            mSpinEditNode.getAuiValueMax(),
            mSpinEditNode.getStep());
    // A click only asks for the picker; showNumberPicker decides whether it may actually open.
    mEditText.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.v("public void onClick(v='", v, "')");
            showNumberPicker();
          }
        });
    // setFilters replaces the field's filter array, so the length filter is the only one in
    // effect.
    mEditText.setFilters(new InputFilter[] {mInputFilterLength});

    // The view is attached and listeners are registered only after the field, filter and dialog
    // exist, because the listeners and the dialog-touched watcher use them.
    addViewToParent(mSpinEditNode, this, mEditText);
    registerListeners(mSpinEditNode.getParent(), mEditText);
    registerDialogTouchedListener();
  }

  /**
   * Extra grid size is the field's horizontal padding, e.g. 8 left plus 8 right gives 16.
   */
  @Override
  public int getGridExtraWidth() {
    return mEditText.getPaddingLeft() + mEditText.getPaddingRight();
  }

  @Override
  public int getGridExtraHeight() {
    return mEditText.getPaddingTop() + mEditText.getPaddingBottom();
  }

  @Override
  public void onUpdateStyles(final StylePseudoSelector... stylePseudoSelectors) {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
    super.onUpdateStyles(stylePseudoSelectors);

    // All style kinds are requested; each callback applies the style value when the status is OK
    // and otherwise restores the default for that style source.
    getStylesManager()
        .apply(
            new OnStyleChangedListener() {
              @Override
              public void onBackgroundColorChanged(
                  Status status, int colorId, From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == Status.OK) {
                  StyleHelper.applyBackgroundColor(mEditText, colorId, from);
                } else {
                  StyleHelper.restoreBackgroundColor(mEditText, from);
                }
              }

              @Override
              public void onTextColorChanged(Status status, int colorId, From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == Status.OK) {
                  StyleHelper.applyTextColor(mEditText, colorId, from);
                } else {
                  StyleHelper.restoreTextColor(mEditText, from);
                }
              }

              @Override
              public void onTextTypefaceChanged(Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == Status.OK) {
                  StyleHelper.applyTextTypeface(mEditText, typeFace);
                } else {
                  StyleHelper.restoreTextTypeface(mEditText);
                }
              }

              @Override
              public void onTextFontSizeChanged(Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == Status.OK) {
                  StyleHelper.applyTextFontSize(mEditText, fontSize);
                } else {
                  StyleHelper.restoreTextFontSize(mEditText);
                }
              }
            },
            mSpinEditNode,
            mEditText,
            StylesManager.Style.ALL);
  }

  @Override
  public final FEditText getView() {
    return mEditText;
  }

  @Override
  public View getView(String subIdRef, String subPart) {
    // A sub-part that names one of the dialog's buttons resolves to that button; any other
    // sub-part resolves to the text field itself.
    Button subView = mNumberPickerDialog.getButton(subPart);
    if (subView != null) {
      return subView;
    }

    return getView();
  }

  @Override
  public final void onSetAttribute(IAttributeNode node, AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
    switch (attributeType) {
      // DIALOG_TYPE and ACTIVE both recompute whether the field is enabled from the container
      // node.
      case DIALOG_TYPE:
        getView().setEnabled(isEditable(mContainerNode));
        break;
      case ACTIVE:
        getView().setEnabled(isEditable(mContainerNode));
        break;
      case COLOR:
      case REVERSE:
        // Reverse swaps where the attribute color goes: without it the color is applied to the
        // text and the background is restored; with it a reversed background color is applied and
        // the text color is restored.
        if (!node.isAuiReverse()) {
          StyleHelper.restoreBackgroundColor(getView(), From.ATTRIBUTE);
          StyleHelper.applyTextColor(
              mEditText, node.getAuiColor().getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
        } else {
          StyleHelper.applyBackgroundColor(
              getView(),
              reverseBackgroundColor((AbstractNode) node, node.getAuiColor())
                  .getColorId(From.ATTRIBUTE),
              From.ATTRIBUTE);
          StyleHelper.restoreTextColor(mEditText, From.ATTRIBUTE);
        }
        break;
      case BOLD:
        applyTypefaceStyle(mEditText, Typeface.BOLD, mSpinEditNode.isAuiBold());
        break;
      case FONT_PITCH:
        FontPitch fontPitch = mSpinEditNode.getAuiFontPitch();
        if (fontPitch == FontPitch.FIXED) {
          applyTypeface(mEditText, Typeface.MONOSPACE);
        } else {
          applyTypeface(mEditText, Typeface.DEFAULT);
        }
        break;
      case HIDDEN:
        if (mContainerNode.getAuiHidden() != Visibility.VISIBLE) {
          mEditText.setVisibility(View.GONE);
        } else {
          mEditText.setVisibility(View.VISIBLE);
        }
        break;
      case MAX_LENGTH:
        int maxLength = mSpinEditNode.getAuiMaxLength();
        // A maximum length of zero or less leaves the filter untouched, including whether it is
        // enabled.
        if (maxLength > 0) {
          mInputFilterLength.setMax(maxLength);
          mInputFilterLength.setEnabled(! mSpinEditNode.isAuiScroll());
        }
        break;
      case VALUE:
        // The displayed value is upper- or lower-cased in the default locale per the node's shift;
        // it is written with setTextWithoutCallingWatchers, unlike the picker path, which uses
        // setText.
        boolean isUpshift = mSpinEditNode.getAuiShift() == AbstractNode.Shift.UP;
        boolean isDownShift = mSpinEditNode.getAuiShift() == AbstractNode.Shift.DOWN;

        String value = mValueNode.getAuiValue();
        if (isUpshift) {
          value = value.toUpperCase(Locale.getDefault());
        } else if (isDownShift) {
          value = value.toLowerCase(Locale.getDefault());
        }
        mEditText.setTextWithoutCallingWatchers(value);
        break;
      case SHIFT:
        // Node shift values other than UP and DOWN map to no shifting.
        switch (mSpinEditNode.getAuiShift()) {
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
        mEditText.addTextWatcher(mTextWatcherShift);
        mTextWatcherShift.setInputType(mEditText, mSpinEditNode.getAuiShift());
        break;
      case UNDERLINE:
        if (node.isAuiUnderline()) {
          // The underline bit is set with OR and cleared with AND-NOT so the other paint flags are
          // kept.
          mEditText.setPaintFlags(mEditText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
          mEditText.setPaintFlags(mEditText.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }
        break;
      case TEXT:
        // The container's TEXT becomes the picker dialog's title rather than text in the field.
        mNumberPickerDialog.setTitle(mContainerNode.getAuiText());
        break;
      case JUSTIFY:
        int gravity;
        TextJustify textJustify = mSpinEditNode.getAuiJustify();
        // RIGHT maps to END, CENTER to CENTER_HORIZONTAL and any other justification to START;
        // this replaces the CENTER gravity set in the constructor.
        switch (textJustify) {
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
        mEditText.setGravity(gravity);
        break;

      case SCROLL:
          // disable hard limit on intra-field input if we're scrolling.
          mInputFilterLength.setEnabled(! mSpinEditNode.isAuiScroll());
        break;

      default:
        break;
    }
  }

  @Override
  public final void onRemoved() {
    Log.v("public void onRemoved()");
    // The picker is dismissed before the view is removed, so a dialog opened for this widget
    // closes with it.
    mNumberPickerDialog.dismiss();
    removeViewFromParent(mSpinEditNode, mEditText);
  }

  @Override
  protected final void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
    Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");
    // Selection start and end are compared separately with CURSOR and CURSOR2, and only the
    // differing ones are added; e.g. selection 3..3 against node cursors 0 and 3 adds only
    // CURSOR=3.
    int cursor1 = mEditText.getSelectionStart();
    int cursor2 = mEditText.getSelectionEnd();
    if (cursor1 != mContainerNode.getAuiCursor()) {
      configureEvent.add(AttributeType.CURSOR, Integer.toString(cursor1));
    }
    if (cursor2 != mContainerNode.getAuiCursor2()) {
      configureEvent.add(AttributeType.CURSOR2, Integer.toString(cursor2));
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
    // Null field text counts as an empty value.
    return mEditText.getText() != null ? mEditText.getText().toString() : "";
  }

  @Override
  public void registerDialogTouchedListener() {
    Log.v("public void registerDialogTouchedListener()");
    // On each text change, the value and cursors are sent first and the DIALOG TOUCHED action is
    // fired second, and only when the widget value differs from the node value and the node has
    // such an action.
    mEditText.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
            // Fire a DIALOG TOUCHED if the widget value changed.
            ActionNode actionNode = getDialogTouchedNode(mSpinEditNode);
            if (hasWidgetValueChanged() && actionNode != null) {
              sendValueAndCursorsIfModified();
              new ActionEvent(actionNode).fire();
            }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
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
    Editable currentText = mEditText.getText();
    // The field text is stored under WIDGET_VALUE and read back by onRestoreInstanceState.
    state.putString("WIDGET_VALUE", currentText.toString());
    state.putBundle(NUMBER_PICKER, mNumberPickerDialog.onSaveInstanceState());
  }

  @Override
  public void onRestoreInstanceState(Bundle state) {
    Log.v("public void onRestoreInstanceState(state='", state, "')");
    // Restored text goes in without calling watchers, and the dialog reads its own nested bundle.
    mEditText.setTextWithoutCallingWatchers(state.getString("WIDGET_VALUE"));
    mNumberPickerDialog.onRestoreInstanceState(state.getBundle(NUMBER_PICKER));
  }

  /**
   * Method called when the user selected a number from the number picker. The new number is sent to
   * the fglcomponent.
   *
   * @param number the selected number
   */
  private void updateValueFromNumberPicker(int number) {
    Log.v("private void updateValueFromNumberPicker(number='", number, "')");
    // Update the fglcomponent.
    sendValueAndCursorIfModified(String.valueOf(number));

    // Update the widget display.
    mEditText.setText(String.valueOf(number));
  }

  /** Display the number picker dialog if not already displayed and if this widget is focused. */
  private void showNumberPicker() {
    Log.v("private void showNumberPicker()");

    // Only display the dialog if :
    // - The widget is focused
    // - The dialog is not already showing.
    if (mEditText.hasFocus() && !mNumberPickerDialog.isShowing()) {

      // Get number from widget.
      mEditText.getText();
      // Text that is not a whole number falls back to 0, e.g. "42" opens the picker at 42, while
      // "" or "4.5" opens it at 0.
      int number = 0;
      try {
        number = Integer.parseInt(mEditText.getText().toString());
      } catch (NumberFormatException e) {
        // Nothing to do here.
      }

      mNumberPickerDialog.updateNumber(number);
      mNumberPickerDialog.show();
    } else {
      Log.w("Unable to show the number picker dialog");
    }
  }

  @Override
  public AlertDialog getDialog() {
    // The picker is reported as this controller's dialog only while it is showing; otherwise the
    // result is null.
    AlertDialog dialog = null;

    if (mNumberPickerDialog.isShowing()) {
      dialog = mNumberPickerDialog;
    }

    return dialog;
  }

}
