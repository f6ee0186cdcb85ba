/*
 * Base for controllers whose views can be laid out in a grid. It keeps a hidden, wrap-content,
 * multi-line FEditText that grid sizing fills with sample characters and measures. Subclasses
 * supply the extra width and height added on top of character-based measurements, and may override
 * the margins added to fixed bounds. When styles update, the reference view takes on the node's
 * text typeface and font size, so measurements follow the current font. addViewToParent skips
 * children under a multiple-values container and sends children of a form field to that field's
 * controller.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.core.android.Log;

public abstract class AbstractLayoutableController extends AbstractController {
    private final FEditText mReferenceTextView;

    public AbstractLayoutableController(final AbstractNode abstractNode) {
        super(abstractNode);
        Log.v("public AbstractLayoutableController(node='", abstractNode, "')");

        mReferenceTextView = new FEditText(getActivity());

        // Multi-line is needed so the newline-separated samples used for height measurement count
        // as several lines instead of one.
        mReferenceTextView.setSingleLine(false);
        mReferenceTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mReferenceTextView.setAbstractController(this);
    }

    public TextView getReferenceTextView() {
        return mReferenceTextView;
    }

    public abstract int getGridExtraWidth();

    public abstract int getGridExtraHeight();

    /**
     * Zero unless a subclass overrides it. The grid's fixed-width callback adds this to the
     * computed width.
     */
    public int getGridMarginWidth() {
        return 0;
    }

    public int getGridMarginHeight() {
        return 0;
    }

    @Override
    public void addViewToParent(final AbstractNode child, final AbstractController childController, final View view) {
        Log.v("public void addViewToParent(child='", child, "', childController='", childController, "', view='", view, "')");

        // if child has multiple values parent, don't add view to parent
        if (child.getAncestor(AbstractMultipleValuesContainerNode.class) != null) {
            Log.v("Child node ", child.getType(), " which have a multiple values parent node ", child.getParent().getType(),
                    " cannot be added to the parent view");
            return;
        }

        // Forwarding happens only when the direct parent is a form field that already has a
        // controller. Otherwise the default parent handling in the superclass applies.
        if (child.getParent() instanceof FormFieldNode && ((FormFieldNode) child.getParent()).getFormFieldController() != null) {
            // forward the add to form field controller
            AbstractController controller = ((FormFieldNode) child.getParent()).getFormFieldController();
            controller.addView(child, childController, view);
        }
        else {
            super.addViewToParent(child, childController, view);
        }
    }

    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        super.onUpdateStyles(stylePseudoSelectors);
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

        // Only the reference view is styled here. Applying the style on OK and restoring the
        // default otherwise keeps later grid measurements in step with the node's current TEXT
        // style.
        getStylesManager().apply(new OnStyleChangedListener() {
                @Override
                public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace) {
                    Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

                    if (status == StylesManager.Status.OK) {
                        StyleHelper.applyTextTypeface(mReferenceTextView, typeFace);
                    } else {
                        StyleHelper.restoreTextTypeface(mReferenceTextView);
                    }
                }

                @Override
                public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSizeInPt) {
                    Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSizeInPt, "')");

                    if (status == StylesManager.Status.OK) {
                        StyleHelper.applyTextFontSize(mReferenceTextView, fontSizeInPt);
                    } else {
                        StyleHelper.restoreTextFontSize(mReferenceTextView);
                    }
                }
            }, getNode(), mReferenceTextView, StylesManager.Style.TEXT);
    }
}
