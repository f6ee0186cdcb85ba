/*
 * Shows a date value from a VM-side node in a read-only text field, and lets the user change it
 * only through a date picker dialog. The constructor builds the field and the dialog, routes
 * clicks to showDatePicker and registers the focus and text listeners. onSetAttribute then reacts
 * to each node attribute change. For VALUE, the ISO text is passed to updateValueFromVM, which
 * shows it in the locale format and keeps the raw string in mDateFromVM to seed the picker. Going
 * the other way, a picked date is sent as an ISO string and shown as locale text, and
 * getWidgetValue parses the shown text back into ISO form for comparison and sending.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.DateEditNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.DatePickerDialog;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Binds one DateEditNode, its value container and its value node to a single FSpinnerEditText plus
 * a DatePickerDialog. The controller also exposes that dialog as its dialog and the field's
 * padding as extra grid size.
 */
public class DateEditController extends AbstractFocusableController implements IDialogContainer, IDecorationController
{
  /**
   * DatePickerDialog used by this dateEditController
   */
  private DatePickerDialog mDatePickerDialog;

  /**
   * FSpinnerEditText used in the GUI to show the value of the date
   * <p/>
   * Clicking in this, show the DatePickerDialog
   */
  private FSpinnerEditText mDateEdit;

  /**
   * Node associated the dateEdit
   */
  private DateEditNode mDateEditNode;

  /**
   * Node associated the value
   */
  private IValueNode mValueNode;

  /**
   * Node containing the value node
   * <p/>
   * We need this for the date type and cursor attribute
   */
  private IValueContainerNode mContainerNode;

  /**
   * DVMs expects to received the date in the following format "yyyy-MM-dd"
   */
  private SimpleDateFormat mDateFormat;

  /**
   * Date value as received from the VM
   */
  private String mDateFromVM;

  /**
   * Filter controlling the maximum <code>EditText</code> field length
   */
  private final InputFilterLength mInputFilterLength;

  /**
   * TextWatcher to apply the shift attribute to the <code>EditText</code> field
   */
  private final TextWatcherShift mTextWatcherShift;

  /**
   * The value node holds the date string, and the container node supplies cursors, hidden state,
   * var type and the dialog title. The view is fully configured before addViewToParent, and the
   * text watcher is registered last.
   */
  public DateEditController( final DateEditNode dateEditNode,
                             final IValueContainerNode valueContainerNode,
                             final IValueNode valueNode )
  {
    super(dateEditNode);

    Log.v( "public DateEditController(dateEditNode='", dateEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')" );

    mDateEditNode = dateEditNode;
    mContainerNode = valueContainerNode;
    mValueNode = valueNode;

    // DVMs expects to received the date in the following format
    mDateFormat = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );

    Context context = mDateEditNode.getApplication().getActivity();
    mDateEdit = new FSpinnerEditText( context );
    mDateEdit.setFocusableInTouchMode( true );
    mDateEdit.setId( getNextViewId() );
    // The field starts disabled; only the ACTIVE and DIALOG_TYPE attributes enable it, through
    // isEditable.
    mDateEdit.setEnabled( false );
    mDateEdit.setEllipsize( TextUtils.TruncateAt.END );
    mDateEdit.setLines( 1 );
    mDateEdit.setAbstractController( this );

    // Pitch comes from the nearest ancestor that has FONT_PITCH set. FIXED gives monospace and any
    // other pitch gives the default typeface. With no such ancestor the typeface is left
    // untouched.
    final AbstractNode parentNode =
      mDateEditNode.getFirstParentWithAttributeSet( AbstractNode.AttributeType.FONT_PITCH );
    if( parentNode != null )
    {
      final AbstractNode.FontPitch fontPitch =
        AbstractNode.FontPitch.fromDvmName( parentNode.getAttribute( AbstractNode.AttributeType.FONT_PITCH ) );
      if( fontPitch == AbstractNode.FontPitch.FIXED )
      {
        applyTypeface( mDateEdit, Typeface.MONOSPACE );
      }
      else
      {
        applyTypeface( mDateEdit, Typeface.DEFAULT );
      }
    }

    // The length filter is created here but only enabled by a positive MAX_LENGTH.
    mInputFilterLength = new InputFilterLength( mDateEdit );

    mTextWatcherShift = new TextWatcherShift();

    // The dialog reports back through two paths: a chosen date goes to updateValueFromDatePicker,
    // and a clear goes to clearValue. Both send the value to the VM and then rewrite the field
    // text.
    mDatePickerDialog =
      new DatePickerDialog( context, new DatePickerDialog.OnDateSetListener()
      {

        @Override
        public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
        {
          Log.v( "public void onDateSet(view='", view, "', year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='", dayOfMonth, "')" );

          updateValueFromDatePicker( year, monthOfYear, dayOfMonth );
        }

        @Override
        public void onDateCleared()
        {
          Log.v( "public void onDateCleared()" );

          clearValue();
        }
      } );
    // These are the initial display formats from the activity; a VAR_TYPE attribute later
    // re-initialises them from the container's var type.
    mDatePickerDialog.initFormats( mDateEditNode.getApplication().getActivity() );

    // A click only opens the picker if showDatePicker finds the field focused and the dialog not
    // already showing.
    mDateEdit.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public final void onClick( View v )
      {
        Log.v( "public void onClick(v='", v, "')" );

        showDatePicker();
      }
    } );

    mDateEdit.setFilters( new InputFilter[]{ mInputFilterLength } );

    // The DateEdit value can only be edited through the DatePickerDialog
    mDateEdit.setCursorVisible( false );
    // Means it's impossible to type
    mDateEdit.setInputType( InputType.TYPE_NULL );

    addViewToParent( mDateEditNode, this, mDateEdit );
    registerListeners( mDateEditNode.getParent(), mDateEdit );
    registerDialogTouchedListener();
  }

  /**
   * Sum of horizontal padding; for example, 12 left plus 12 right reports 24 extra grid pixels.
   */
  @Override
  public int getGridExtraWidth()
  {
    return mDateEdit.getPaddingLeft() + mDateEdit.getPaddingRight();
  }

  @Override
  public int getGridExtraHeight()
  {
    return mDateEdit.getPaddingTop() + mDateEdit.getPaddingBottom();
  }

  /**
   * Each style callback applies the new value when the status is OK, and otherwise restores the
   * widget's earlier value for that style.
   */
  @Override
  public void onUpdateStyles( final AbstractNode.StylePseudoSelector... stylePseudoSelectors )
  {
    Log.v( "public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')" );

    super.onUpdateStyles( stylePseudoSelectors );

    getStylesManager()
      .apply( new OnStyleChangedListener()
      {
        @Override
        public void onBackgroundColorChanged( final StylesManager.Status status, final int colorId, final StyleHelper.From from )
        {
          Log.v( "public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')" );

          if( status == StylesManager.Status.OK )
          {
            StyleHelper.applyBackgroundColor( mDateEdit, colorId, from );
          }
          else
          {
            StyleHelper.restoreBackgroundColor( mDateEdit, from );
          }
        }

        @Override
        public void onTextColorChanged( final StylesManager.Status status, final int colorId, final StyleHelper.From from )
        {
          Log.v( "public void onTextColorChanged(status='", status, "', colorId='", colorId, "')" );

          if( status == StylesManager.Status.OK )
          {
            StyleHelper.applyTextColor( mDateEdit, colorId, from );
          }
          else
          {
            StyleHelper.restoreTextColor( mDateEdit, from );

          }
        }

        @Override
        public void onTextTypefaceChanged( final StylesManager.Status status, final Typeface typeFace )
        {
          Log.v( "public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')" );

          if( status == StylesManager.Status.OK )
          {
            StyleHelper.applyTextTypeface( mDateEdit, typeFace );
          }
          else
          {
            StyleHelper.restoreTextTypeface( mDateEdit );
          }
        }

        @Override
        public void onTextFontSizeChanged( final StylesManager.Status status, final float fontSize )
        {
          Log.v( "public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')" );

          if( status == StylesManager.Status.OK )
          {
            StyleHelper.applyTextFontSize( mDateEdit, fontSize );
          }
          else
          {
            StyleHelper.restoreTextFontSize( mDateEdit );
          }
        }
      }, mDateEditNode, mDateEdit, StylesManager.Style.ALL );
  }

  /**
   * Each case re-reads the current attribute value from the nodes rather than caching it, so
   * calling it again for the same type is harmless apart from SHIFT re-adding its watcher.
   */
  @Override
  public void onSetAttribute( IAttributeNode node, AbstractNode.AttributeType attributeType )
  {
    Log.v( "public void onSetAttribute(attributeType='", attributeType, "')" );

    switch( attributeType )
    {
      case ACTIVE:
      {
        // When editable, the hint is chosen in order: a non-empty placeholder, then a non-empty
        // comment. If both are empty, the current hint is kept.
        final boolean edit = isEditable( mContainerNode );

        // The DateEdit must be disabled
        // in order to not received text and touch events
        getView().setEnabled( edit );

        if( edit == true )
        {
          final String placeHolder = mDateEditNode.getAuiPlaceHolder();
          final String comment = mDateEditNode.getAuiComment();

          if( placeHolder != null && !placeHolder.isEmpty() )
          {
            mDateEdit.setHint( placeHolder );
          }
          else
          {
            if( comment != null && !comment.isEmpty() )
            {
              mDateEdit.setHint( comment );
            }
          }
        }
        else
        {
          // No hint when disabled
          mDateEdit.setHint( "" );
        }

        break;
      }
      case DIALOG_TYPE:
      {
        getView().setEnabled( isEditable( mContainerNode ) );

        break;
      }
      case HIDDEN:
      {
        // Any visibility other than VISIBLE maps to GONE, so a hidden field also frees its layout
        // space.
        if( mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE )
        {
          mDateEdit.setVisibility( View.GONE );
        }
        else
        {
          mDateEdit.setVisibility( View.VISIBLE );
        }
        break;
      }
      case BOLD:
      {
        applyTypefaceStyle( mDateEdit, Typeface.BOLD, mDateEditNode.isAuiBold() );
        break;
      }
      case COLOR:
      case REVERSE:
      {
        // COLOR and REVERSE share one branch, so a change to either recomputes both colours.
        // Normally the background is restored and the text gets the node colour. In reverse, the
        // background gets the reversed colour and the text colour is restored.
        if( !node.isAuiReverse() )
        {
          StyleHelper.restoreBackgroundColor( getView(), StyleHelper.From.ATTRIBUTE );
          StyleHelper.applyTextColor( mDateEdit, node.getAuiColor().getColorId( StyleHelper.From.ATTRIBUTE ), StyleHelper.From.ATTRIBUTE );
        }
        else
        {
          StyleHelper.applyBackgroundColor( getView(), reverseBackgroundColor( (AbstractNode) node, node.getAuiColor() ).getColorId( StyleHelper.From.ATTRIBUTE ),
                                            StyleHelper.From.ATTRIBUTE );
          StyleHelper.restoreTextColor( mDateEdit, StyleHelper.From.ATTRIBUTE );
        }
        break;
      }
      case FONT_PITCH:
      {
        final AbstractNode.FontPitch fontPitch = mDateEditNode.getAuiFontPitch();
        if( fontPitch == AbstractNode.FontPitch.FIXED )
        {
          applyTypeface( mDateEdit, Typeface.MONOSPACE );
        }
        else
        {
          applyTypeface( mDateEdit, Typeface.DEFAULT );
        }
        break;
      }
      case UNDERLINE:
      {
        if( node.isAuiUnderline() )
        {
          // OR sets and AND-NOT clears only the underline bit, keeping the other paint flags.
          mDateEdit.setPaintFlags( mDateEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        }
        else
        {
          mDateEdit.setPaintFlags( mDateEdit.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) );
        }
        break;
      }
      // The container's text becomes the picker dialog's title, not the field's content.
      case TEXT:
      {
        // This is the Dialog title
        mDatePickerDialog.setTitle( mContainerNode.getAuiText() );
        break;
      }
      case SHIFT:
      {
        // Node shift UP and DOWN map to the watcher's UP and DOWN; any other shift maps to NONE.
        switch( mDateEditNode.getAuiShift() )
        {
          case UP:
          {
            mTextWatcherShift.setShift( TextWatcherShift.Shift.UP );
            break;
          }
          case DOWN:
          {
            mTextWatcherShift.setShift( TextWatcherShift.Shift.DOWN );
            break;
          }
          default:
          {
            mTextWatcherShift.setShift( TextWatcherShift.Shift.NONE );
            break;
          }
        }

        mDateEdit.addTextWatcher( mTextWatcherShift );
        mTextWatcherShift.setInputType( mDateEdit, mDateEditNode.getAuiShift() );
        break;
      }
      case VALUE:
      {
        // The value is case-shifted with the device locale before display. A date that fails ISO
        // parsing is therefore shown in its shifted form.
        boolean upperCase = mDateEditNode.getAuiShift() == AbstractNode.Shift.UP;
        boolean lowerCase = mDateEditNode.getAuiShift() == AbstractNode.Shift.DOWN;
        String value = mValueNode.getAuiValue();

        if( upperCase )
        {
          value = value.toUpperCase( Locale.getDefault() );
        }
        else if( lowerCase )
        {
          value = value.toLowerCase( Locale.getDefault() );
        }
        updateValueFromVM( value );
        break;
      }
      case MAX_LENGTH:
      {
        // Only positive lengths enable the filter; zero or negative leaves the filter in whatever
        // state it had.
        int maxLength = mDateEditNode.getAuiMaxLength();

        if( maxLength > 0 )
        {
          mInputFilterLength.setMax( maxLength );
          mInputFilterLength.setEnabled( true );
        }
        break;
      }
      case JUSTIFY:
      {
        // RIGHT maps to END and CENTER to CENTER_HORIZONTAL; every other justification falls back
        // to START.
        AbstractNode.TextJustify justify = mDateEditNode.getAuiJustify();
        int gravity;
        switch( justify )
        {
          case RIGHT:
          {
            gravity = Gravity.END;
            break;
          }
          case CENTER:
          {
            gravity = Gravity.CENTER_HORIZONTAL;
            break;
          }
          default:
          {
            gravity = Gravity.START;
            break;
          }
        }
        mDateEdit.setGravity( gravity );
        break;
      }
      case VAR_TYPE:
        // Reloads the dialog's date formats for the container's var type, which changes how values
        // are parsed and displayed from then on.
        mDatePickerDialog.initFormats( mDateEditNode.getApplication(), mContainerNode.getAuiVarType() );
        break;
    }
  }

  @Override
  public FEditText getView()
  {
    return mDateEdit;
  }

  /**
   * A sub-part naming one of the dialog's buttons resolves to that button; anything else resolves
   * to the text field.
   */
  @Override
  public View getView( String subIdRef, String subPart )
  {
    Button buttonPart = mDatePickerDialog.getButton( subPart );
    if( buttonPart != null )
    {
      return buttonPart;
    }
    return getView();
  }

  /**
   * The dialog is dismissed before the field is detached.
   */
  @Override
  public void onRemoved()
  {
    Log.v( "public void onRemoved()" );

    mDatePickerDialog.dismiss();
    removeViewFromParent( mDateEditNode, mDateEdit );
  }

  /**
   * Only cursors that differ from the container's values are added. For example, a selection of
   * 3..3 against aui cursors 0 and 0 adds CURSOR=3 and CURSOR2=3, while 0..0 adds nothing.
   */
  @Override
  protected final void addCursorsChangeIfModified( ConfigureEvent configureEvent )
  {
    Log.v( "protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')" );

    final int cursor1 = mDateEdit.getSelectionStart();
    final int cursor2 = mDateEdit.getSelectionEnd();

    if( cursor1 != mContainerNode.getAuiCursor() )
    {
      configureEvent.add( AbstractNode.AttributeType.CURSOR, Integer.toString( cursor1 ) );
    }
    if( cursor2 != mContainerNode.getAuiCursor2() )
    {
      configureEvent.add( AbstractNode.AttributeType.CURSOR2, Integer.toString( cursor2 ) );
    }
  }

  @Override
  protected final String getNodeValue()
  {
    return mValueNode.getAuiValue();
  }

  @Override
  protected final IValueNode getValueNode()
  {
    return mValueNode;
  }

  /**
   * For example, locale text the dialog can parse becomes its ISO date string. Text it cannot
   * parse is returned as shown, so an unparseable VM value compares equal to the node value.
   */
  @Override
  /*
   * The formated date must be returned
   * so, we need to convert the text shown in GUI and return an ISO formated time.
   */
  protected final String getWidgetValue()
  {
    Editable widgetValueEditable = mDateEdit.getText();

    Calendar date = mDatePickerDialog.dateLocaleStringToCalendar( widgetValueEditable.toString() );
    if( date == null )
    {
      // Parsing failed, don't convert it
      return widgetValueEditable.toString();
    }
    return mDatePickerDialog.dateToIsoDateString( date.getTime() );
  }

  /**
   * Every text change, including those from setText in this class, checks hasWidgetValueChanged.
   * The value and cursors are sent, then the action fired, only when the value differs and a
   * dialog-touched action node exists.
   */
  @Override
  public void registerDialogTouchedListener()
  {
    Log.v( "public void registerDialogTouchedListener()" );

    mDateEdit.addTextChangedListener( new TextWatcher()
    {
      public void beforeTextChanged( CharSequence s, int start, int count, int after )
      {
        Log.v( "public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')" );
      }

      public void onTextChanged( CharSequence s, int start, int before, int count )
      {
        Log.v( "public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')" );

        final ActionNode touchedActionNode = getDialogTouchedNode( mDateEditNode );
        if( hasWidgetValueChanged() == true )
        {
          if( touchedActionNode != null )
          {
            sendValueAndCursorsIfModified();
            new ActionEvent( touchedActionNode ).fire();
          }
        }
      }

      public void afterTextChanged( Editable s )
      {
        Log.v( "public void afterTextChanged(s='", s, "')" );
      }
    } );
  }

  /**
   * Bundle keys under which the field text and the dialog's nested state are stored.
   */
  private static final String DATEPICKER = "DATEPICKER";
  private static final String WIDGET_VALUE = "WIDGET_VALUE";

  /**
   * The field text is saved as shown (locale form), together with the dialog's own state bundle.
   */
  @Override
  public void onSaveInstanceState( Bundle state )
  {
    Log.v( "public void onSaveInstanceState(state='", state, "')" );

    // Save the EditText's content
    final Editable widgetValueEditable = mDateEdit.getText();
    state.putString( WIDGET_VALUE, widgetValueEditable.toString() );

    // Save the DatePickerDialog's state
    state.putBundle( DATEPICKER, mDatePickerDialog.onSaveInstanceState() );
  }

  /**
   * The text goes back through setTextWithoutCallingWatchers instead of setText, so it does not
   * pass through the onTextChanged path registered above. The dialog then restores its nested
   * bundle.
   */
  @Override
  public void onRestoreInstanceState( Bundle state )
  {
    Log.v( "public void onRestoreInstanceState(state='", state, "')" );

    // Restore the EditText's content
    final String value = state.getString( WIDGET_VALUE );
    mDateEdit.setTextWithoutCallingWatchers( value );

    // Restore the DatePickerDialog's state
    mDatePickerDialog.onRestoreInstanceState( state.getBundle( DATEPICKER ) );
  }

  /**
   * Send the value to DVMs if it have changed
   * Update the value on the widget.
   */
  private void updateValueFromDatePicker( int year, int monthOfYear, int dayOfMonth )
  {
    // Calendar.getInstance keeps the current time of day and only the date fields are set. The
    // month is zero-based, so (2024, 0, 15) is January 15 and is sent as the ISO string for that
    // day. The ISO value is sent before the field shows the locale form.
    Log.v( "private void updateValueFromDatePicker(year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='", dayOfMonth, "')" );

    Calendar calendar = Calendar.getInstance();
    calendar.set( year, monthOfYear, dayOfMonth );
    sendValueAndCursorIfModified( mDatePickerDialog.dateToIsoDateString( calendar.getTime() ) );
    mDateEdit.setText( mDatePickerDialog.dateToLocaleDateString( calendar.getTime() ) );
  }

  /**
   * Send an empty value to DVMs if it have changed
   * And remove the value from the widget.
   */
  private void clearValue()
  {
    // The empty string is sent first, then the field is emptied, which also runs the text watcher.
    Log.v( "private void clearValue()" );

    sendValueAndCursorIfModified( "" );
    mDateEdit.setText( "" );
  }

  /**
   * Update the value received from DVMs
   * And set the value to the GUI
   */
  public final void updateValueFromVM( String value )
  {
    // The raw string is kept even when it fails to parse, and later seeds showDatePicker.
    Log.v( "public void updateValueFromVM(value='", value, "')" );

    mDateFromVM = value;
    Calendar date = mDatePickerDialog.dateIsoStringToCalendar( mDateFromVM );
    if( date == null )
    {
      // Parsing failed, don't convert it
      mDateEdit.setText( value );
    }
    else
    {
      mDateEdit.setText( mDatePickerDialog.dateToLocaleDateString( date.getTime() ) );
    }
  }

  /**
   * Show the DatePickerDialog if not already displayed
   */
  private void showDatePicker()
  {
    // The dialog opens only when the field has focus and the dialog is not already showing;
    // otherwise just a warning is logged.
    Log.v( "private void showDatePicker()" );

    // The seed is the last VM date, or today formatted yyyy-MM-dd when none has been received. If
    // that string does not parse, the current time is used instead.
    if( mDateEdit.hasFocus() == true && mDatePickerDialog.isShowing() == false )
    {
      // If mDateFromVM date is null, then set the current date from the device
      String isoDate = mDateFromVM != null ? mDateFromVM : mDateFormat.format( Calendar.getInstance().getTime() );
      // A new calendar is initialized with the previous value or currentTime
      Calendar calendar = mDatePickerDialog.dateIsoStringToCalendar( isoDate );

      if( calendar == null )
      {
        calendar = Calendar.getInstance();
      }

      // Update the calendar before showing the dialog
      mDatePickerDialog.updateTime( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DAY_OF_MONTH ) );

      mDatePickerDialog.show();
    }
    else
    {
      Log.w( "Unable to show the date picker dialog" );
    }
  }

  @SuppressWarnings("unused")
  private void hideDatePicker()
  {
    Log.v( "private void hideDatePicker()" );

    if( mDatePickerDialog.isShowing() == true )
    {
      mDatePickerDialog.hide();
    }
    else
    {
      Log.w( "Unable to close the date picker dialog" );
    }
  }

  /**
   * Returns the dialog only while it is showing; otherwise null.
   */
  @Override
  public AlertDialog getDialog()
  {
    if( mDatePickerDialog.isShowing() == true )
    {
      return mDatePickerDialog;
    }
    return null;
  }

  /**
   * The field takes no typed input, so gaining focus hides any soft keyboard after the superclass
   * handles the focus change.
   */
  @Override
  public void onFocusedChanged(boolean polarity)
  {
    Log.v( "public void onFocused(polarity='", polarity, "')" );
    super.onFocusedChanged( polarity );

    if( polarity == true )
    {
      // Hide the soft keyboard when the field gets the focus
      ActivityHelper.hideSoftKeyboard( getActivity() );
    }
  }
}
