/*
 * Builds and drives an Android text field paired with an image button, keeping both in step with a
 * ButtonEditNode and the container and value nodes passed in. The constructor inflates the layout,
 * sets up the edit, attaches the length filter and watchers, and registers listeners.
 * onSetAttribute pushes each changed model attribute into the views. getValueToSend,
 * addCursorsChangeIfModified and the dialog-touched watcher carry widget state back out as events.
 * The button fires an ActionEvent on click, or on a later focus gain when setButtonPressed(true)
 * was called first; the mButtonPressed flag links those two paths.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torberex.gma.client.cache.DrawableFactory.LoadedBy;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.DialogType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.RuntimeStatus;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.TextJustify;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.ButtonEditNode;
import com.torberex.gma.client.model.CompleterNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherAutoNext;
import com.torberex.gma.client.widgets.TextWatcherPicture;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.client.widgets.TextWatcherShift.Shift;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.UriHelper;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.text.DecimalFormatSymbols;

/**
 * Besides the focus handling it inherits, the controller receives loaded drawables for the button,
 * hands the edit and its completer to completion code, and reports the extra size the grid must
 * allow around the text.
 */
public class ButtonEditController extends AbstractFocusableController
implements IDrawableRequester, ICompletableController, IDecorationController
{
    private ButtonEditNode mButtonEditNode;
    private LinearLayout mButtonEdit;
    private FEditText mEdit;
    private ImageView mButton;
    /**
     * Created once and only attached to the edit when a SHIFT attribute arrives; later SHIFT
     * changes update its mode in place.
     */
    private final TextWatcherShift mTextWatcherShift;

    private IValueNode mValueNode;
    private IValueContainerNode mContainerNode;
    /**
     * The edit's only InputFilter; MAX_LENGTH sets its limit and both MAX_LENGTH and SCROLL switch
     * it on or off.
     */
    private final InputFilterLength mInputFilterLength;
    /**
     * Attached to the edit only when a PICTURE attribute is set.
     */
    private final TextWatcherPicture mTextWatcherPicture;
    /**
     * Attached on AUTO_NEXT, which removes it first so it is registered at most once.
     */
    private final TextWatcherAutoNext mTextWatcherAutoNext;
    /**
     * Set from outside through setButtonPressed and cleared on the next focus gain in
     * onFocusedChangedByMotionEvent.
     */
    private boolean mButtonPressed;

    /**
     * The layout is inflated with a null root, which the lint suppression covers; the view only
     * joins the hierarchy through addViewToParent near the end.
     */
    @SuppressLint("InflateParams")
    public ButtonEditController(final ButtonEditNode buttonEditNode, final IValueContainerNode valueContainerNode, final IValueNode valueNode)
    {
        super(buttonEditNode);

        Log.v("public ButtonEditController(buttonEditNode='", buttonEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        mButtonEditNode = buttonEditNode;
        mValueNode = valueNode;
        mContainerNode = valueContainerNode;

        LayoutInflater inflater = mButtonEditNode.getApplication().getActivity().getLayoutInflater();
        mButtonEdit = (LinearLayout) inflater.inflate(R.layout.gma_widget_button_edit, null);

        mButton = (ImageView) mButtonEdit.findViewById(R.id.buttonEditButton);
        mEdit = (FEditText) mButtonEdit.findViewById(R.id.buttonEditEdit);

        // Replaces the id the inflated layout gave the edit with one from getNextViewId.
        mEdit.setId(getNextViewId());
        mEdit.setSingleLine(true);
        mEdit.setEllipsize(TruncateAt.END);
        mEdit.setLines(1);
        mEdit.setAbstractController(this);
        // The edit starts disabled; only the ACTIVE and NOT_EDITABLE attribute branches enable it.
        mEdit.setEnabled(false);
        // Default arrow icon, kept until onDrawableRetrieved gets a non-null image.
        mButton.setImageDrawable(new GeneroIconicsDrawable(getActivity()).icon(MaterialDesignIconic.Icon.gmi_arrow_right).color(Color.GRAY));
        mButton.setContentDescription("Default Image");

        // Uses the pitch of the nearest node that sets FONT_PITCH; when none does, the typeface
        // stays as inflated until a FONT_PITCH attribute arrives.
        AbstractNode parentNode = mButtonEditNode.getFirstParentWithAttributeSet(AttributeType.FONT_PITCH);
        if ( parentNode != null ) {
            FontPitch fontPitch = FontPitch.fromDvmName(parentNode.getAttribute(AttributeType.FONT_PITCH));
            if(fontPitch == FontPitch.FIXED) {
                applyTypeface(mEdit, Typeface.MONOSPACE);
            } else {
                applyTypeface(mEdit, Typeface.DEFAULT);
            }
        }

        mTextWatcherShift = new TextWatcherShift();
        mInputFilterLength = new InputFilterLength(mEdit);

        mTextWatcherPicture = new TextWatcherPicture(mEdit);
        mTextWatcherAutoNext = new TextWatcherAutoNext(buttonEditNode);
        // setFilters replaces the whole filter array, so the length filter is the only filter on
        // the edit.
        mEdit.setFilters(new InputFilter[] { mInputFilterLength });

        // Action button
        mButton.setId(getNextViewId());
        mButton.setEnabled(false);
        // ImageView alpha runs from 0 to 255, so 100 dims the disabled button to about 39 percent;
        // setButtonEnabled switches between 100 and 255.
        mButton.setAlpha(100);
        // A click fires the node's action only while that action is active.
        mButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");

                // Handle the behavior when button action view is pressed
                if (mButtonEditNode.isActionActive()){
                    new ActionEvent(mButtonEditNode).fire();
                }
            }
        });

        registerListeners(mButtonEditNode.getParent(), mEdit);
        registerListeners(mButtonEditNode.getParent(), mButton);
        addViewToParent(mButtonEditNode, this, mButtonEdit);

        // Registered last, after the edit is in its parent, so text changes from then on can reach
        // the dialog-touched action.
        registerDialogTouchedListener();
    }

    @Override
    public int getGridExtraWidth()
    {
        // Horizontal padding of the edit plus the button's current width; for example paddings 8
        // and 8 with a 48 pixel button give 64. The button width is 0 until it has been laid out.
        return (mEdit.getPaddingLeft() + mEdit.getPaddingRight()) + mButton.getWidth();
    }

    @Override
    public int getGridExtraHeight()
    {
        // Only the edit's vertical padding counts; the button's height is not added.
        return (mEdit.getPaddingTop() + mEdit.getPaddingBottom());
    }

    @Override
    public void onUpdateStyles(final StylePseudoSelector ... stylePseudoSelectors)
    {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);

        // Background styles go to the whole container and text styles to the edit; an OK status
        // applies the style value, any other status restores the default for that style.
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from)
            {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mButtonEdit, colorId, from);
                } else  {
                    StyleHelper.restoreBackgroundColor(mButtonEdit, from);
                }
            }
        }, mButtonEditNode, mButtonEdit, StylesManager.Style.BACKGROUND);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, From from)
            {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mEdit, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mEdit, from);
                }
            }
            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace)
            {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mEdit, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mEdit);
                }
            }
            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize)
            {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mEdit, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(mEdit);
                }
            }
        }, mButtonEditNode, mEdit, StylesManager.Style.TEXT);
    }

    @Override
    public FEditText getEdit()
    {
        return mEdit;
    }

    @Override
    public CompleterController getCompleterController()
    {
        CompleterController controller = null;
        // Only the first CompleterNode child is used; with no such child the method returns null.
        if( mButtonEditNode.getChildren(CompleterNode.class).iterator().hasNext() ) {
            CompleterNode completerNode = mButtonEditNode.getChildren(CompleterNode.class).iterator().next();
            controller = completerNode.getController();
        }
        return controller;
    }

    @Override
    public LinearLayout getView()
    {
        return mButtonEdit;
    }

    @Override
    public View getView(String subIdRef, String subPart)
    {
        View view = null;
        if (subIdRef.equals("ButtonEdit_BUTTON"))
        {
            view = mButton;
        }
        else if (subIdRef.equals("ButtonEdit_FIELD"))
        {
            view = mEdit;
        }
        else
        {
            view = getView();
        }
        return view;
    }

    @Override
    public void onSetAttribute(final IAttributeNode node, final AttributeType attributeType)
    {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType)
        {
        case ACTION_ACTIVE:
            // The button is enabled only when both the container and the node's action are active.
            setButtonEnabled(mContainerNode.isAuiActive() && mButtonEditNode.isActionActive());
            break;
        case NAME:
            // The name comes from the node, or from the container when the node has none; the
            // layout gets a "LAYOUT_" prefix, so the name "city" gives "LAYOUT_city".
            mEdit.setContentDescription(mButtonEditNode.hasAuiName()?mButtonEditNode.getAuiName():mContainerNode.getAuiName());
            mButtonEdit.setContentDescription("LAYOUT_"+(mButtonEditNode.hasAuiName()?mButtonEditNode.getAuiName():mContainerNode.getAuiName()));
            break;
        case VAR_TYPE:
        case KEYBOARD_HINT:
            // This branch uses setRawInputType, which changes the input type without touching the
            // text transformation; the IS_PASSWORD branch uses setInputType instead.
            final int inputTypeFromVarType = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(), mButtonEditNode.getAuiKeyboardHint());
            final boolean isNumeric = isInputNumeric(mContainerNode.getAuiVarType(), mButtonEditNode.getAuiKeyboardHint());
            // The password variation is picked to match the input class, numeric or text, that the
            // var type and keyboard hint lead to.
            final int baseType = (isNumeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);

            if (mButtonEditNode.isAuiIsPassword()) {
                mEdit.setRawInputType(inputTypeFromVarType | baseType);
            } else {
                mEdit.setRawInputType(inputTypeFromVarType);
            }
            break;
        case IS_PASSWORD:
            final int inputTypeFromVarType2 = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(), mButtonEditNode.getAuiKeyboardHint());
            final boolean isNumeric2 = isInputNumeric(mContainerNode.getAuiVarType(), mButtonEditNode.getAuiKeyboardHint());
            final int baseType2 = (isNumeric2 ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);

            if (mButtonEditNode.isAuiIsPassword()) {
                mEdit.setInputType(inputTypeFromVarType2 | baseType2);
            } else {
                // Turning the password off clears both variation bits from the current type and
                // keeps the other flags.
                mEdit.setInputType(mEdit.getInputType() & ~(InputType.TYPE_NUMBER_VARIATION_PASSWORD) & ~(InputType.TYPE_TEXT_VARIATION_PASSWORD));
            }
            break;
        case ACTIVE:
            // While the container is editable, NOT_EDITABLE decides whether the edit is enabled,
            // and the action-active flag decides the button. The placeholder is preferred as the
            // hint and the comment used otherwise: an empty placeholder with comment "Pick" gives
            // the hint "Pick", and if both are empty the hint is left as it was. When the
            // container is not editable, everything is disabled and the hint cleared.
            if (isEditable(mContainerNode)) {
                mEdit.setEnabled(!mButtonEditNode.isAuiNotEditable());
                if (mButtonEditNode.isAuiNotEditable()) {
                    resetCursor(mEdit);
                } else {
                    handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
                }
                // Only the enabled state changes here; the alpha stays whatever setButtonEnabled
                // set last.
                mButton.setEnabled(mButtonEditNode.isAuiActionActive());

                final String placeholder = mButtonEditNode.getAuiPlaceHolder();
                final String comment = mButtonEditNode.getAuiComment();
                if(placeholder != null && !placeholder.isEmpty()){
                    mEdit.setHint(placeholder);
                }else if (comment != null && !comment.isEmpty()){
                    mEdit.setHint(comment);
                }
            } else {
                mEdit.setEnabled(false);
                resetCursor(mEdit);
                mButton.setEnabled(false);
                mEdit.setHint("");
            }
            break;
        case NOT_EDITABLE:
            mEdit.setEnabled(!mButtonEditNode.isAuiNotEditable());
            if (mButtonEditNode.isAuiNotEditable()) {
                resetCursor(mEdit);
            } else {
                handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
            }
            break;
        case FONT_PITCH:
            FontPitch fontPitch = mButtonEditNode.getAuiFontPitch();
            if(fontPitch == FontPitch.FIXED) {
                applyTypeface(mEdit, Typeface.MONOSPACE);
            } else {
                applyTypeface(mEdit, Typeface.DEFAULT);
            }
            break;
        case UNDERLINE:
            if (node.isAuiUnderline()) {
                mEdit.setPaintFlags(mEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                mEdit.setPaintFlags(mEdit.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG));
            }
            break;
        case SHIFT:
            // UP and DOWN map to the watcher's modes; any other shift value maps to NONE.
            switch (mButtonEditNode.getAuiShift()) {
            case UP:
                mTextWatcherShift.setShift(Shift.UP);
                break;
            case DOWN:
                mTextWatcherShift.setShift(Shift.DOWN);
                break;
            default:
                mTextWatcherShift.setShift(Shift.NONE);
                break;
            }
            mEdit.addTextWatcher(mTextWatcherShift);
            mTextWatcherShift.setInputType(mEdit, mButtonEditNode.getAuiShift());
            break;
        case DIALOG_TYPE:
            // The value is applied again because the separator conversion in the VALUE branch
            // depends on the dialog type being INPUT.
            mButtonEdit.setEnabled(isEditable(mContainerNode));
            onSetAttribute(AttributeType.VALUE);

            if (!(isEditable(mContainerNode))) {
                resetCursor(mEdit);
            } else {
                handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
            }
            break;
        case CURSOR:
        case CURSOR2:
            // Cursors from the model are applied only while the edit is editable.
            if(!mButtonEditNode.isAuiNotEditable() ) {
                int cursor = mContainerNode.getAuiCursor();
                int cursor2 = mContainerNode.getAuiCursor2();
                handleCursor(mEdit, cursor, cursor2);
            }
            break;
        case HIDDEN:
            // Any visibility other than VISIBLE uses GONE, so the hidden widget takes no layout
            // space.
            if (mContainerNode.getAuiHidden() != Visibility.VISIBLE) {
                mButtonEdit.setVisibility(View.GONE);
            } else {
                mButtonEdit.setVisibility(View.VISIBLE);
            }
            break;
        case TEXT:
            // TEXT is shown as the hint and replaces the placeholder or comment hint until ACTIVE
            // runs again.
            mEdit.setHint(mButtonEditNode.getAuiText());
            break;
        case BOLD:
            applyTypefaceStyle(mEdit, Typeface.BOLD, mButtonEditNode.isAuiBold());
            break;
        case MAX_LENGTH:
            final int maxLength = mButtonEditNode.getAuiMaxLength();
            // A limit of 0 or less leaves the filter unchanged; with scrolling on, the limit stays
            // set but is not enforced.
            if (maxLength > 0) {
                mInputFilterLength.setMax(maxLength);
                mInputFilterLength.setEnabled(!mButtonEditNode.isAuiScroll());
            }
            break;
        case NUM_ALIGN:
        case JUSTIFY:
            // Explicit justification wins over numeric alignment. RIGHT gives END, CENTER centres,
            // and any other value stays START; with no justify set and numeric alignment on, the
            // text goes to END.
            int gravity = Gravity.START;
            if(mButtonEditNode.hasAuiJustify()){
                TextJustify textJustify = mButtonEditNode.getAuiJustify();
                switch(textJustify) {
                    case RIGHT:
                        gravity = Gravity.END;
                        break;
                    case CENTER:
                        gravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    default:
                        break;
                }
            }
            else if (mContainerNode.hasAuiNumAlign() && mContainerNode.isAuiNumAlign()) {
                gravity = Gravity.END;
            }
            mEdit.setGravity(gravity);
            break;
        case VALUE:
            String value = mValueNode.getAuiValue();
            String formattedValue = value;
            // In INPUT dialogs with numeric input, the model value's separators are converted to
            // the device locale's decimal separator before display.
            if ((mContainerNode.getAuiDialogType() == DialogType.INPUT) && isInputNumeric(mContainerNode.getAuiVarType(), mButtonEditNode.getAuiKeyboardHint())) {
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                formattedValue = replaceNumericSeparators(value, String.valueOf(symbols.getDecimalSeparator()), mContainerNode.getAuiVarType().getVarType());
            }
            mEdit.setTextWithoutCallingWatchers(formattedValue);
            // The cursor is applied after the text, so the selection refers to the new content.
            handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
            break;
        case COLOR:
        case REVERSE:
            // Without reverse, the background is restored and the text takes the attribute color;
            // with reverse, the background takes the reversed color and the text color is
            // restored.
            if (!node.isAuiReverse()) {
                StyleHelper.restoreBackgroundColor(getView(), From.ATTRIBUTE);
                StyleHelper.applyTextColor(mEdit, node.getAuiColor().getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
            } else {
                StyleHelper.applyBackgroundColor(getView(), this.reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
                StyleHelper.restoreTextColor(mEdit, From.ATTRIBUTE);
            }
            break;
        case IMAGE:
            // The load is posted to the input handler, so the button height is read when the
            // runnable runs and not during attribute handling. The image is requested square at
            // that height, and the result arrives through onDrawableRetrieved.
            if(!mButtonEditNode.getAuiImage().isEmpty() )
            {
                mButtonEditNode.getApplication().getDvmInputHandler().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        final int buttonHeight = mButton.getHeight();
                        mButtonEditNode.getApplication().getDrawableFactory().
                        build(ButtonEditController.this, mButtonEditNode)
                        .setUri(UriHelper.parseAndCleanUri(mButtonEditNode.getAuiImage()))
                        .setWidth(buttonHeight)
                        .setHeight(buttonHeight)
                        .fire();
                    }
                });
            }
            break;
        case NO_ENTRY:
            // No-entry is shown through the edit's activated state.
            mEdit.setActivated(mContainerNode.isAuiNoEntry());
            break;
        case PICTURE:
            // Suggestions are switched off by ORing the flag into the current type, so masked text
            // is not changed by keyboard completions.
            mEdit.setInputType(mEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mTextWatcherPicture.setPicture(mButtonEditNode.getAuiPicture());
            mEdit.addTextChangedListener(mTextWatcherPicture);
            break;
        case AUTO_NEXT:
            // Removing before adding keeps one registration, however often AUTO_NEXT is set.
            mEdit.removeTextChangedListener(mTextWatcherAutoNext);
            mEdit.addTextChangedListener(mTextWatcherAutoNext);
            break;
        case SCROLL:
            mInputFilterLength.setEnabled(!mButtonEditNode.isAuiScroll());
            break;
        default:
            break;
        }
    }

    @Override
    public void onRemoved()
    {
        Log.v("public void onRemoved()");
        removeViewFromParent(mButtonEditNode, mButtonEdit);
    }

    @Override
    protected final String getValueToSend()
    {
        String widgetValue = getWidgetValue();
        if ((mContainerNode.getAuiDialogType() == DialogType.INPUT) && isInputNumeric(mContainerNode.getAuiVarType(), mButtonEditNode.getAuiKeyboardHint())) {
            UserInterfaceNode uiNode = getApplication().getUserInterfaceNode();
            widgetValue = replaceNumericSeparators(getWidgetValue(), uiNode.getAuiDecimalSeparator(), mContainerNode.getAuiVarType().getVarType());
            if (mValueNode.getAuiValue().equals(widgetValue)) {
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                mEdit.setTextWithoutCallingWatchers(replaceNumericSeparators(getWidgetValue(), String.valueOf(symbols.getDecimalSeparator()),  mContainerNode.getAuiVarType().getVarType()));
            }
        }
        return widgetValue;
    }

    @Override
    protected final void addCursorsChangeIfModified(final ConfigureEvent configureEvent)
    {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");

        // Only cursors that differ from the model are added. For example, a selection of 4..4 with
        // model cursors 4 and 0 adds only CURSOR2 with the value "4".
        int cursor1 = mEdit.getSelectionStart();
        int cursor2 = mEdit.getSelectionEnd();

        if (cursor1 != mContainerNode.getAuiCursor()) {
            configureEvent.add(AttributeType.CURSOR, Integer.toString(cursor1));
        }
        if (cursor2 != mContainerNode.getAuiCursor2()) {
            configureEvent.add(AttributeType.CURSOR2, Integer.toString(cursor2));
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

    @Override
    protected final String getWidgetValue()
    {
        // A null Editable yields the empty string, never null.
        String value = "";
        final Editable e = mEdit.getText();
        if (e != null) {
            value = e.toString();
        }
        return value;
    }

    @Override public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
        // The watcher acts on every text change, but only when the text differs from the model and
        // the dialog has a dialog-touched action. The value and cursors are sent before the action
        // fires, so the action sees the new text.
        mEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
                ActionNode actionNode = getDialogTouchedNode(mButtonEditNode);
                if(hasWidgetValueChanged() && actionNode != null) {
                    sendValueAndCursorsIfModified();
                    new ActionEvent(actionNode).fire();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.v("public void afterTextChanged(s='", s, "')");
            }
        });
    }

    @Override
    public Runnable setFocus(AbstractNode abstractNode)
    {
        Log.v("public void setFocus(node='", abstractNode, "')");
        // Focus always goes to the edit, never to the button.
        return super.setFocus(mEdit, abstractNode);
    }

    @Override
    public void onDrawableRetrieved( final Drawable drawable, LoadedBy loadedBy )
    {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
        // A null drawable keeps the current image. The description is the node name, an underscore
        // and the image, so name "b" with image "search" gives "b_search".
        if ( drawable != null ) {
            mButton.setImageDrawable(drawable);
            String name = mButtonEditNode.hasAuiName()?mButtonEditNode.getAuiName()+"_":"";
            mButton.setContentDescription(name + mButtonEditNode.getAuiImage());
            mButton.requestLayout();
        }
    }

    @Override
    protected final void sendFocusRequest(AbstractNode abstractNode, MotionEvent event, View view) {
        Log.v("protected void sendFocusRequest(node='", abstractNode, "', motionEvent='", event, "', view='", view, "')");

        // Without a touch event, the cursor offset requested is 0.
        if( event == null )
        {
            sendFocusRequest(abstractNode, 0);
        }else{

            Layout layout = mEdit.getLayout();
            float eventX = event.getX();
            float x = eventX - mEdit.getTotalPaddingLeft() + mEdit.getScrollX();
            int offset = layout.getOffsetForHorizontal(0, x);

            // Offsets of 0 or less are sent as 0.
            if(offset > 0) {
                sendFocusRequest(abstractNode, offset);
            } else {
                sendFocusRequest(abstractNode, 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        Log.v("public void onSaveInstanceState(bundle='", bundle, "')");
        // Text and selection are saved under keys that onRestoreInstanceState reads back.
        bundle.putString("WIDGET_VALUE", getWidgetValue());

        bundle.putInt("SELECTION_START", mEdit.getSelectionStart());
        bundle.putInt("SELECTION_END", mEdit.getSelectionEnd());
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        Log.v("public void onRestoreInstanceState(bundle='", bundle, "')");
        String value = bundle.getString("WIDGET_VALUE");
        // The text is restored before the selection, because setSelection needs offsets within the
        // current text.
        mEdit.setTextWithoutCallingWatchers(value);
        int selectionStart = bundle.getInt("SELECTION_START");
        int selectionEnd = bundle.getInt("SELECTION_END");
        mEdit.setSelection(selectionStart, selectionEnd);
    }

    /**
     * The caller marks a button press here; the action fires on the next focus gain if the action
     * is still active.
     */
    public void setButtonPressed(boolean buttonPressed)
    {
        Log.v("public void setButtonPressed(buttonPressed='", buttonPressed, "')");
        mButtonPressed = buttonPressed;
    }

    @Override
    public void onFocusedChangedByMotionEvent(boolean focused)
    {
        Log.v("public void onFocusedChangedByMotionEvent(polarity='", focused, "')");
        super.onFocusedChangedByMotionEvent(focused);
        // Every focus gain clears the flag, even when no action fires; losing focus leaves the
        // flag unchanged.
        if (focused) {
            if (mButtonPressed && mButtonEditNode.isActionActive()) {
                new ActionEvent(mButtonEditNode).fire();
            }
            mButtonPressed = false;
        }
    }

    @Override
    public void onRuntimeStatusUpdated(RuntimeStatus status)
    {
        Log.v("public void onRuntimeStatusChanged(status='", status, "')");
        // Only for an action named "interrupt" does runtime status control the button, which is
        // enabled only while the status is PROCESSING.
        if(mButtonEditNode.getActionName().equals("interrupt")){
            setButtonEnabled(status == RuntimeStatus.PROCESSING);
        }
    }

    /**
     * Enabled state and alpha change together: 255 when enabled and the dimmed 100 when disabled.
     */
    private void setButtonEnabled(final boolean polarity)
    {
        Log.v("private void setButtonEnabled(enabled='", polarity, "')");
        mButton.setEnabled(polarity);
        mButton.setAlpha(polarity?255:100);
    }
}
