package com.torberex.gma.client.controllers;

import android.view.View;

import com.torberex.gma.client.model.AbstractDecorationNode;
import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractLineController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.MatrixNode;
import com.torberex.gma.client.model.ScrollGridNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a scroll grid. The row repeats the layout of the scroll grid in a grid of its own:
 * each matrix of the scroll grid shows the value of this row through a widget built by its
 * decoration, and the other widgets of the scroll grid (labels...) are repeated on the row.
 */
public abstract class AbstractMatrixLineController extends AbstractLineController {

    private final ScrollGridNode mScrollGridNode;
    private final LineGridController mGeneroContainer;
    /**
     * The widget controller of each value of the row.
     */
    private final Map<ValueNode, AbstractController> mValueNodesDecorationControllers = new LinkedHashMap<>();
    /**
     * The widget controller, on this row, of each widget node of the scroll grid (matrix decorations
     * and repeated widgets).
     */
    private final Map<AbstractGridLayoutableNode, AbstractController> mGridLayoutableNodesControllers = new LinkedHashMap<>();
    /**
     * Shift from the positions of the widget nodes to the cells of the row grid, whose first row and
     * column are the first ones a widget uses.
     */
    private final int mXOffset;
    private final int mYOffset;

    public AbstractMatrixLineController(final ValueNode valueNode) {
        super(valueNode);
        Log.v("public AbstractMatrixLineController(valueNode='", valueNode, "')");
        mScrollGridNode = valueNode.getAncestor(ScrollGridNode.class);

        final List<AbstractGridLayoutableNode> layoutableNodes = new ArrayList<>();
        final List<AbstractDecorationNode> repeatedNodes = new ArrayList<>();
        for (final AbstractNode child : mScrollGridNode.getChildren()) {
            if (child instanceof MatrixNode) {
                final AbstractDecorationNode decorationNode = child.getFirstChild(AbstractDecorationNode.class);
                if (decorationNode != null) {
                    layoutableNodes.add(decorationNode);
                }
            } else if (child instanceof AbstractDecorationNode) {
                layoutableNodes.add((AbstractDecorationNode) child);
                repeatedNodes.add((AbstractDecorationNode) child);
            }
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        for (final AbstractGridLayoutableNode layoutableNode : layoutableNodes) {
            minX = Math.min(minX, layoutableNode.getAuiPosX());
            minY = Math.min(minY, layoutableNode.getAuiPosY());
            maxX = Math.max(maxX, layoutableNode.getAuiPosX() + layoutableNode.getAuiGridWidth());
            maxY = Math.max(maxY, layoutableNode.getAuiPosY() + Math.max(1, layoutableNode.getAuiGridHeight()));
        }
        if (layoutableNodes.isEmpty()) {
            minX = 0;
            minY = 0;
        }
        mXOffset = -minX;
        mYOffset = -minY;
        mGeneroContainer = new LineGridController(mScrollGridNode, Math.max(1, maxX - minX), Math.max(1, maxY - minY));

        for (final AbstractDecorationNode repeatedNode : repeatedNodes) {
            final AbstractController controller = repeatedNode.createController(null, null);
            if (controller != null) {
                mGridLayoutableNodesControllers.put(repeatedNode, controller);
                placeView(repeatedNode, controller);
                controller.setAllAttributes(repeatedNode);
            }
        }
    }

    /**
     * The grid holding the widgets of the row.
     */
    public AbstractGeneroGridController getGeneroContainer() {
        return mGeneroContainer;
    }

    public Map<ValueNode, AbstractController> getValueNodesDecorationControllers() {
        return mValueNodesDecorationControllers;
    }

    public Map<AbstractGridLayoutableNode, AbstractController> getGridLayoutableNodesControllers() {
        return mGridLayoutableNodesControllers;
    }

    /**
     * A value of the row gets the widget of its matrix, built for it.
     */
    @Override
    public void onValueNodeAdded(final ValueNode valueNode) {
        Log.v("public void onValueNodeAdded(valueNode='", valueNode, "')");
        final MatrixNode matrixNode = valueNode.getAncestor(MatrixNode.class);
        if (matrixNode == null) {
            return;
        }
        final AbstractDecorationNode decorationNode = matrixNode.getFirstChild(AbstractDecorationNode.class);
        if (decorationNode == null) {
            return;
        }
        final AbstractController controller = decorationNode.createController(matrixNode, valueNode);
        if (controller != null) {
            mValueNodesDecorationControllers.put(valueNode, controller);
            mGridLayoutableNodesControllers.put(decorationNode, controller);
            placeView(decorationNode, controller);
        }
    }

    @Override
    public void onValueNodeRemoved(final ValueNode valueNode) {
        Log.v("public void onValueNodeRemoved(valueNode='", valueNode, "')");
        final AbstractController controller = mValueNodesDecorationControllers.remove(valueNode);
        if (controller != null) {
            mGeneroContainer.getGridLayout().removeView(controller.getFullView());
            mGridLayoutableNodesControllers.values().remove(controller);
        }
    }

    private void placeView(final AbstractGridLayoutableNode node, final AbstractController controller) {
        final View view = controller.getFullView();
        if (view != null) {
            mGeneroContainer.addView(node, controller, view, mXOffset, mYOffset);
        }
    }

    /**
     * Grid of the row: sized on the widgets of the scroll grid, it belongs to the row view, not to
     * the scroll grid's view.
     */
    private static final class LineGridController extends AbstractGeneroGridController {
        private final ScrollGridNode mScrollGridNode;

        LineGridController(final ScrollGridNode scrollGridNode, final int columns, final int rows) {
            super(scrollGridNode, columns, rows);
            mScrollGridNode = scrollGridNode;
        }

        @Override
        public AbstractNode getNode() {
            return mScrollGridNode;
        }

        @Override
        public View getView() {
            return getGridLayout();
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
}
