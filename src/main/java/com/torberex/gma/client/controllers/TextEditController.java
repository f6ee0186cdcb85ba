/*
 * Connects a text-edit node of the model to an FEditText that sits inside a NestedScrollView,
 * copies node attributes and styles onto that widget, and reports user edits back. The constructor
 * inflates the layout, installs the length filter, registers listeners and picks a typeface from
 * the nearest ancestor's font pitch. It then adds the scroll view to the parent and attaches the
 * text watcher. onSetAttribute handles one attribute type per call; onUpdateStyles applies
 * stylesheet results through callbacks, and the text-format callback sets mIsHtmlFormatted before
 * calling onSetAttribute with VALUE. User text and selection go back through getWidgetValue,
 * addCursorsChangeIfModified and the dialog-touched watcher.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.TextEditNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;

/**
 * getNodeValue, getValueNode, getWidgetValue, addCursorsChangeIfModified and sendFocusRequest are
 * declared final, so subclasses cannot change how the value, cursors and touch position are read.
 */
public class TextEditController extends AbstractFocusableController implements IDecorationController {

	/**
	 * Outer view added to the parent and returned by getFullView; its vertical scrollbar is
	 * enabled only when the text is non-empty and the height is more than one line.
	 */
	private NestedScrollView mScrollView;
	
    private TextEditNode mTextEditNode;

    /**
     * Supplies editability, both cursors, visibility and the fallback accessibility name;
     * mValueNode supplies only the text.
     */
    private IValueContainerNode mContainerNode;
    private IValueNode mValueNode;

    private FEditText mEditText;
    
    /**
     * Created once and reconfigured each time the SHIFT attribute is set.
     */
    private final TextWatcherShift mTextWatcherShift;
    /**
     * The only filter on the edit text; it gets a new maximum and is enabled only when MAX_LENGTH
     * is positive.
     */
    private final InputFilterLength mInputFilterLength;
    
    /**
     * Set by the text-format style callback; when true, the VALUE branch converts the value with
     * StringHelper.toHtml before showing it.
     */
    private boolean mIsHtmlFormatted;

    @SuppressLint("InflateParams")
    public TextEditController(TextEditNode textEditNode, IValueContainerNode valueContainerNode,
                              IValueNode valueNode) {
        super(textEditNode);

        Log.v("public TextEditController(textEditNode='", textEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

        mIsHtmlFormatted = false;

        mTextEditNode = textEditNode;

        mContainerNode = valueContainerNode;
        mValueNode = valueNode;

        // Widget wrapped in NestedScrollView in order to have its content scrollable
        mScrollView = (NestedScrollView) LayoutInflater.from(getActivity()).inflate(R.layout.gma_widget_text_edit, null);
        // Fill-viewport stretches the edit text to the scroll view's height even when its content
        // is shorter.
        mScrollView.setFillViewport(true);
        // Starts disabled; the VALUE and HEIGHT branches turn it on when there is text and more
        // than one line.
        mScrollView.setVerticalScrollBarEnabled(false);
        mEditText = mScrollView.findViewById(R.id.gmaWidgetTextEdit);
        mEditText.setWantReturns(mTextEditNode.isAuiWantReturns());
        mEditText.setAbstractController(this);

        mTextWatcherShift = new TextWatcherShift();
        mInputFilterLength = new InputFilterLength(mEditText);
        // Replaces any filters from the layout with the single length filter.
        mEditText.setFilters(new InputFilter[]{mInputFilterLength});

        // Listeners are registered for the parent of the text-edit node, with the edit text as the
        // view.
        registerListeners(mTextEditNode.getParent(), mEditText);

        // Find first parent with fontPitch
        AbstractNode parentNode = mTextEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
        // Only an ancestor that sets FONT_PITCH changes the typeface: FIXED gives MONOSPACE, any
        // other pitch gives DEFAULT, and with no such ancestor the layout's typeface stays.
        if (parentNode != null) {
            // Set TextEditNode fontPitch to parent's.
            if (AbstractNode.FontPitch.fromDvmName(parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH)) == AbstractNode.FontPitch.FIXED) {
                applyTypeface(mEditText, Typeface.MONOSPACE);
            } else {
                applyTypeface(mEditText, Typeface.DEFAULT);
            }
        }

        // The scroll view, not the bare edit text, is what goes into the parent layout.
        addViewToParent(mTextEditNode, this, mScrollView);

        // Done last, once mEditText exists and the filters are in place.
        registerDialogTouchedListener();
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);

        getStylesManager().apply(new OnStyleChangedListener() {

            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    // apply color to background
                    StyleHelper.applyBackgroundColor(mEditText, colorId, from);

                } else {
                    // Reset color to background
                    StyleHelper.restoreBackgroundColor(mEditText, from);
                }
            }

            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mEditText, colorId, from);

                } else {
                    // Reset color to text
                    StyleHelper.restoreTextColor(mEditText, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mEditText, typeFace);

                } else {
                    StyleHelper.restoreTextTypeface(mEditText);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mEditText, fontSize);

                } else {
                    StyleHelper.restoreTextFontSize(mEditText);
                }
            }

            @Override
            public void onSpellCheckChanged(StylesManager.Status status, String spellCheck) {
                Log.v("public void onSpellCheckChanged(status='", status, "', spellCheck='", spellCheck, "')");
                Log.v("public void onSpellCheckChanged(status'", status, "', spellCheck='", spellCheck, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applySpellCheck(mEditText, spellCheck);

                } else {
                    StyleHelper.restoreSpellCheck(mEditText);
                }
            }

            @Override
            public void onTextFormatChanged(StylesManager.Status status, String textFormat) {
                Log.v("public void onSpellCheckChanged(status='", status, "', textFormat='", textFormat, "')");
                // A null format or any value other than "html", in any letter case, clears the
                // flag; "HTML" sets it.
                mIsHtmlFormatted = textFormat != null && textFormat.equalsIgnoreCase("html");
                // Calls onSetAttribute with VALUE so that a change of format reaches the value
                // shown in the widget.
                TextEditController.this.onSetAttribute(AbstractNode.AttributeType.VALUE);
            }
        }, mTextEditNode, mEditText, StylesManager.Style.ALL);
    }

    @Override
    public void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case DIALOG_TYPE:
                // Editability comes from the container node; an editable widget gets its cursors
                // reapplied, and any other widget has its cursor reset.
                mEditText.setEnabled(isEditable(mContainerNode));
                if (isEditable(mContainerNode)) {
                    handleCursor(mEditText, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
                } else {
                    resetCursor(mEditText);
                }
                break;
            case ACTIVE:
                // Same enable and cursor handling as DIALOG_TYPE, and the hint is also managed
                // here.
                boolean isEditable = isEditable(mContainerNode);

                mEditText.setEnabled(isEditable);

                if (isEditable) {
                    handleCursor(mEditText, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());

                    // Show comment when widget is active.
                    String placeHolder = mTextEditNode.getAuiPlaceHolder();
                    String comment = mTextEditNode.getAuiComment();

                    // A non-empty placeholder wins over the comment, so placeholder "" with
                    // comment "x" gives hint "x"; if both are empty or null, the hint is left as
                    // it was.
                    if (placeHolder != null && !placeHolder.isEmpty()) {
                        mEditText.setHint(placeHolder);
                    } else if (comment != null && !comment.isEmpty()) {
                        mEditText.setHint(comment);
                    }
                } else {
                    resetCursor(mEditText);

                    // Hide comment when widget is not active.
                    mEditText.setHint("");
                }
                break;
            case HIDDEN:
                // Any visibility other than VISIBLE uses GONE, so the edit text also stops taking
                // layout space.
                if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
                    mEditText.setVisibility(View.GONE);
                } else {
                    mEditText.setVisibility(View.VISIBLE);
                }

                break;
            case TEXT:
                // Sets the hint from the node text; a later ACTIVE update can overwrite it with
                // the placeholder or comment.
                mEditText.setHint(mTextEditNode.getAuiText());
                break;
            // REVERSE and COLOR share one branch, decided by isAuiReverse on the node passed in.
            // Without reverse, the color becomes the text color on the default background; with
            // reverse, the color from reverseBackgroundColor becomes the background and the text
            // color is restored.
            case REVERSE:
                //$FALL-THROUGH$
            case COLOR:
                if (!node.isAuiReverse()) {
                    // Remove existing background color and set new text color
                    StyleHelper.restoreBackgroundColor(mEditText, StyleHelper.From.ATTRIBUTE);
                    StyleHelper.applyTextColor(mEditText, node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                } else {
                    // Set background color and remove existing text color
                    StyleHelper.applyBackgroundColor(mEditText, reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.restoreTextColor(mEditText, StyleHelper.From.ATTRIBUTE);
                }
                break;
            case BOLD:
                // Only the bold style bit is switched, according to the node's bold flag.
                applyTypefaceStyle(mEditText, Typeface.BOLD, mTextEditNode.isAuiBold());
                break;
            case CURSOR:
                //$FALL-THROUGH$
            case CURSOR2:
                // Cursor changes are ignored while the widget is not editable.
                if (isEditable(mContainerNode)) {
                    int cursor = mContainerNode.getAuiCursor();
                    int cursor2 = mContainerNode.getAuiCursor2();

                    handleCursor(mEditText, cursor, cursor2);
                }
                break;
            case FONT_PITCH:
                AbstractNode.FontPitch fontPitch = mTextEditNode.getAuiFontPitch();

                // Only FIXED gives monospace; every other pitch falls back to the default
                // typeface.
                if (fontPitch == AbstractNode.FontPitch.FIXED) {
                    applyTypeface(mEditText, Typeface.MONOSPACE);
                } else {
                    applyTypeface(mEditText, Typeface.DEFAULT);
                }
                break;
            case NAME:
                // The node's own name is preferred for accessibility; if it has none, the
                // container node's name is used.
                mEditText.setContentDescription(mTextEditNode.hasAuiName() ? mTextEditNode.getAuiName() : mContainerNode.getAuiName());
                break;
            case UNDERLINE:
                // set paint flag of text underlined
                if (node.isAuiUnderline()) {
                    // OR and AND-NOT change only the underline bit and keep the other paint flags.
                    mEditText.setPaintFlags(mEditText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    mEditText.setPaintFlags(mEditText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                break;
            case VALUE:
                // The text to show in the widget
                CharSequence value = mValueNode.getAuiValue();

                if (mIsHtmlFormatted) {
                    // HTML conversion happens only while the text format style is html.
                    value = StringHelper.toHtml(value.toString());
                }

                // Model-driven text goes through setTextWithoutCallingWatchers rather than
                // setText, keeping it apart from the watcher that reports user edits.
                mEditText.setTextWithoutCallingWatchers(value);

                // Must set cursor after change text
                handleCursor(mEditText, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());

                // For example, value "abc" with height 3 enables the scrollbar, while height 1 or
                // an empty value disables it.
                mScrollView.setVerticalScrollBarEnabled(value.length() > 0 && mTextEditNode.getAuiHeight().getValue() > 1);
                break;
            case MAX_LENGTH:
                int maxLength = mTextEditNode.getAuiMaxLength();

                // A zero or negative maximum leaves the filter as it was, so an earlier limit
                // stays in force.
                if (maxLength > 0) {
                    mInputFilterLength.setMax(maxLength);
                    mInputFilterLength.setEnabled(true);
                }
                break;
            case SHIFT:
                // UP and DOWN map directly; any other shift becomes NONE.
                switch (mTextEditNode.getAuiShift()) {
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

                // Attaches the watcher, then sets the keyboard input type from the node's shift.
                mEditText.addTextWatcher(mTextWatcherShift);
                mTextWatcherShift.setInputType(mEditText, mTextEditNode.getAuiShift());
                break;
            case JUSTIFY:
                int gravity;

                AbstractNode.TextJustify textJustify = mTextEditNode.getAuiJustify();

                // Horizontal alignment follows the justify value, RIGHT to END, CENTER to
                // CENTER_HORIZONTAL and anything else to START, and TOP is always added so
                // multi-line text starts at the top.
                switch (textJustify) {
                    case RIGHT:
                        gravity = Gravity.END | Gravity.TOP;
                        break;
                    case CENTER:
                        gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        break;
                    default:
                        gravity = Gravity.START | Gravity.TOP;
                        break;
                }

                mEditText.setGravity(gravity);
                break;
            case HEIGHT:
                // The node height is used as a minimum line count; the scrollbar rule matches
                // VALUE but reads the widget's current text.
                int lines = mTextEditNode.getAuiHeight().getValue();

                mEditText.setMinLines(lines);
                mScrollView.setVerticalScrollBarEnabled(mEditText.getText().length() > 0 && lines > 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void resetViewState() {
        Log.v("public void resetViewState()");
        // Returns to the top and keeps the horizontal offset; it does nothing when already at the
        // top.
        if (mScrollView.getScrollY() != 0) {
            mScrollView.scrollTo(mScrollView.getScrollX(), 0);
        }
    }

    @Override
    public FEditText getView() {
        return mEditText;
    }
    
    @Override
    public NestedScrollView getFullView() {
    	return mScrollView;
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");

        // Removal is requested with the edit text as the view.
        removeViewFromParent(mTextEditNode, mEditText);
    }

    @Override
    protected final void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");

        // Selection start and end are compared with the node cursors, and only the ones that
        // differ are added, as decimal strings. For example, selection 4..4 against node cursors 2
        // and 4 adds only CURSOR "4".
        int cursor1 = mEditText.getSelectionStart();
        int cursor2 = mEditText.getSelectionEnd();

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
        // The typed text as a plain string; getNodeValue gives the model value for the same field.
        return mEditText.getText().toString();
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");

        // On every text change, if the widget value differs and a dialog-touched action exists,
        // the value and cursors are sent first and the action event is fired after.
        mEditText.addTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
                ActionNode dialogTouchedNode = getDialogTouchedNode(mTextEditNode);

                if (hasWidgetValueChanged() && dialogTouchedNode != null) {
                    sendValueAndCursorsIfModified();
                    new ActionEvent(dialogTouchedNode).fire();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.v("public void afterTextChanged(s='", s, "')");
            }
        });
    }

    @Override
    protected final void sendFocusRequest(AbstractNode node, MotionEvent motionEvent, View view) {
        Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");

        // Without a motion event, focus is requested at offset 0.
        if (motionEvent == null) {
            sendFocusRequest(node, 0);
        } else {
            // The touch point is moved into text coordinates by removing the padding and adding
            // the scroll offset. For example, x 50 with left padding 10 and scrollX 0 gives 40;
            // the line comes from y the same way, and the offset is clamped to at least 0.
            Layout layout = mEditText.getLayout();
            // Get the horizontal coordinate of the motionEvent. x coordinate in TextView coordinates (if the motionEvent happened inside the TextView)
            float x = motionEvent.getX() - mEditText.getTotalPaddingLeft() + mEditText.getScrollX();
            int line = layout.getLineForVertical((int) (motionEvent.getY() - mEditText.getTotalPaddingTop() + mEditText.getScrollY()));
            int offset = layout.getOffsetForHorizontal(line, x);
            int cursorPosition = Math.max(offset, 0);

            sendFocusRequest(node, cursorPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.v("public void onSaveInstanceState(bundle='", bundle, "')");
        // Text and both selection ends are saved under three keys that onRestoreInstanceState
        // reads back.
        bundle.putString("WIDGET_VALUE", mEditText.getText().toString());
        bundle.putInt("SELECTION_START", mEditText.getSelectionStart());
        bundle.putInt("SELECTION_END", mEditText.getSelectionEnd());
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        Log.v("public void onRestoreInstanceState(bundle='", bundle, "')");
        // The text is restored before the selection so the saved indices fall within it, and
        // restoring does not go through the edit watchers.
        mEditText.setTextWithoutCallingWatchers(bundle.getString("WIDGET_VALUE"));
        mEditText.setSelection(bundle.getInt("SELECTION_START"), bundle.getInt("SELECTION_END"));
    }

    @Override
    public int getGridExtraWidth() {
    	return 0;
    }
    
    @Override
    public int getGridExtraHeight() {
    	return 0;
    }

}
