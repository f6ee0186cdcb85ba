package com.torberex.gma.client.controllers;

import android.view.View;

import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.BoxNode;
import com.torberex.gma.client.model.GridNode;
import com.torberex.gma.core.android.Log;

/**
 * Box of a grid form: its children are laid side by side (HBox) or one below the other (VBox) in a
 * grid as large as all of them, each one after the room its previous siblings take.
 */
public class BoxGeneroController extends AbstractGeneroGridController {

    private final BoxNode mBoxNode;

    public BoxGeneroController(final BoxNode boxNode) {
        super(boxNode, boxNode.getWidth().getValue(), boxNode.getHeight().getValue());
        Log.v("public BoxGeneroController(boxNode='", boxNode, "')");
        mBoxNode = boxNode;
        addViewToParent(mBoxNode, this, getGridLayout());
    }

    @Override
    public BoxNode getNode() {
        return mBoxNode;
    }

    @Override
    public View getView() {
        return getGridLayout();
    }

    /**
     * The child is placed after the room taken by the box children before the one holding it.
     */
    @Override
    public void addView(final AbstractNode child, final AbstractController childController, final View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        if (!(child instanceof AbstractGridLayoutableNode)) {
            // A spacer takes no cell of the grid
            Log.d("[CLIENT][CONTROLLER] Box child ", child, " takes no place in the box grid");
            return;
        }
        final boolean horizontal = mBoxNode.getOrientation() == AbstractNode.Orientation.HORIZONTAL;

        AbstractNode boxChild = child;
        while (boxChild.getParent() != null && boxChild.getParent() != mBoxNode) {
            boxChild = boxChild.getParent();
        }
        int offset = 0;
        for (final AbstractNode sibling : mBoxNode.getChildren()) {
            if (sibling == boxChild) {
                break;
            }
            if (sibling instanceof AbstractGridLayoutableNode) {
                final AbstractGridLayoutableNode layoutableSibling = (AbstractGridLayoutableNode) sibling;
                offset += horizontal ? layoutableSibling.getWidth().getValue() : layoutableSibling.getHeight().getValue();
            } else if (sibling instanceof GridNode) {
                final GridNode gridSibling = (GridNode) sibling;
                offset += horizontal ? gridSibling.getWidth().getValue() : gridSibling.getHeight().getValue();
            }
        }

        // A child of a Grid of the box is placed relative to that Grid
        addViewInGrids(child, childController, view, horizontal ? offset : 0, horizontal ? 0 : offset);
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        if (attributeType == AbstractNode.AttributeType.HIDDEN) {
            getGridLayout().setVisibility(mBoxNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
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
