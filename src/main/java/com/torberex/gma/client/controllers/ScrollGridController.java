/*
 * Keeps a ScrollGridNode and a GeneroListView in step, in both directions. The constructor creates
 * the list view, registers this controller as its callback and attaches it to the parent view.
 * Attribute changes on the node reach onSetAttribute and are pushed into the view: page size,
 * offset, size, active state, visibility and current row. The view's callbacks for page size,
 * offset, current row and line height go the other way, as ConfigureEvents or node updates. The
 * views of line controllers added to or removed from the node are inserted into or taken out of
 * the list view.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.view.ViewParent;

import com.torberex.gma.client.model.AbstractLineController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.MatrixNode;
import com.torberex.gma.client.model.ScrollGridNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.ValueListNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * Controller for the ScrollGridNode, laying out the widgets from the node tree
 * It is associated with GeneroListView
 */

public class ScrollGridController extends AbstractLineActionsContainerController implements IMultipleValuesContainerController, GeneroListView.Callback {
    private final ScrollGridNode mScrollGridNode;
    private final GeneroListView mGeneroListView;
    /**
     * Absolute row index last applied through CURRENT_ROW, kept so the old line can be
     * un-highlighted when the row is cleared to -1; it starts at 0, not -1.
     */
    private int mCurrentRowHighlited;

    public ScrollGridController(ScrollGridNode scrollGridNode) {
        super(scrollGridNode);
        Log.v("public ScrollGridController(node='", scrollGridNode, "')");

        mScrollGridNode = scrollGridNode;
        mGeneroListView = new GeneroListView(getActivity());
        // The callback is registered before the view is attached, so every GeneroListView callback
        // lands on this controller.
        mGeneroListView.setCallback(this);
        mGeneroListView.enableNestedScrolling(false);

        addViewToParent(mScrollGridNode, this, mGeneroListView);
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... pseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", pseudoSelectors, "')");

        super.onUpdateStyles(pseudoSelectors);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mGeneroListView, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mGeneroListView, from);
                }
            }
        }, mScrollGridNode, mGeneroListView, StylesManager.Style.BACKGROUND);
    }

    @Override
    public int getFirstVisiblePosition() {
        return Math.max(0, mGeneroListView.firstVisiblePosition()); // a negative offset isn't allowed
    }

    @Override
    public GeneroListView getView() {
        return mGeneroListView;
    }

    /**
     * Finds the view of the node's current row and decides whether highlighting applies at all.
     * The view is highlighted only when that current line view is one of its ancestors.
     */
    @Override
    public boolean isViewHighlighted(View view, INode node) {
        boolean shouldHighlightView;
        View currentLineView = mGeneroListView.getLineAtPosition(mScrollGridNode.getAuiCurrentRow());

        if (currentLineView == null) {
            // With no current line view, nothing is highlighted, whatever kind of node this is.
            shouldHighlightView = false; // line is not displayed yet
        } else {
            MatrixNode matrixNode = node.getAncestor(MatrixNode.class);
            // A node under a MatrixNode is treated as a field cell; any other node follows the
            // row-highlight setting.
            boolean isField = matrixNode != null;
            if (isField) {
                // A field cell is highlighted only if cell highlighting is on, and either focus is
                // not on a field or its matrix has a current row other than -1.
                shouldHighlightView = shouldHighlightCurrentCell() && (!mScrollGridNode.isFocusOnField() || matrixNode.getAuiCurrentRow() != -1);
            } else {
                shouldHighlightView = shouldHighlightCurrentRow();
            }
        }

        if (shouldHighlightView) {
            // Walks up from the view's parent and stops at the list view itself, so only ancestors
            // inside this grid can match the current line.
            for (ViewParent viewParent = view.getParent(); viewParent != null && viewParent != mGeneroListView; viewParent = viewParent.getParent()) {
                if (viewParent == currentLineView) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ScrollGridNode getNode() {
        return mScrollGridNode;
    }

    /**
     * subPart must be "colName_index": "name_3" splits into "name" and "3" and returns the view of
     * value 3 in the first ValueListNode of the matrix named "name". Anything that doesn't split
     * into exactly two parts, such as "a_b_c", logs an error and returns null.
     */
    @Override
    public View getView(String subIdRef, String subPart) {
        String[] parts = subPart.split("_");
        if (parts.length != 2) {
            Log.e("[CLIENT][CONTROLLER] Sub parts should have a length of 2");
            return null;
        }

        for (MatrixNode matrix : mScrollGridNode.getChildren(MatrixNode.class)) {
            if (matrix.getAuiColName().equals(parts[0])) {
                ValueListNode list = matrix.getFirstChild(ValueListNode.class);
                // A non-numeric index makes parseInt throw NumberFormatException, which is not
                // caught here.
                int index = Integer.parseInt(parts[1]);
                if (list != null && index < list.getChildCount()) {
                    ValueNode value = list.getChild(ValueNode.class, index);
                    return value.getController().getViewForValueNode(value);
                }
            }
        }
        return null;
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case PAGE_SIZE:
                // After a page size change, the layout is invalidated and then scrolled back to
                // the node's offset, so the visible window matches the node again.
                mGeneroListView.invalidateLayout();
                mGeneroListView.scrollToOffset(mScrollGridNode.getAuiOffset());
                break;

            case SIZE:
                mGeneroListView.setSize(mScrollGridNode.getAuiSize());
                break;

            case ACTIVE:
                mGeneroListView.setEnabled(mScrollGridNode.isAuiActive());
                postInvalidateFilterMenuItem(mGeneroListView);
                break;

            case NO_FILTER:
                invalidateFilterMenuItem();
                break;

            // The current row is an absolute row index; the line controllers are indexed relative
            // to the offset.
            case CURRENT_ROW:
                final int position = mScrollGridNode.getAuiCurrentRow();
                getView().setCurrentRow(position);

                // Table line actions run only when focus is inside this grid.
                if (position != -1) {
                    // call table line action (when scroll)
                    if (isFocused()) {
                        tryToExecuteTableLineAction(position);
                    }
                } else if (mCurrentRowHighlited != -1 && mCurrentRowHighlited >= mScrollGridNode.getAuiOffset()) {
                    changeHighLightLineController(mCurrentRowHighlited - mScrollGridNode.getAuiOffset(), false);
                }
                mCurrentRowHighlited = position;

                break;

            case HIDDEN:
                // Any visibility other than VISIBLE maps to GONE, so a hidden grid takes no layout
                // space.
                mGeneroListView.setVisibility(mScrollGridNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            case OFFSET:
                mGeneroListView.scrollToOffset(mScrollGridNode.getAuiOffset());
                break;
            default:
                break;
        }
    }

    @Override
    public void onLineControllerAdded(int position, AbstractLineController lineController) {
        Log.v("public void onLineControllerAdded(position='", position, "', lineController='", lineController, "')");

        // Swipe-to-delete is wired only when the node exposes an action named "delete".
        IMenuActionNode deleteMenuAction = mScrollGridNode.getActionNode("delete");
        if (deleteMenuAction != null) {
            lineController.enableSwipeToDelete(deleteMenuAction);
        }
        // The line is invalidated before its view is appended to the list view, and layout is then
        // requested for the new row.
        lineController.invalidate();
        mGeneroListView.addView(lineController.getView());
        mGeneroListView.requestLayout();
    }

    @Override
    public void onLineControllerRemoved(AbstractLineController lineController) {
        Log.v("public void onLineControllerRemoved(lineController='", lineController, "')");

        mGeneroListView.removeView(lineController.getView());
        mGeneroListView.requestLayout();
    }

    /**
     * True when the focused node is the grid itself or any node below it.
     */
    private boolean isFocused() {
        UserInterfaceNode userInterface = mScrollGridNode.getAncestor(UserInterfaceNode.class);
        final AbstractNode focusedNode = userInterface.getFocusedNode();
        return focusedNode == mScrollGridNode || mScrollGridNode.hasChildRecursively(focusedNode);
    }

    /**
     * Sends PAGE_SIZE and BUFFER_SIZE, each only if it differs from the node's value. The buffer
     * is the page size plus GeneroListView.BUFFER_SIZE. If only the buffer differs, only
     * BUFFER_SIZE is sent. If neither differs, no event is fired.
     */
    @Override
    public void onPageSizeChanged(int newPageSize) {
        Log.v("public void onPageSizeChanged(pageSize='", newPageSize, "')");

        int newBufferSize = newPageSize + GeneroListView.BUFFER_SIZE;
        ConfigureEvent configureEvent = new ConfigureEvent(mScrollGridNode);
        if (newPageSize != mScrollGridNode.getAuiPageSize()) {
            configureEvent.add(AbstractNode.AttributeType.PAGE_SIZE, Integer.toString(newPageSize));
        }

        // compute good buffer size and send it to server
        if (newBufferSize != mScrollGridNode.getAuiBufferSize()) {
            configureEvent.add(AbstractNode.AttributeType.BUFFER_SIZE, Integer.toString(newBufferSize));
        }

        // send these values to the server
        if (configureEvent.getAttributes().size() > 0) {
            configureEvent.fire();
        }
    }

    @Override
    public void onOffsetChanged(int newOffset) {
        Log.v("public void onOffsetChanged(offset='", newOffset, "')");

        // The offset is sent only when it differs from the node's current offset.
        if (newOffset != mScrollGridNode.getAuiOffset()) {
            new ConfigureEvent(mScrollGridNode).add(AbstractNode.AttributeType.OFFSET, Integer.toString(newOffset)).fireUniq();
        }
    }

    /**
     * currentRowPosition indexes the node's line controllers directly; a position at or beyond
     * their count is ignored.
     */
    private void changeHighLightLineController(int currentRowPosition, boolean isSelected) {
        Log.v("private void changeHighLightLineController(currentRowPosition='", currentRowPosition, "', highlighted='", isSelected, "')");

        if (currentRowPosition < mScrollGridNode.getLineControllers().size()) {
            AbstractLineController abstractLineController = mScrollGridNode.getLineControllers().get(currentRowPosition);
            abstractLineController.highlight(isSelected);
        }
    }

    /**
     * The position from the view is passed unchanged as a line controller index.
     */
    @Override
    public void onCurrentRowPositionChanged(int newCurrentRow, boolean highlighted) {
        Log.v("public void onCurrentRowPositionChanged(currentRowPosition='", newCurrentRow, "', highlighted='", highlighted, "')");

        changeHighLightLineController(newCurrentRow, highlighted);
    }

    @Override
    public void onLineHeightChanged(int newLineHeight) {
        Log.v("public void onLineHeightChanged(lineHeight='", newLineHeight, "')");

        // The line height reported by the view becomes the grid's minimum height on the node.
        mScrollGridNode.setGridMinimumHeight(newLineHeight);
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");

        super.onRemoved();
        // Base cleanup runs first; the list view is then detached from the parent view.
        removeViewFromParent(mScrollGridNode, mGeneroListView);
    }

    /**
     * The two dimensions are added as floats and rounded once. For example, 8.5 + 16.0 = 24.5
     * rounds to 25.
     */
    @Override
    public int getGridExtraWidth() {
        return Math.round(getActivity().getResources().getDimension(R.dimen.base_padding) + getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin));
    }

    @Override
    public int getGridExtraHeight() {
        // The padding and the top and bottom group margins are summed before one rounding.
        return Math.round(getActivity().getResources().getDimension(R.dimen.base_padding) + getActivity().getResources().getDimension(R.dimen.group_margin_top) + getActivity().getResources().getDimension(R.dimen.group_margin_bottom));
    }

    /**
     * The grid holds no single value of its own, so both node value and widget value are null.
     */
    @Override
    protected String getNodeValue() {
        return null;
    }

    @Override
    protected String getWidgetValue() {
        return null;
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
    }
}
