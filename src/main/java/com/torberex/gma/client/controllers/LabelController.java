/*
 * Drives an FLabel widget from a label node, for both plain labels and formfield labels. The
 * constructor builds the widget with fixed padding and turns off multiline inside a grid layout.
 * It then picks a monospace or default typeface from the nearest ancestor that sets a font pitch,
 * and adds the view to its parent. onSetAttribute maps each attribute change to widget calls, with
 * the formfield container taking over active, alignment and hidden state when present.
 * onUpdateStyles applies style colours, typeface and size; a text format change sets
 * mIsHTMLFormatted and re-runs the VALUE case, so the shown value follows the new format.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.SizePolicy;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.TextJustify;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.LabelNode;
import com.torberex.gma.client.model.SizeAttribute;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.client.widgets.FLabel;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;

public final class LabelController extends AbstractLayoutableController implements IDecorationController {

    private final LabelNode mLabelNode;
    private final FLabel mLabel;
    /**
     * Formfield the label belongs to, or null for a plain label; when set, it decides the enabled
     * state, the numeric alignment fallback and the hidden state instead of the label node.
     */
    private final IValueContainerNode mContainerNode;
    /**
     * Source of the text shown for the VALUE attribute.
     */
    private final IValueNode mValueNode;

    /**
     * Set only from the style's text format; when true, VALUE text goes through
     * StringHelper.toHtml before being shown.
     */
    private boolean mIsHTMLFormatted = false;

    /**
     * controller for both label and formfield label
     * 
     * @param valueContainerNode
     *            nullable value the label is attached to (formfield)
     */
    public LabelController(LabelNode labelNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        super(labelNode);
        Log.v("public LabelController(labelNode='", labelNode, "', valueContainerNode='", valueContainerNode,
                "', valueNode='", valueNode, "')");

        mLabelNode = labelNode;
        mValueNode = valueNode;
        mContainerNode = valueContainerNode;
        mLabel = new FLabel(getActivity());
        mLabel.setPadding(Application.TEXT_PADDING_LEFT, Application.TEXT_PADDING_TOP, Application.TEXT_PADDING_RIGHT,
                Application.TEXT_PADDING_BOTTOM);

        mLabel.setTag("LABEL_CONTROLLER");

        // Labels placed inside a grid layout are kept to a single line.
        if (isViewChildOfLayoutWithType(mLabel, GeneroGridLayout.class)) {
            mLabel.noMultiline();
        }

        // set default typeface
        AbstractNode parent = mLabelNode.getFirstParentWithAttributeSet(AttributeType.FONT_PITCH);
        // With no ancestor setting a font pitch, the widget keeps its own typeface until a
        // FONT_PITCH attribute arrives.
        if (parent != null) {
            FontPitch fontPitch = FontPitch.fromDvmName(parent.getAttribute(AttributeType.FONT_PITCH));
            if (fontPitch == FontPitch.FIXED) {
                applyTypeface(mLabel, Typeface.MONOSPACE);
            } else {
                applyTypeface(mLabel, Typeface.DEFAULT);
            }
        }

        addViewToParent(mLabelNode, this, mLabel);
    }

    @Override
    public void onUpdateStyles(final StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

        super.onUpdateStyles(stylePseudoSelectors);

        getStylesManager().apply(new OnStyleChangedListener() {

            @Override
            public void onBackgroundColorChanged(Status status, int colorId, From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

                // Any status other than OK restores the colour for this source instead of applying
                // colorId; the same pattern is used for text colour, typeface and font size below.
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mLabel, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mLabel, from);
                }
            }

            @Override
            public void onTextColorChanged(Status status, int colorId, From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mLabel, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mLabel, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mLabel, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mLabel);
                }
            }

            @Override
            public void onTextFontSizeChanged(Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mLabel, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(mLabel);
                }
            }

            @Override
            public void onTextFormatChanged(Status status, String textFormat) {
                Log.v("public void onSpellCheckChanged(status='", status, "', textFormat='", textFormat, "')");
                // Only the word html, in any letter case, turns HTML on; a null or any other
                // format turns it off.
                mIsHTMLFormatted = textFormat != null && textFormat.equalsIgnoreCase("html");
                // Re-applies the value so the text already shown is rendered again in the new
                // format.
                onSetAttribute(AttributeType.VALUE);
            }

        }, mLabelNode, mLabel, Style.ALL);
    }

    @Override
    public final FLabel getView() {
        return mLabel;
    }

    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onSetAttribute(IAttributeNode node, AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
        case ACTIVE:
            // A plain label has no container, so ACTIVE leaves its enabled state unchanged.
            if (null != mContainerNode) {
                getView().setEnabled(mContainerNode.isAuiActive());
            }
            break;
        case COLOR:
        case REVERSE:
            // COLOR and REVERSE share this branch because the result depends on both: normal mode
            // clears the attribute background and uses the colour for the text, while reverse mode
            // paints a background derived from the colour.
            if (!node.isAuiReverse()) {
                StyleHelper.restoreBackgroundColor(mLabel, From.ATTRIBUTE);
                StyleHelper.applyTextColor(mLabel, node.getAuiColor().getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
            } else {
                StyleHelper.applyBackgroundColor(
                        mLabel,
                        reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(From.ATTRIBUTE),
                        From.ATTRIBUTE);

                // In reverse mode a black background gets white text; any other background
                // restores the attribute text colour.
                if (StyleHelper.getBackgroundColor(mLabel) == Color.BLACK) {
                    StyleHelper.applyTextColor(mLabel, Color.WHITE, From.ATTRIBUTE);
                } else {
                    StyleHelper.restoreTextColor(mLabel, From.ATTRIBUTE);
                }
            }
            break;
        case NUM_ALIGN:
        case JUSTIFY:
            // Start is the default and also the result for LEFT. The label's own justify wins over
            // the container: justify right gives END, center gives CENTER_HORIZONTAL, and with no
            // justify a container with numeric alignment set gives END.
            int justify = Gravity.START;
            if (mLabelNode.hasAuiJustify()) {
                TextJustify textJustify = mLabelNode.getAuiJustify();
                switch (textJustify) {
                case RIGHT:
                    justify = Gravity.END;
                    break;
                case CENTER:
                    justify = Gravity.CENTER_HORIZONTAL;
                    break;
                default:
                    break;
                }
            } else if ((null != mContainerNode) && mContainerNode.hasAuiNumAlign() && mContainerNode.isAuiNumAlign()) {
                justify = Gravity.END;
            }
            // Vertical centring is always combined with the chosen horizontal gravity.
            mLabel.setGravity(justify | Gravity.CENTER_VERTICAL);

            break;
        case HIDDEN:
            Visibility visibility;
            // A formfield label follows the field's hidden state rather than its own.
            if (mContainerNode != null) {
                visibility = mContainerNode.getAuiHidden();
            } else {
                visibility = mLabelNode.getAuiHidden();
            }

            // Every visibility other than VISIBLE maps to GONE, so a hidden label takes no layout
            // space.
            mLabel.setVisibility((visibility == Visibility.VISIBLE) ? View.VISIBLE : View.GONE);
            break;
        case TEXT:
            mLabel.setText(mLabelNode.getAuiText());
            break;
        case VALUE:
            CharSequence value = mValueNode.getAuiValue();
            if (mIsHTMLFormatted) {
                value = StringHelper.toHtml(value.toString());
            }
            mLabel.setText(value);
            break;
        case BOLD:
            // Passes the current bold flag so the helper either adds or removes the bold style.
            applyTypefaceStyle(mLabel, Typeface.BOLD, mLabelNode.isAuiBold());
            break;
        case FONT_PITCH:
            FontPitch fontPitch = mLabelNode.getAuiFontPitch();

            if (fontPitch == FontPitch.FIXED) {
                applyTypeface(mLabel, Typeface.MONOSPACE);
            } else {
                applyTypeface(mLabel, Typeface.DEFAULT);
            }
            break;
        case UNDERLINE:
            if (node.isAuiUnderline()) {
                // OR with the flag sets only the underline bit, and AND with its complement below
                // clears only that bit, so other paint flags survive.
                mLabel.setPaintFlags(mLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                mLabel.setPaintFlags(mLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
            break;
        case SIZE_POLICY:
            SizePolicy sizePolicy = mLabelNode.getAuiSizePolicy();

            // Only FIXED limits the line count; other policies leave whatever maximum an earlier
            // HEIGHT or GRID_HEIGHT set.
            if (sizePolicy == SizePolicy.FIXED) {
                mLabel.setMaxLines(1);
            }
            break;
        case HEIGHT:
            SizeAttribute heightAttribute = mLabelNode.getAuiHeight();
            // HEIGHT and GRID_HEIGHT both set the maximum line count, so whichever is applied last
            // wins.
            mLabel.setMaxLines(heightAttribute.getValue());
            break;
        case GRID_HEIGHT:
            int height = mLabelNode.getAuiGridHeight();
            mLabel.setMaxLines(height);
            break;
        default:
            break;
        }
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        removeViewFromParent(mLabelNode, mLabel);
    }

    @Override
    public int getGridMarginWidth() {
        // Grid margins are the padding set in the constructor, while the grid extra width and
        // height add nothing.
        return mLabel.getPaddingLeft() + mLabel.getPaddingRight();
    }

    @Override
    public int getGridMarginHeight() {
        return mLabel.getPaddingTop() + mLabel.getPaddingBottom();
    }
}
