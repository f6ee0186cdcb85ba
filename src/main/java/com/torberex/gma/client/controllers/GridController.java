package com.torberex.gma.client.controllers;

import android.view.View;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.GridNode;
import com.torberex.gma.core.android.Log;

/**
 * Grid that is the layout of a form: the form hosts a single view, so the grid's children are
 * placed at their positions in a grid layout of the grid's size. A grid inside a box, group or
 * page has no controller; its children are placed in the grid of that container.
 */
public class GridController extends AbstractGeneroGridController {

    private final GridNode mGridNode;

    public GridController(final GridNode gridNode) {
        super(gridNode, gridNode.getWidth().getValue(), gridNode.getHeight().getValue());
        Log.v("public GridController(gridNode='", gridNode, "')");
        mGridNode = gridNode;
        addViewToParent(mGridNode, this, getGridLayout());
    }

    @Override
    public GridNode getNode() {
        return mGridNode;
    }

    @Override
    public View getView() {
        return getGridLayout();
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        if (attributeType == AbstractNode.AttributeType.HIDDEN) {
            getGridLayout().setVisibility(mGridNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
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
