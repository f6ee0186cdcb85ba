/*
 * Builds an Android edit field with a clickable action button and an optional comment line from an
 * inflated layout, and keeps it in step with an XEditNode and its value and container nodes. The
 * constructor wires a length filter and the text watchers, registers listeners and attaches the
 * view. Later node attribute changes arrive through onSetAttribute, which maps each one onto the
 * views, and style changes arrive through onUpdateStyles. User activity flows back the other way:
 * text edits can send the value and cursors and then fire the dialog-touched action, button clicks
 * fire the node's action, and an action image is requested asynchronously and delivered to
 * onDrawableRetrieved.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.RuntimeStatus;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.TextJustify;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.XEditNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherAutoNext;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.client.widgets.TextWatcherShift.Shift;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.UriHelper;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.Locale;

public class XEditController extends AbstractFocusableController
                                    implements IDrawableRequester,
                                               IDecorationController {

    /**
     * Clickable layout that acts as the button; its enabled state and alpha follow whether the
     * node's action is usable.
     */
    private final LinearLayout     mXEdit;
    private XEditNode              mXEditNode;
    /**
     * Source of the displayed value; getNodeValue reads it and the VALUE case copies it into the
     * field.
     */
    private IValueNode             mValueNode;
    /**
     * Supplies the variable type, visibility, numeric alignment, no-entry flag and the cursor
     * positions compared in addCursorsChangeIfModified.
     */
    private IValueContainerNode    mContainerNode;
    private TextView               mXEditValue;
    private TextView               mXEditComment;
    private View                   mXEditContainer;
    private final ImageView        mButtonImage;
    /**
     * The shift watcher, length filter and auto-next watcher are each created once in the
     * constructor and reconfigured by later attribute updates rather than replaced.
     */
    private final TextWatcherShift mTextWatcherShift;
    private final InputFilterLength mInputFilterLength;
    private final TextWatcherAutoNext mTextWatcherAutoNext;
    /**
     * Pending button press, consumed and cleared in onFocusedChangedByMotionEvent when focus is
     * gained.
     */
    private boolean                mButtonPressed;

    /**
     * The layout is inflated without a root, which is why the inflate lint warning is suppressed;
     * the container is attached later by addViewToParent.
     */
    @SuppressLint ("InflateParams")
    public XEditController(XEditNode xeditNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        super(xeditNode);

        Log.v("public XEditController(xeditNode='", xeditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='",valueNode, "')");
        mXEditNode = xeditNode;
        mValueNode = valueNode;
        mContainerNode = valueContainerNode;

        LayoutInflater inflater = mXEditNode.getApplication().getActivity().getLayoutInflater();
        mXEditContainer = inflater.inflate(R.layout.gma_widget_x_edit, null);

        mXEdit = (LinearLayout) mXEditContainer.findViewById(R.id.xEdit);
        mButtonImage = (ImageView) mXEditContainer.findViewById(R.id.xEditButtonImage);

        ImageView buttonActionImageIndicator = (ImageView) mXEditContainer.findViewById(R.id.xEditButtonActionImageIndicator);

        mXEditValue = (TextView) mXEditContainer.findViewById(R.id.xEditValue);
        mXEditComment = (TextView) mXEditContainer.findViewById(R.id.xEditComment);

        // Font pitch is inherited from the nearest ancestor that sets it; with no such ancestor
        // the typeface stays as the layout defines it.
        AbstractNode parentNode = mXEditNode.getFirstParentWithAttributeSet(AttributeType.FONT_PITCH);
        if (parentNode != null) {
            if (FontPitch.fromDvmName(parentNode.getAttribute(AttributeType.FONT_PITCH)) == FontPitch.FIXED) {
                applyTypeface(mXEditValue, Typeface.MONOSPACE);
            } else {
                applyTypeface(mXEditValue, Typeface.DEFAULT);
            }
        }

        mTextWatcherShift = new TextWatcherShift();
        mInputFilterLength = new InputFilterLength();
        mTextWatcherAutoNext = new TextWatcherAutoNext(mXEditNode);

        // Replaces the layout's id with a fresh one from getNextViewId, so each instance's button
        // gets its own id.
        mXEdit.setId(getNextViewId());
        mXEdit.setAlpha(1.0f);

        // This is the only filter on the field, so any filter set by the layout is replaced.
        mXEditValue.setFilters(new InputFilter[]{mInputFilterLength});
        // The field starts with no input type; the VAR_TYPE, KEYBOARD_HINT and IS_PASSWORD updates
        // set the real one later.
        mXEditValue.setInputType(InputType.TYPE_NULL);

        // The button starts disabled and half transparent until an ACTION_ACTIVE update enables
        // it.
        setButtonEnabled(false);
        mXEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");
                // The click fires an action event only while the node reports its action as
                // active.
                if (mXEditNode.isActionActive()) {
                    new ActionEvent(mXEditNode).fire();
                }
            }
        });

        buttonActionImageIndicator.setImageDrawable(new GeneroIconicsDrawable(getActivity())
            .icon(MaterialDesignIconic.Icon.gmi_arrow_right)
            .color(Color.GRAY));

        // Listeners are registered on the container before it is attached to its parent, and the
        // dialog-touched watcher is added last.
        registerListeners(mXEditNode.getParent(), mXEditContainer);

        addViewToParent(mXEditNode, this, mXEditContainer);

        registerDialogTouchedListener();
    }

    /**
     * Width the grid must add around the text: horizontal padding plus the button image width. For
     * example, padding of 8 and 8 with a 48-pixel image gives 64. Before layout the image width
     * reads as 0.
     */
    @Override
    public int getGridExtraWidth() {
        return mXEdit.getPaddingLeft() + mXEdit.getPaddingRight() + mButtonImage.getWidth();
    }

    /**
     * Only the vertical padding is added; the button image height is not counted.
     */
    @Override
    public int getGridExtraHeight() {
        return mXEdit.getPaddingTop() + mXEdit.getPaddingBottom();
    }

    /**
     * Two style passes: background colour goes to the whole container, while text colour, typeface
     * and size go to the value field only. A status other than OK restores the previous look
     * instead of applying a value.
     */
    @Override
    public void onUpdateStyles(StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mXEditContainer, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mXEditContainer, from);
                }
            }
        }, mXEditNode, mXEditContainer, Style.BACKGROUND);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mXEditValue, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mXEditValue, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mXEditValue, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mXEditValue);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mXEditValue, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(mXEditValue);
                }
            }
        }, mXEditNode, mXEditValue, Style.TEXT);
    }

    @Override
    public View getView() {
        return mXEditContainer;
    }

    /**
     * subPart is ignored, and subIdRef must not be null because equals is called on it. Unknown
     * ids fall back to the whole container.
     */
    @Override
    public View getView(String subIdRef, String subPart) {
        if (subIdRef.equals("XEdit_BUTTON")) {
            return mXEdit;
        } else if (subIdRef.equals("XEdit_FIELD")) {
            return mXEditValue;
        } else {
            return getView();
        }
    }

    @Override
    public void onSetAttribute(IAttributeNode node, AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case ACTION_ACTIVE:
                setButtonEnabled(mXEditNode.isActionActive());
                break;

            // Input type class comes from the variable type and keyboard hint, with the numeric or
            // text password variation (0x10 or 0x80) OR'd in when the node is a password.
            // setRawInputType changes the type without touching the text transformation, so the
            // masking is left as it was.
            case VAR_TYPE:
            case KEYBOARD_HINT: {
                int inputTypeClass = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(), mXEditNode.getAuiKeyboardHint());
                boolean inputTypeIsNumeric = isInputNumeric(mContainerNode.getAuiVarType(), mXEditNode.getAuiKeyboardHint());
                int inputTypePassword = (inputTypeIsNumeric ?
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD :
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);

                if (mXEditNode.isAuiIsPassword()) {
                    inputTypeClass |= inputTypePassword;
                }

                mXEditValue.setRawInputType(inputTypeClass);
                break;
            }

            // Unlike the case above, setInputType also updates the transformation, so the text is
            // masked or unmasked. Clearing removes both password variation bits from the current
            // type and keeps the other bits.
            case IS_PASSWORD: {
                int inputTypeClass = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(), mXEditNode.getAuiKeyboardHint());
                boolean inputTypeIsNumeric = isInputNumeric(mContainerNode.getAuiVarType(), mXEditNode.getAuiKeyboardHint());
                int inputTypePassword = (inputTypeIsNumeric ?
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD :
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);

                if (mXEditNode.isAuiIsPassword()) {
                    mXEditValue.setInputType(inputTypeClass | inputTypePassword);
                } else {
                    mXEditValue.setInputType(mXEditValue.getInputType() & ~InputType.TYPE_NUMBER_VARIATION_PASSWORD & ~InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            }

            case FONT_PITCH: {
                FontPitch fontPitch = mXEditNode.getAuiFontPitch();
                if (fontPitch == FontPitch.FIXED) {
                    applyTypeface(mXEditValue, Typeface.MONOSPACE);
                } else {
                    applyTypeface(mXEditValue, Typeface.DEFAULT);
                }
                break;
            }

            case UNDERLINE:
                // Toggles only the underline bit and preserves the other paint flags.
                if (node.isAuiUnderline()) {
                    mXEditValue.setPaintFlags(mXEditValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    mXEditValue.setPaintFlags(mXEditValue.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                break;

            // The watcher rewrites typed text to the chosen case, and setInputType aligns the
            // keyboard capitalisation with the shift.
            case SHIFT: {
                switch (mXEditNode.getAuiShift()) {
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
                mXEditValue.addTextChangedListener(mTextWatcherShift);
                mTextWatcherShift.setInputType(mXEditValue, mXEditNode.getAuiShift());
                break;
            }

            case DIALOG_TYPE:
                // Enables or disables the whole container according to isEditable on the container
                // node.
                getView().setEnabled(isEditable(mContainerNode));
                break;

            case COMMENT:
                // An empty comment collapses the comment view with GONE, so it takes no space.
                mXEditComment.setVisibility(mXEditNode.getAuiComment().isEmpty() ? View.GONE : View.VISIBLE);
                mXEditComment.setText(mXEditNode.getAuiComment());
                break;

            case HIDDEN:
                // Any visibility other than VISIBLE collapses the whole container.
                if (mContainerNode.getAuiHidden() != Visibility.VISIBLE) {
                    mXEditContainer.setVisibility(View.GONE);
                } else {
                    mXEditContainer.setVisibility(View.VISIBLE);
                }
                break;

            case TEXT:
                // The node text becomes the hint, which is shown only while the field is empty.
                mXEditValue.setHint(mXEditNode.getAuiText());
                break;

            case BOLD:
                applyTypefaceStyle(mXEditValue, Typeface.BOLD, mXEditNode.isAuiBold());
                break;

            case MAX_LENGTH:
                int max = mXEditNode.getAuiMaxLength();
                // A max length of zero or less leaves the filter as it was, including any earlier
                // max. Scrolling fields keep the max but do not enforce it.
                if (max > 0) {
                    mInputFilterLength.setMax(max);
                    mInputFilterLength.setEnabled( ! mXEditNode.isAuiScroll());
                }
                break;

            case NUM_ALIGN:
            // Justify wins over numeric alignment. For example, with no justify and numAlign true
            // the text aligns to END; with justify CENTER it centers whatever numAlign says.
            case JUSTIFY: {
                int gravity = Gravity.START;
                if (mXEditNode.hasAuiJustify()) {
                    TextJustify textJustify = mXEditNode.getAuiJustify();
                    switch (textJustify) {
                        case RIGHT:
                            gravity = Gravity.END;
                            break;
                        case CENTER:
                            gravity = Gravity.CENTER_HORIZONTAL;
                            break;
                        default:
                            // No need to adjust gravity
                            break;
                    }
                } else if (mContainerNode.hasAuiNumAlign() && mContainerNode.isAuiNumAlign()) {
                    // Right alignment for numeric values.
                    gravity = Gravity.END;
                }
                mXEditValue.setGravity(gravity);
                break;
            }

            // The shift is applied to the incoming value as well, using the default locale, so the
            // displayed value has the same case the shift watcher gives typed text.
            case VALUE: {
                boolean isUpshift = (mXEditNode.getAuiShift() == AbstractNode.Shift.UP);
                boolean isDownShift = (mXEditNode.getAuiShift() == AbstractNode.Shift.DOWN);

                String newValue = mValueNode.getAuiValue();
                if (isUpshift) {
                    newValue = newValue.toUpperCase(Locale.getDefault());
                } else if (isDownShift) {
                    newValue = newValue.toLowerCase(Locale.getDefault());
                }

                mXEditValue.setText(newValue);
                break;
            }

            // Without reverse, the attribute colour is the text colour and the background is
            // restored. With reverse, the colour is moved to the background through
            // reverseBackgroundColor and the text colour is restored.
            case COLOR:
            case REVERSE:
                if (! node.isAuiReverse()) {
                    StyleHelper.restoreBackgroundColor(getView(), From.ATTRIBUTE);
                    StyleHelper.applyTextColor(mXEditValue, node.getAuiColor().getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
                } else {
                    StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
                    StyleHelper.restoreTextColor(mXEditValue, From.ATTRIBUTE);
                }
                break;

            case ACTION_IMAGE:
                // An empty image name requests nothing and leaves any current image in place.
                if (!mXEditNode.getAuiActionImage().isEmpty()){
                    // The button height is read when the posted runnable runs rather than during
                    // the update. The drawable is requested as a square of that height, and the
                    // result comes back through onDrawableRetrieved.
                    mXEditNode.getApplication().getDvmInputHandler().post(new Runnable() {
                        @Override public void run() {
                            final int buttonHeight = mButtonImage.getHeight();
                            mXEditNode.getApplication().getDrawableFactory()
                                    .build(XEditController.this, mXEditNode)
                                    .setUri(UriHelper.parseAndCleanUri(mXEditNode.getAuiActionImage()))
                                    .setWidth(buttonHeight)
                                    .setHeight(buttonHeight)
                                    .fire();
                        }
                    });
                }
                break;

            case NO_ENTRY:
                // Sets the activated state, which the field's drawables can use to style no-entry
                // fields.
                mXEditValue.setActivated(mContainerNode.isAuiNoEntry());
                break;

            case AUTO_NEXT:
                // Removing before adding keeps at most one registration of the auto-next watcher,
                // however often AUTO_NEXT arrives.
                mXEditValue.removeTextChangedListener(mTextWatcherAutoNext);
                mXEditValue.addTextChangedListener(mTextWatcherAutoNext);
                break;

            case SCROLL:
                // Scrolling fields are not capped by the length filter.
                mInputFilterLength.setEnabled( ! mXEditNode.isAuiScroll());
                break;

            default:
                break;
        }
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        removeViewFromParent(mXEditNode, mXEditContainer);
    }

    /**
     * Adds each selection bound to the event only when it differs from the node's cursor. For
     * example, a selection of 3..5 against node cursors 3 and 0 adds only CURSOR2 "5".
     */
    @Override
    protected final void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");
        int cursor1 = mXEditValue.getSelectionStart();
        int cursor2 = mXEditValue.getSelectionEnd();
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

    /**
     * Never returns null; a field with no text gives an empty string.
     */
    @Override
    protected final String getWidgetValue() {
        CharSequence value = mXEditValue.getText();
        if (value != null) {
            return value.toString();
        }
        return "";
    }

    /**
     * On each text change, when the widget value differs from the node and a dialog-touched action
     * exists, the value and cursors are sent before the action fires, so the action follows the
     * new value. The before and after callbacks only log.
     */
    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
        mXEditValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("public void beforeTextChanged(s='",s,"', " +
                            "start='",start,"', " +
                            "count='",count,"', " +
                            "after='",after,"')");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("public void onTextChanged(s='",s,"', " +
                            "start='",start,"', " +
                            "before='",before,"', " +
                            "count='",count,"')");

                ActionNode dialogTouchedNode = getDialogTouchedNode(mXEditNode);
                if (hasWidgetValueChanged() && dialogTouchedNode != null) {
                    sendValueAndCursorsIfModified();
                    new ActionEvent(dialogTouchedNode).fire();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.v("public void afterTextChanged(s='",s,"')");
            }
        });
    }

    @Override
    public Runnable setFocus(AbstractNode node) {
        Log.v("public void setFocus(node='", node, "')");
        // Focus is given to the value field rather than the container.
        return super.setFocus(mXEditValue, node);
    }

    @Override
    public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
        // A null drawable is ignored. Otherwise the button image becomes visible and a layout pass
        // is requested because its size may change.
        if (drawable != null) {
            mButtonImage.setVisibility(View.VISIBLE);
            mButtonImage.setImageDrawable(drawable);
            mButtonImage.requestLayout();
        }
    }

    @Override
    protected final void sendFocusRequest(AbstractNode node, MotionEvent motionEvent, View view) {
        Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");
        // Without a touch, the cursor requested is 0. With a touch, the x position plus the
        // horizontal scroll is mapped to a character offset on the first line only, and negative
        // offsets are clamped to 0.
        if (motionEvent == null) {
            sendFocusRequest(node, 0);
        } else {
            Layout layout = mXEditValue.getLayout();
            float x = motionEvent.getX() + mXEditValue.getScrollX();
            int line = 0;
            int offset = layout.getOffsetForHorizontal(line, x);
            sendFocusRequest(node, Math.max(offset, 0));
        }
    }

    @Override
    public void onFocusedChangedByMotionEvent(boolean polarity) {
        Log.v("public void onFocusedChangedByMotionEvent(polarity='", polarity, "')");
        super.onFocusedChangedByMotionEvent(polarity);
        // Only gaining focus matters: a pending press fires the action if it is still active, and
        // the flag is cleared either way.
        if (polarity) {
            if (mButtonPressed && mXEditNode.isActionActive()) {
                new ActionEvent(mXEditNode).fire();
            }
            mButtonPressed = false;
        }
    }

    @Override
    public void onRuntimeStatusUpdated(AbstractNode.RuntimeStatus status) {
        Log.v("public void onRuntimeStatusChanged(status='", status, "')");
        // Only an action named "interrupt" follows the runtime status, being enabled only while
        // PROCESSING; other buttons ignore status updates.
        if (mXEditNode.getActionName().equals("interrupt")) {
            setButtonEnabled(status == RuntimeStatus.PROCESSING);
        }
    }

    private void setButtonEnabled(boolean enabled) {
        Log.v("private void setButtonEnabled(enabled='", enabled, "')");
        mXEdit.setEnabled(enabled);
        // A disabled button is drawn at half opacity.
        mXEdit.setAlpha(enabled ? 1 : 0.5f);
    }
}
