/*
 * Controls one row of a matrix in a scroll grid: a swipe layout holding the row's grid layout, a
 * card and a container of row-bound action buttons. Touch handling is split. invalidate puts an
 * ACTION_DOWN listener on each decoration view, which records the touched matrix node and sets a
 * flag. The grid layout's intercept listener falls back to the row's own matrix ancestor when the
 * flag is unset, feeds the event to a gesture detector, then clears the flag. The detector turns
 * taps and long presses into item clicks on the scroll grid controller. Attribute changes are
 * forwarded to each value node's decoration controller.
 */
package com.torberex.gma.client.controllers;

import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.torberex.gma.client.model.AbstractDecorationNode;
import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.MatrixNode;
import com.torberex.gma.client.model.ScrollGridNode;
import com.torberex.gma.client.model.TableActionNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import thirdparty.com.daimajia.swipe.SwipeLayout;

public class MatrixLineController extends AbstractMatrixLineController {
    /**
     * Root view of the row. Swiping stays off until enableSwipeToDelete is called.
     */
    private final SwipeLayout mSwipeLayout;

    private final ViewGroup mRowBoundActionButtonsContainer;

    private final ScrollGridNode mScrollGridNode;

    private final CardView mCardView;

    /**
     * Matrix node the gesture callbacks report. It is null until the first touch, and until then
     * taps and long presses report nothing.
     */
    private MatrixNode mTouchedMatrixNode;

    /**
     * Set by a decoration view's ACTION_DOWN listener and cleared by the grid layout's intercept
     * listener after every event. It protects a decoration's recorded node for one pass only.
     */
    private boolean mValueNodeHasBeenTouched = false;

    private final GestureDetector mGestureDetector;

    public MatrixLineController(final ValueNode valueNode) {
        super(valueNode);
        Log.v("public MatrixLineController(valueNode='", valueNode, "')");
        // The value node must sit under a ScrollGridNode. Its controller supplies the parent view
        // for inflation and receives the click events.
        mScrollGridNode = valueNode.getAncestor(ScrollGridNode.class);
        final ScrollGridController scrollGridController = mScrollGridNode.getController();
        final GeneroGridLayout gridLayout = getGeneroContainer().getGridLayout();

        mSwipeLayout = createEmptyView(valueNode, scrollGridController.getView());
        // Stores this controller on the row view, so code that holds only the view can get back to
        // its controller.
        mSwipeLayout.setTag(R.id.multiple_values_view_controller, this);
        mSwipeLayout.addSwipeListener(this);
        // Off by default; only enableSwipeToDelete turns it on.
        mSwipeLayout.setSwipeEnabled(false);

        FrameLayout matrixGeneroContainer = (FrameLayout) mSwipeLayout.findViewById(R.id.gmaWidgetMatrixLineGeneroGridContainer);
        // Index 0 puts the grid before any children already in the container. It fills the width
        // and wraps its height.
        matrixGeneroContainer.addView(gridLayout, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mCardView = (CardView) mSwipeLayout.findViewById(R.id.gmaWidgetMatrixLineCardView);
        mRowBoundActionButtonsContainer = (LinearLayout) mSwipeLayout.findViewById(R.id.gmaWidgetLineRowboundActionButtonsContainer);

        mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(final MotionEvent ev) {
                Log.v("public boolean onSingleTapUp(ev='", ev, "')");
                // A tap before any touch has recorded a matrix node is consumed without reporting
                // a click.
                if (mTouchedMatrixNode != null) {
                    // The row number is computed at tap time, not captured when the listener is
                    // built.
                    scrollGridController.onItemClicked(mTouchedMatrixNode, getRowNumberFromIndex());
                }
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent ev) {
                Log.v("public void onLongPress(ev='", ev, "')");
                if (mTouchedMatrixNode != null) {
                    scrollGridController.onItemLongClicked(mTouchedMatrixNode, getRowNumberFromIndex());
                }
                // Calls the default long-press handling after the item long-click is reported.
                super.onLongPress(ev);
            }
        });

        gridLayout.setOnInterceptTouchEventListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v("public boolean onTouch(v='", v, "', event='", event, "')");
                v.performClick();
                // When no decoration view has claimed this event, the row's own matrix ancestor
                // becomes the touched node.
                if (!mValueNodeHasBeenTouched) {
                    mTouchedMatrixNode = valueNode.getAncestor(MatrixNode.class);
                }
                mGestureDetector.onTouchEvent(event);
                mValueNodeHasBeenTouched = false;
                // Returning false means the grid layout never intercepts, so decoration views
                // still receive the events.
                return false;
            }
        });

        setRootLayout(mSwipeLayout);
    }

    /**
     * Inflates the row layout without attaching it. The scroll grid view only supplies layout
     * params.
     */
    private static SwipeLayout createEmptyView(final AbstractNode node, final ViewGroup parentView) {
        Log.v("public SwipeLayout createEmptyView(node='", node, "', parentView='", parentView, "')");
        return (SwipeLayout) node.getApplication().getActivity().getLayoutInflater().inflate(R.layout.gma_widget_matrix_line, parentView, false);
    }

    @Override
    public SwipeLayout getView() {
        return mSwipeLayout;
    }

    @Override
    public void onSetAttribute(final AbstractNode node, final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(node='", node, "', attributeType='", attributeType, "')");
        if (node instanceof ValueNode) {
            final AbstractController controller = getValueNodesDecorationControllers().get(node);

            if (controller != null) {
                // Decoration controllers receive the node as well as the attribute. Plain
                // controllers get only the attribute type.
                if (controller instanceof IDecorationController) {
                    ((IDecorationController) controller).onSetAttribute((IAttributeNode) node, attributeType);
                } else {
                    controller.onSetAttribute(attributeType);
                }
            }
        } else if (node instanceof AbstractDecorationNode) {
            // A decoration change can affect every cell of its matrix, so all value nodes under
            // the matrix ancestor are refreshed.
            final MatrixNode matrixNode = node.getAncestor(MatrixNode.class);

            for (final ValueNode valueNode : matrixNode.getChildrenRecursively(ValueNode.class)) {
                final AbstractController controller = getValueNodesDecorationControllers().get(valueNode);

                if (controller != null) {
                    if (controller instanceof IDecorationController) {
                        ((IDecorationController) controller).onSetAttribute(valueNode, attributeType);
                    } else {
                        controller.onSetAttribute(attributeType);
                    }
                }
            }
        } else if (node instanceof MatrixNode) {
            for (final ValueNode valueNode : node.getChildrenRecursively(ValueNode.class)) {
                final AbstractController controller = getValueNodesDecorationControllers().get(valueNode);

                if (controller != null) {
                    if (controller instanceof IDecorationController) {
                        ((IDecorationController) controller).onSetAttribute(valueNode, attributeType);
                    } else {
                        controller.onSetAttribute(attributeType);
                    }
                }
            }

            switch (attributeType) {
                case CURRENT_ROW:
                    // Row selection is only shown, and the row restyled, while the scroll grid has
                    // focus on a field.
                    if (mScrollGridNode.isFocusOnField()) {
                        // handle item selection in list
                        mScrollGridNode.getController().getView().setCurrentRow(mScrollGridNode.getAuiCurrentRow());
                        onUpdateStyles();
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Any node that is not a value, decoration or matrix node is rejected.
            throw new UnsupportedOperationException(
                "Matrix line controller set attribute only handle value and matrix nodes set attributes");
        }
    }

    @Override
    public void onUpdateStyles(final ValueNode valueNode) {
        Log.v("public void onUpdateStyles(valueNode='", valueNode, "')");
        // Posting defers the style refresh to the grid layout's message queue. If the value node
        // has no mapped controller, the failure happens inside the posted runnable, not in this
        // call.
        getGeneroContainer().getGridLayout().post(new Runnable() {
            @Override
            public void run() {
                getValueNodesDecorationControllers().get(valueNode).onUpdateStyles();
            }
        });
    }

    @Override
    public void invalidate() {
        Log.v("public void invalidate()");
        // Each decoration view is made read-only and reset, then given its touch listener. Calling
        // invalidate again replaces those listeners.
        for (final ValueNode valueNode : getValueNodesDecorationControllers().keySet()) {
            final AbstractController decorationController = getValueNodesDecorationControllers().get(valueNode);

            decorationController.defineViewReadOnly();
            decorationController.resetViewState();

            // register interest in the touch gesture for all decoration views
            decorationController.getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    Log.v("public boolean onTouch(v='", v, "', event='", event, "')");
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.performClick();
                        mTouchedMatrixNode = valueNode.getAncestor(MatrixNode.class);
                        mValueNodeHasBeenTouched = true;
                        break;
                    default:
                        break;
                    }
                    // Returning true consumes every event on the decoration view. It only records
                    // the touched node on ACTION_DOWN.
                    return true;
                }
            });
        }

        // Row-bound action buttons are rebuilt after the decorations are reset.
        invalidateRowBoundActions();
    }

    private void invalidateRowBoundActions() {
        Log.v("private void invalidateRowBoundActions()");
        final AbstractMultipleValuesContainerNode multipleValuesContainerNode = getCreationNode().getAncestor(AbstractMultipleValuesContainerNode.class);

        final Iterable<TableActionNode> rowBoundActions = multipleValuesContainerNode.getRowBoundActions();

        final ViewGroup rowboundActionsContainer = getRowboundActionsContainer();
        // Clears the old buttons first, so repeated invalidation does not stack duplicates.
        rowboundActionsContainer.removeAllViews();
        // The container is shown whenever at least one action exists. If every action is hidden or
        // named "delete", it is visible but empty.
        if (rowBoundActions.iterator().hasNext()) {
            rowboundActionsContainer.setVisibility(View.VISIBLE);
            for (final TableActionNode tableActionNode : rowBoundActions) {
                // An action is shown when it has no hidden attribute at all, or when that
                // attribute is VISIBLE.
                if (!tableActionNode.hasAuiHidden() || tableActionNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) {
                    // The action named "delete" never gets a button here.
                    if (!tableActionNode.getAuiName().equals("delete")) {
                        final Button button = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.gma_widget_button_borderless, rowboundActionsContainer,
                            false);
                        // Falls back to the action's name when it has no text.
                        button.setText(tableActionNode.hasAuiText() ? tableActionNode.getAuiText() : tableActionNode.getAuiName());
                        button.setEnabled(tableActionNode.isAuiActive());
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Log.v("public void onClick(v='", v, "')");

                                // The row number is read at click time, so the click reports the
                                // row this line shows at that moment.
                                multipleValuesContainerNode.getController().onRowBoundButtonClicked(multipleValuesContainerNode, getRowNumberFromIndex(),
                                    tableActionNode);
                            }
                        });
                        // Inserting at index 0 reverses the order: actions A, B, C appear as C, B,
                        // A.
                        rowboundActionsContainer.addView(button, 0);
                    }
                }
            }
        } else {
            rowboundActionsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View getViewForValueNode(final ValueNode valueNode) {
        // Throws if the value node has no decoration controller mapped in this row.
        return getValueNodesDecorationControllers().get(valueNode).getView();
    }

    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);
        // Only the card takes the background, and the style is looked up on the scroll grid node
        // rather than on this row's value node.
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mCardView, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mCardView, from);
                }
            }
        }, mScrollGridNode, mCardView, StylesManager.Style.BACKGROUND);

    }

    @Override
    public void highlight(final boolean highlight) {
        Log.v("public void highlight(highlight='", highlight, "')");
        for (final ValueNode valueNode : getValueNodesDecorationControllers().keySet()) {
            getValueNodesDecorationControllers().get(valueNode).onUpdateStyles();
        }

        if (highlight != isHighlighted()) {
            onUpdateStyles();
            setIsHighlighted(highlight);
        }
    }

    @Override
    public void enableSwipeToDelete(final IMenuActionNode actionNode) {
        Log.v("public void enableSwipeToDelete(enable='", actionNode, "')");
        super.enableSwipeToDelete(actionNode);
        // Swiping is enabled only after the superclass has recorded the action node.
        mSwipeLayout.setSwipeEnabled(true);
    }

    @Override
    public void enableRowBoundActions(final boolean enable) {
        Log.v("public void enableRowBoundActions(enable='", enable, "')");
    }

    @Override
    public ViewGroup getRowboundActionsContainer() {
        return mRowBoundActionButtonsContainer;
    }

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

    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }
}
