/*
 * Shows a box node of a stacked form as the stacked layout built by AbstractStackLayoutController,
 * attaching that layout to the parent controller's view at construction. The box's hidden
 * attribute drives the layout's visibility, and the box reports no extra width or height to a
 * grid.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.widget.LinearLayout;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.BoxNode;
import com.torberex.gma.core.android.Log;

/**
 * Box of a stacked form: its children follow each other in a stack, like those of a Stack.
 */
public class BoxStackedController extends AbstractStackLayoutController {

    private final BoxNode mBoxNode;

    public BoxStackedController(final BoxNode boxNode) {
        super(boxNode);
        Log.v("public BoxStackedController(boxNode='", boxNode, "')");
        mBoxNode = boxNode;
        // Runs after mBoxNode is assigned, since the node is passed to the parent along with this
        // controller and its layout.
        addViewToParent(mBoxNode, this, getStackedLayout());
    }

    @Override
    public BoxNode getNode() {
        return mBoxNode;
    }

    @Override
    public LinearLayout getView() {
        return getStackedLayout();
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        if (attributeType == AbstractNode.AttributeType.HIDDEN) {
            // Any value other than VISIBLE gives GONE, so a hidden box takes no room in its
            // parent.
            getStackedLayout().setVisibility(mBoxNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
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
