/*
 * Binds an EditNode to a single-line FEditText and keeps the widget in step with the node's
 * attributes. The constructor builds the view, installs the length filter and the dialog-touched
 * watcher, and attaches the view in a disabled state. After that, onSetAttribute is called once
 * per changed attribute type and updates input type, cursor, hint, alignment, colours and
 * displayed value. For numeric INPUT fields, values come in with the device's decimal separator
 * and go out through getValueToSend with the user interface's separator. Text set from code uses
 * setTextWithoutCallingWatchers so that only user edits fire the dialog-touched action.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.DialogType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.TextJustify;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.CompleterNode;
import com.torberex.gma.client.model.EditNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherAutoNext;
import com.torberex.gma.client.widgets.TextWatcherPicture;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.android.Log;

import java.text.DecimalFormatSymbols;

/**
 * Controller for an edit field. It also answers the completer and decoration contracts: getEdit
 * and getCompleterController, plus zero extra grid size.
 */
public final class EditController extends AbstractFocusableController implements ICompletableController, IDecorationController {
    
    /**
     * The node this controller renders. It supplies the edit-only attributes such as keyboard
     * hint, password, picture, max length, justify and placeholder.
     */
    @NonNull
    private final EditNode mEditNode;
    /**
     * The only view owned here. getView and getEdit both return it.
     */
    @NonNull
    private final FEditText mEdit;
    /**
     * The only input filter on mEdit. MAX_LENGTH sets its limit, and both MAX_LENGTH and SCROLL
     * switch it on or off.
     */
    @NonNull
    private final InputFilterLength mInputFilterLength;
    /**
     * Each watcher is created once here and attached to mEdit only when its attribute (SHIFT,
     * PICTURE or AUTO_NEXT) is set.
     */
    @NonNull
    private final TextWatcherShift mTextWatcherShift;
    @NonNull
    private final TextWatcherPicture mTextWatcherPicture;
    @NonNull
    private final TextWatcherAutoNext mTextWatcherAutoNext;
    /**
     * Source of the model value. VALUE displays it, getNodeValue returns it, and getValueToSend
     * compares against it.
     */
    @NonNull
    private final IValueNode mValueNode;
    /**
     * Supplies the attributes shared with the value container: dialog type, var type, cursors,
     * hidden, no-entry, num-align and the fallback name.
     */
    @NonNull
    private final IValueContainerNode mContainerNode;
    
    public EditController(@NonNull final EditNode editNode,
                          @NonNull final IValueContainerNode valueContainerNode,
                          @NonNull final IValueNode valueNode) {
        super(editNode);
        Log.v("public EditController(editNode='", editNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        mEditNode = editNode;
        mValueNode = valueNode;
        mContainerNode = valueContainerNode;
        
        mEdit = new FEditText(mEditNode.getApplication().getActivity());
        mEdit.setId(getNextViewId());
        // Single line with an ellipsis at the end, so long values are cut off on the right instead
        // of wrapping.
        mEdit.setSingleLine(true);
        mEdit.setEllipsize(TextUtils.TruncateAt.END);
        mEdit.setMaxLines(1);
        
        // Back-reference so the widget can reach its controller.
        mEdit.setAbstractController(this);
        
        // The font pitch is inherited from the nearest ancestor that has it set. FIXED selects
        // monospace and any other pitch the default face. With no such ancestor the typeface is
        // left as the widget created it.
        AbstractNode parentNode = mEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
        if (parentNode != null) {
            if (FontPitch.fromDvmName(parentNode.<String>getAttribute(AbstractNode.AttributeType.FONT_PITCH)) == FontPitch.FIXED) {
                applyTypeface(mEdit, Typeface.MONOSPACE);
            } else {
                applyTypeface(mEdit, Typeface.DEFAULT);
            }
        }
        
        mInputFilterLength = new InputFilterLength(mEdit);
        mTextWatcherShift = new TextWatcherShift();
        mTextWatcherPicture = new TextWatcherPicture(mEdit);
        mTextWatcherAutoNext = new TextWatcherAutoNext(mEditNode);
        
        // Assigning a new array replaces any existing filters, so the length filter is the only
        // one active.
        mEdit.setFilters(new InputFilter[] {mInputFilterLength, });
        
        registerListeners(mEditNode.getParent(), mEdit);
        // Installed at construction, so the dialog-touched check is in place before any value is
        // set.
        registerDialogTouchedListener();
        
        // Starts disabled. Only DIALOG_TYPE and ACTIVE enable it, and only when isEditable holds
        // for the container.
        mEdit.setEnabled(false);
        addViewToParent(mEditNode, this, mEdit);
    }
    
    @Override
    public final void onSetAttribute(@NonNull final IAttributeNode node, @NonNull final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case NO_ENTRY:
                // The activated state mirrors the container's no-entry flag, so styling can tell
                // non-enterable fields apart.
                mEdit.setActivated(mContainerNode.isAuiNoEntry());
                break;
            case VAR_TYPE:
            // Both attributes feed the same translation, so a change to either one recomputes the
            // whole type. The password variation is chosen to match the class (number or text).
            // setRawInputType changes only the type integer and keeps the current transformation
            // of the text.
            case KEYBOARD_HINT: {
                int varInputType = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint());
                final boolean numeric = isInputNumeric(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint());
                final int passwordMask = numeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                
                if (mEditNode.isAuiIsPassword()) {
                    varInputType |= passwordMask;
                }
                mEdit.setRawInputType(varInputType);
                break;
            }
            // Unlike the case above, setInputType here also reapplies how the text is shown, so
            // masking turns on or off. When the password flag is cleared, both password variation
            // bits are removed from the current type instead of recomputing it from the var type.
            case IS_PASSWORD:
                final int inputType = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint());
                boolean isNumeric = isInputNumeric(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint());
                int mask = isNumeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                
                if (mEditNode.isAuiIsPassword()) {
                    mEdit.setInputType(inputType | mask);
                } else {
                    mEdit.setInputType((mEdit.getInputType() & ~InputType.TYPE_NUMBER_VARIATION_PASSWORD) & ~InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            case UNDERLINE:
                // Toggles only the underline bit and keeps the other paint flags.
                if (node.isAuiUnderline()) {
                    mEdit.setPaintFlags(mEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    mEdit.setPaintFlags(mEdit.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                break;
            case SHIFT:
                // UP and DOWN map to the matching watcher shift. Every other value turns case
                // conversion off.
                switch (mEditNode.getAuiShift()) {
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
                mEdit.addTextWatcher(mTextWatcherShift);
                // The watcher also adjusts the widget's input type to suit the shift mode, for
                // example capitalising keyboards.
                mTextWatcherShift.setInputType(mEdit, mEditNode.getAuiShift());
                break;
            case DIALOG_TYPE:
                // The dialog type decides both editability and whether numeric separators are
                // localised. The value is therefore rendered again, then the cursor is reset or
                // restored to match.
                mEdit.setEnabled(isEditable(mContainerNode));
                onSetAttribute(AbstractNode.AttributeType.VALUE);
                if (!isEditable(mContainerNode)) {
                    resetCursor(mEdit);
                } else {
                    handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
                }
                break;
            case NAME:
                // Accessibility description: the edit node's own name when set, otherwise the
                // container's name.
                mEdit.setContentDescription(mEditNode.hasAuiName() ? mEditNode.getAuiName() : mContainerNode.getAuiName());
                break;
            case ACTIVE:
                final boolean isEditable = isEditable(mContainerNode);
                // When not editable, the cursor is reset and the hint cleared. When editable, the
                // placeholder wins over the comment as hint, and if both are empty the current
                // hint stays.
                getView().setEnabled(isEditable);
                if (!isEditable) {
                    resetCursor(mEdit);
                    mEdit.setHint("");
                } else {
                    handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
                    final String placeHolder = mEditNode.getAuiPlaceHolder();
                    final String comment = mEditNode.getAuiComment();
                    if (placeHolder != null && !placeHolder.isEmpty()) {
                        mEdit.setHint(placeHolder);
                    } else if (comment != null && !comment.isEmpty()) {
                        mEdit.setHint(comment);
                    }
                }
                break;
            case CURSOR:
            case CURSOR2:
                // Cursor positions are applied only when editable. A read-only field keeps the
                // reset cursor from DIALOG_TYPE or ACTIVE.
                if (isEditable(mContainerNode)) {
                    final int cursor = mContainerNode.getAuiCursor();
                    final int cursor2 = mContainerNode.getAuiCursor2();
                    
                    handleCursor(mEdit, cursor, cursor2);
                }
                break;
            case HIDDEN:
                // Any visibility other than VISIBLE maps to GONE, so a hidden field also gives up
                // its layout space.
                if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
                    mEdit.setVisibility(View.GONE);
                } else {
                    mEdit.setVisibility(View.VISIBLE);
                }
                break;
            case TEXT:
                // TEXT becomes the hint. A later ACTIVE change may replace it with the placeholder
                // or comment, or clear it.
                mEdit.setHint(mEditNode.getAuiText());
                break;
            case AUTO_NEXT:
                // Removing first keeps the auto-next watcher attached only once, however often the
                // attribute is set.
                mEdit.removeTextWatcher(mTextWatcherAutoNext);
                mEdit.addTextWatcher(mTextWatcherAutoNext);
                break;
            case PICTURE:
                // Adds the no-suggestions flag to the current input type and keeps the other bits.
                // The picture is then handed to the watcher that enforces it during typing.
                mEdit.setInputType(mEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mTextWatcherPicture.setPicture(mEditNode.getAuiPicture());
                mEdit.addTextWatcher(mTextWatcherPicture);
                break;
            case FONT_PITCH:
                final FontPitch fontPitch = mEditNode.getAuiFontPitch();
                if (fontPitch == FontPitch.FIXED) {
                    applyTypeface(mEdit, Typeface.MONOSPACE);
                } else {
                    applyTypeface(mEdit, Typeface.DEFAULT);
                }
                break;
            case BOLD:
                // Toggles only the bold style and leaves the typeface family set by FONT_PITCH.
                applyTypefaceStyle(mEdit, Typeface.BOLD, mEditNode.isAuiBold());
                break;
            case MAX_LENGTH:
                final int maxLength = mEditNode.getAuiMaxLength();
                // Only a positive length updates the filter, so 0 or a negative value keeps the
                // earlier limit. The limit is enforced only without scroll: max 10 with scroll on
                // leaves the filter disabled.
                if (maxLength > 0) {
                    mInputFilterLength.setMax(maxLength);
                    mInputFilterLength.setEnabled(!mEditNode.isAuiScroll());
                }
                break;
            case NUM_ALIGN:
            case JUSTIFY:
                // JUSTIFY takes priority: RIGHT gives END, CENTER gives CENTER_HORIZONTAL,
                // anything else keeps START. Without justify, a set and true num-align
                // right-aligns the text (END). Otherwise it stays START.
                int gravity = Gravity.START;
                if (mEditNode.hasAuiJustify()) {
                    final TextJustify textJustify = mEditNode.getAuiJustify();

                    switch (textJustify) {
                        case RIGHT:
                            gravity = Gravity.END;
                            break;
                        case CENTER:
                            gravity = Gravity.CENTER_HORIZONTAL;
                            break;
                    }
                } else {
                    if (mContainerNode.hasAuiNumAlign()) {
                        if (mContainerNode.isAuiNumAlign()) {
                            gravity = Gravity.END;
                        }
                    }
                }
                mEdit.setGravity(gravity);
                break;
            case VALUE:
                String value = mValueNode.getAuiValue();
                
                // Separator localisation applies only to INPUT dialogs whose var type and keyboard
                // hint make the field numeric. Any other field shows the raw value.
                if (mContainerNode.getAuiDialogType() == DialogType.INPUT && isInputNumeric(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint())) {
                    // Display numbers with the device's decimal separator
                    final DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                    value = replaceNumericSeparators(value, String.valueOf(decimalFormatSymbols.getDecimalSeparator()), mContainerNode.getAuiVarType().getVarType());
                }
                
                // Setting the text without watchers keeps this update from looking like user
                // typing, which would send the value back and fire the dialog-touched action.
                mEdit.setTextWithoutCallingWatchers(value);
                
                // Replacing the text changes the selection, so the model cursors are applied again
                // afterwards.
                handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
                break;
            case SCROLL:
                mInputFilterLength.setEnabled(!mEditNode.isAuiScroll());
                break;
            case COLOR:
            case REVERSE:
                // In reverse mode the background takes the reversed colour and the text colour
                // returns to its default. Otherwise the background is restored and the attribute
                // colour goes to the text.
                if (node.isAuiReverse()) {
                    StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.restoreTextColor(mEdit, StyleHelper.From.ATTRIBUTE);
                } else {
                    StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.applyTextColor(getView(), node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                }
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public void onUpdateStyles(final StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        // The parent's style handling runs first. The listener below then applies all style kinds
        // to mEdit, and any callback with a status other than OK restores that property's default.
        super.onUpdateStyles(stylePseudoSelectors);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == Status.OK) {
                    StyleHelper.applyBackgroundColor(mEdit, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mEdit, from);
                }
            }
            
            @Override
            public void onTextColorChanged(Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == Status.OK) {
                    StyleHelper.applyTextColor(mEdit, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mEdit, from);
                }
            }
            
            @Override
            public void onTextTypefaceChanged(Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == Status.OK) {
                    StyleHelper.applyTextTypeface(mEdit, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mEdit);
                }
            }
            
            @Override
            public void onTextFontSizeChanged(Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == Status.OK) {
                    StyleHelper.applyTextFontSize(mEdit, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(mEdit);
                }
            }
        }, mEditNode, mEdit, StylesManager.Style.ALL);
    }
    
    @NonNull
    @Override
    public final FEditText getView() {
        return mEdit;
    }
    
    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        
        // Detaches mEdit from the parent view registered for this node.
        removeViewFromParent(mEditNode, mEdit);
    }
    
    @NonNull
    @Override
    protected final String getValueToSend() {
        // The widget text is the result unless the field is a numeric INPUT. In that case the
        // value is rewritten with the user interface's decimal separator.
        String value = getWidgetValue();
        if (mContainerNode.getAuiDialogType() == DialogType.INPUT && isInputNumeric(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint())) {
            // Send numbers with the decimal separator of the user interface
            final UserInterfaceNode uiNode = getApplication().getUserInterfaceNode();
            value = replaceNumericSeparators(getWidgetValue(), uiNode.getAuiDecimalSeparator(), mContainerNode.getAuiVarType().getVarType());
            // If the converted value equals the node value, the text is re-rendered with the
            // device separator without calling watchers. This keeps the display localised when no
            // real change is being sent.
            if (mValueNode.getAuiValue().equals(value)) {
                final DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                mEdit.setTextWithoutCallingWatchers(replaceNumericSeparators(getWidgetValue(), String.valueOf(decimalFormatSymbols.getDecimalSeparator()), mContainerNode.getAuiVarType().getVarType()));
            }
        }
        
        return value;
    }
    
    @Override
    protected final void addCursorsChangeIfModified(@NonNull final ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");
        
        // Selection start and end are compared with the model cursors, and only the ones that
        // differ are added to the event, as decimal strings.
        final int cursor = mEdit.getSelectionStart();
        final int cursor2 = mEdit.getSelectionEnd();
        
        if (cursor != mContainerNode.getAuiCursor()) {
            configureEvent.add(AbstractNode.AttributeType.CURSOR, Integer.toString(cursor));
        }
        if (cursor2 != mContainerNode.getAuiCursor2()) {
            configureEvent.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(cursor2));
        }
    }
    
    @NonNull
    @Override
    protected final String getNodeValue() {
        return mValueNode.getAuiValue();
    }
    
    @NonNull
    @Override
    protected final IValueNode getValueNode() {
        return mValueNode;
    }
    
    @NonNull
    @Override
    protected final String getWidgetValue() {
        // The live text of the widget. getValueToSend and the change detection compare it with the
        // node value.
        return mEdit.getText().toString();
    }
    
    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
        // On each text change, if the widget value differs from the node and the dialog has a
        // dialog-touched action, the value and cursors are sent first and the action fired second,
        // so the action sees the new value. Updates made through setTextWithoutCallingWatchers
        // never reach this.
        mEdit.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
            }
            
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
                final ActionNode dialogTouchedNode = getDialogTouchedNode(mEditNode);
                if (hasWidgetValueChanged() && dialogTouchedNode != null) {
                    sendValueAndCursorsIfModified();
                    new ActionEvent(dialogTouchedNode).fire();
                }
            }
            
            @Override
            public void afterTextChanged(final Editable s) {
                Log.v("public void afterTextChanged(s='", s, "')");
            }
        });
        
    }
    
    @Override
    protected final void sendFocusRequest(@NonNull final AbstractNode node, @Nullable final MotionEvent motionEvent, @NonNull final View view) {
        Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");
        if (motionEvent == null) {
            sendFocusRequest(node, 0);
        } else {
            final Layout layout = mEdit.getLayout();
            final float x = motionEvent.getX() - mEdit.getTotalPaddingLeft() + mEdit.getScrollX();
            final int offset = layout.getOffsetForHorizontal(0, x);
            // A non-positive offset is sent as 0.
            if (offset > 0) {
                sendFocusRequest(node, offset);
            } else {
                sendFocusRequest(node, 0);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(@NonNull final Bundle bundle) {
        Log.v("public void onSaveInstanceState(bundle='", bundle, "')");
        // The keys written here must match those read in onRestoreInstanceState.
        bundle.putString("WIDGET_VALUE", mEdit.getText().toString());
        bundle.putInt("SELECTION_START", mEdit.getSelectionStart());
        bundle.putInt("SELECTION_END", mEdit.getSelectionEnd());
    }
    
    @Override
    public void onRestoreInstanceState(@NonNull final Bundle bundle) {
        Log.v("public void onRestoreInstanceState(bundle='", bundle, "')");
        // The text is restored without watchers so no dialog-touched action fires. The selection
        // is set after the text because it must lie within the restored text's length.
        mEdit.setTextWithoutCallingWatchers(bundle.getString("WIDGET_VALUE"));
        mEdit.setSelection(bundle.getInt("SELECTION_START"), bundle.getInt("SELECTION_END"));
    }
    
    @NonNull
    @Override
    public FEditText getEdit() {
        return getView();
    }
    
    @Nullable
    @Override
    public CompleterController getCompleterController() {
        // Returns the controller of the first CompleterNode child, or null when the edit node has
        // none.
        if (mEditNode.getChildren(CompleterNode.class).iterator().hasNext()) {
            final CompleterNode completerNode = mEditNode.getChildren(CompleterNode.class).iterator().next();
            return completerNode.getController();
        }
        return null;
    }
    
    @Override
    public int getGridExtraWidth() {
        // The edit field adds no extra width or height to its grid cell.
        return 0;
    }
    
    @Override
    public int getGridExtraHeight() {
        return 0;
    }
}
