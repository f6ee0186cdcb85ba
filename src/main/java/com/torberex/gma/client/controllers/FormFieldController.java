/*
 * Builds a vertical LinearLayout whose first child is a label, hidden while the field has no text,
 * and attaches it to the parent controller's view. The decoration's view is added below the label.
 * When the field can take the full screen, it is stretched to the height left over. Removing the
 * last widget view also detaches the layout from its parent. TEXT updates the label and HIDDEN
 * shows or hides the whole layout.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.core.android.Log;

/**
 * Form field of a stacked layout: its label (the field text) above the widget of its decoration.
 * The decoration's view is handed to it instead of to the stack.
 */
public class FormFieldController extends AbstractLayoutableController {

    private final FormFieldNode mFormFieldNode;
    private final LinearLayout mLayout;
    private final TextView mLabel;

    public FormFieldController(final FormFieldNode formFieldNode) {
        super(formFieldNode);
        Log.v("public FormFieldController(formFieldNode='", formFieldNode, "')");
        mFormFieldNode = formFieldNode;

        mLayout = new LinearLayout(getActivity());
        mLayout.setOrientation(LinearLayout.VERTICAL);

        mLabel = new TextView(getActivity());
        // Starts GONE so a field with no text shows no empty row above its widget.
        mLabel.setVisibility(View.GONE);
        // Added first, so the label is always child 0 and widget views follow it.
        mLayout.addView(mLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addViewToParent(mFormFieldNode, this, mLayout);
    }

    @Override
    public FormFieldNode getNode() {
        return mFormFieldNode;
    }

    @Override
    public LinearLayout getView() {
        return mLayout;
    }

    /**
     * A field taking the whole screen gives its widget all the room below the label.
     */
    @Override
    public void addView(final AbstractNode child, final AbstractController childController, final View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        final LinearLayout.LayoutParams layoutParams;
        if (mFormFieldNode.canTakeFullScreen()) {
            // Height 0 with weight 1 makes the widget take all the height the layout has left
            // after the label.
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        } else {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mLayout.addView(view, layoutParams);
    }

    /**
     * Once its widget is gone, the field leaves the stack too.
     */
    @Override
    public void removeView(final AbstractNode node, final View view) {
        Log.v("public void removeView(node='", node, "', view='", view, "')");
        mLayout.removeView(view);
        // A count of 1 means only the label is left. The parent check keeps removeViewFromParent
        // from running on a layout that is already detached.
        if (mLayout.getChildCount() == 1 && mLayout.getParent() != null) {
            removeViewFromParent(mFormFieldNode, mLayout);
        }
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case TEXT:
                mLabel.setText(mFormFieldNode.getAuiText());
                // An empty text hides the label again, so clearing the text also frees its row.
                mLabel.setVisibility(mFormFieldNode.getAuiText().isEmpty() ? View.GONE : View.VISIBLE);
                break;
            case HIDDEN:
                // Any value other than VISIBLE gives GONE, so the label and widget both leave the
                // stack's layout.
                mLayout.setVisibility(mFormFieldNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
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
