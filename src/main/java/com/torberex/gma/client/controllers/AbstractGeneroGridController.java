/*
 * Places child views into a fixed-size GeneroGridLayout and sizes them from character-based or
 * pixel-based dimensions. The constructor creates the grid with the given column and row counts
 * and applies optional empty-column and empty-row sizes from style attributes. addView turns each
 * child node's position, span, size and flags into grid LayoutParams. Fixed sizes are computed
 * lazily by callbacks that measure the child controller's reference text view filled with sample
 * characters. onRemoved detaches the grid and clears it, so addView and removeView must not be
 * called afterwards.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.SizeAttribute;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.android.Log;

public abstract class AbstractGeneroGridController extends AbstractLayoutableController {
    private GeneroGridLayout mGeneroGridLayout;

    AbstractGeneroGridController(final AbstractNode node, int columns, int rows) {
        super(node);
        Log.v("public AbstractGeneroGridController(node='", node, "', width='", columns, "', height='", rows, "')");

        mGeneroGridLayout = new GeneroGridLayout(getActivity(), node);
        mGeneroGridLayout.setSize(columns, rows);

        // Either style attribute may be absent. In that case the grid keeps whatever default empty
        // sizes GeneroGridLayout has.
        String sizeString = node.getStyleAttributeString("emptyColWidth");
        if (sizeString != null) {
            mGeneroGridLayout.setEmptyColumnSize(new SizeAttribute(sizeString).getValue());
        }

        sizeString = node.getStyleAttributeString("emptyRowHeight");
        if (sizeString != null) {
            mGeneroGridLayout.setEmptyRowSize(new SizeAttribute(sizeString).getValue());
        }
    }

    @Override
    public abstract AbstractNode getNode();

    GeneroGridLayout getGridLayout() {
        return mGeneroGridLayout;
    }

    @Override
    public void removeView(final AbstractNode node, final View widget) {
        Log.v("public void removeView(node='", node, "', widget='", widget, "')");
        mGeneroGridLayout.removeView(widget);
    }

    @Override
    public void addView(final AbstractNode child, final AbstractController childController, final View view,
                        final int gridXOffset, final int gridYOffset) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view,
                "', xOffset='", gridXOffset, "', yOffset='", gridYOffset, "')");

        // Both the node and its controller must be grid-layoutable, because the callbacks below
        // need the controller's reference text view and extra sizes. If either check fails, an
        // exception is thrown that names the child's class.
        if ((child instanceof AbstractGridLayoutableNode == false)
            || (childController instanceof AbstractLayoutableController == false)) {
            throw new RuntimeException("Grid layout cannot handle node that doesn't extends " +
                    AbstractLayoutableController.class.getName() + ". (" + child.getClass().getName() + ")");
        }

        final AbstractGridLayoutableNode layoutableNode = (AbstractGridLayoutableNode)child;
        final AbstractLayoutableController layoutableController = (AbstractLayoutableController)childController;

        // A non-positive grid minimum means none was given, so the application base size is used
        // instead.
        final int childMinimumWidth = layoutableNode.getGridMinimumWidth() > 0 ? layoutableNode.getGridMinimumWidth() : Application.BASE_WIDTH;
        final int childMinimumHeight = layoutableNode.getGridMinimumHeight() > 0 ? layoutableNode.getGridMinimumHeight() : Application.BASE_HEIGHT;

        final GeneroGridLayout.LayoutParams layoutParams = new GeneroGridLayout.LayoutParams();

        // An explicit AUI width wins. Otherwise the width is the node's grid width counted in
        // characters, so widthSize is always set when it reaches computeFixedWidth.
        layoutParams.widthSize = layoutableNode.hasAuiWidth() ?
                layoutableNode.getAuiWidth() : new SizeAttribute(layoutableNode.getAuiGridWidth(),
                SizeAttribute.Unit.CHARACTER);

        layoutParams.heightSize = layoutableNode.hasAuiHeight() ?
                layoutableNode.getAuiHeight() : new SizeAttribute(layoutableNode.getAuiGridHeight(),
                SizeAttribute.Unit.CHARACTER);

        // The callbacks run when the grid asks for fixed bounds, not now. The measurement
        // therefore uses the reference text view's font as it is at layout time, plus the
        // controller's margin.
        layoutParams.fixedWidthCallback = new GeneroGridLayout.LayoutParams.SizeCallback() {
            @Override
            public int computeFixedBounds(final View view) {
                Log.v("public int computeFixedBounds(view='", view, "')");
                final int sizeAttributeWidth = computeFixedWidth(layoutableController, layoutParams);
                return sizeAttributeWidth + layoutableController.getGridMarginWidth();
            }
        };
        layoutParams.fixedHeightCallback = new GeneroGridLayout.LayoutParams.SizeCallback() {
            @Override
            public int computeFixedBounds(final View view) {
                Log.v("public int computeFixedBounds(view='", view, "')");
                final int sizeAttributeHeight = computeFixedHeight(layoutableController, layoutParams);
                return sizeAttributeHeight + layoutableController.getGridMarginHeight();
            }
        };


        layoutParams.column = layoutableNode.getAuiPosX() + gridXOffset;
        layoutParams.columnSpan = layoutableNode.getAuiGridWidth();
        layoutParams.row = layoutableNode.getAuiPosY() + gridYOffset;
        // rowSpan is forced to at least 1 so a node with zero grid height still takes a row.
        // columnSpan is taken as given.
        layoutParams.rowSpan = Math.max(1, layoutableNode.getAuiGridHeight());
        layoutParams.widthFlags = layoutableNode.getGridWidthLayoutFlags();
        layoutParams.heightFlags = layoutableNode.getGridHeightLayoutFlags();
        layoutParams.minimumWidth = childMinimumWidth;
        layoutParams.minimumHeight = childMinimumHeight;
        layoutParams.nodeType = layoutableNode.getType();

        String gravityValue = layoutableNode.getStyleAttributeString("gravity");
        layoutParams.gravity = AbstractNode.getGravityFromDvmValue(gravityValue);

        // The child is added only if its far edge fits inside the grid. For example, in a
        // 10-column grid a child at column 7 with span 4 reaches 11, so it is logged and skipped
        // rather than added.
        if ((layoutParams.row + layoutParams.rowSpan <= mGeneroGridLayout.getRowsCount())
            && (layoutParams.column + layoutParams.columnSpan <= mGeneroGridLayout.getColumnsCount())) {

            mGeneroGridLayout.addView(view, layoutParams);
        }
        else {
            Log.e("[CLIENT][CONTROLLER] Cannot place an element outside (", layoutParams.column + layoutParams.columnSpan, ", ",
                    layoutParams.row + layoutParams.rowSpan, ") the grid (",
                    mGeneroGridLayout.getColumnsCount(), ", ", mGeneroGridLayout.getRowsCount(), ")");
        }
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");

        removeViewFromParent(getNode(), mGeneroGridLayout);
        mGeneroGridLayout = null;
    }

    /**
     * COLUMN and CHARACTER sizes are measured as that many characters plus the controller's extra
     * width. PIXEL values are treated as dp and converted with display density; for example, 100
     * at density 2.0 gives 200 with no extra width. A null size or any other unit falls back to
     * the column span.
     */
    static int computeFixedWidth(final AbstractLayoutableController layoutableController, final GeneroGridLayout.LayoutParams layoutParams) {
        final Context context = layoutableController.getActivity();

        if (layoutParams.widthSize != null) {
            switch (layoutParams.widthSize.getUnit()) {
                case COLUMN:
                case CHARACTER:
                    final int fixedWidth = measureFixedWidth(layoutableController, layoutParams.widthSize.getValue());
                    return fixedWidth + layoutableController.getGridExtraWidth();
                case PIXEL:
                    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutParams.widthSize.getValue(),
                            context.getResources().getDisplayMetrics());

                default:
                    break;
            }
        }

        final int fixedWidth = measureFixedWidth(layoutableController, layoutParams.columnSpan);

        return fixedWidth + layoutableController.getGridExtraWidth();
    }

    /**
     * Mirrors computeFixedWidth for height. CHARACTER and LINE sizes are measured as that many
     * text lines plus the extra height, PIXEL is converted as dp, and anything else falls back to
     * the row span.
     */
    static int computeFixedHeight(final AbstractLayoutableController layoutableController,
                                  final GeneroGridLayout.LayoutParams layoutParams) {
        final Context context = layoutableController.getActivity();
        if (layoutParams.heightSize != null) {
            switch (layoutParams.heightSize.getUnit()) {
                case CHARACTER:
                case LINE:
                    final int fixedHeight = measureFixedHeight(layoutableController, layoutParams.heightSize.getValue());
                    return fixedHeight + layoutableController.getGridExtraHeight();

                case PIXEL:
                    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutParams.heightSize.getValue(),
                            context.getResources().getDisplayMetrics());

                default:
                    break;
            }
        }

        final int fixedHeight = measureFixedHeight(layoutableController, layoutParams.rowSpan);

        return fixedHeight + layoutableController.getGridExtraHeight();
    }

    private static int measureFixedWidth(final AbstractLayoutableController layoutableController, final int widthSize) {
        Log.v("private int measureFixedWidth(layoutableController='", layoutableController, "', widthSize='", widthSize, "')");
        // The controller's shared reference text view is overwritten on each call. Its text is
        // only meaningful for the duration of one measurement.
        final TextView textView = layoutableController.getReferenceTextView();

        textView.setText(computeWidthCharacters(widthSize));
        // A zero measure spec is UNSPECIFIED mode, so the view reports its natural size for the
        // sample text rather than a size constrained by a parent.
        textView.measure(0, 0);

        return textView.getMeasuredWidth();
    }

    private static int measureFixedHeight(final AbstractLayoutableController layoutableController, final int heightSize) {
        Log.v("private int measureFixedHeight(layoutableController='", layoutableController, "', heightSize='", heightSize, "')");
        final TextView textView = layoutableController.getReferenceTextView();

        textView.setText(computeHeightCharacters(heightSize));
        textView.measure(0, 0);

        return textView.getMeasuredHeight();
    }

    /**
     * Builds one "M" per line with no trailing newline; for example, size 3 gives "M\nM\nM". A
     * size of 0 or less gives an empty string.
     */
    private static String computeHeightCharacters(final int size) {
        Log.v("private String computeHeightCharacters(size='", size, "')");
        final StringBuilder stringBuilder = new StringBuilder();

        for (int i = 1; i <= size; ++i) {
            if (i == size) {
                stringBuilder.append("M");
            }
            else {
                stringBuilder.append("M\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * The first six characters are the wide "M" and any further ones are "O"; for example, size 8
     * gives "MMMMMMOO" and size 4 gives "MMMM". A size of 0 or less gives an empty string.
     */
    private static String computeWidthCharacters(final int size) {
        Log.v("private String computeWidthCharacters(size='", size, "')");
        final StringBuilder stringBuilder = new StringBuilder();

        if (size > 6) {
            for (int i = 1; i <= 6; ++i) {
                stringBuilder.append("M");
            }
            for (int i = 1; i <= size - 6; ++i) {
                stringBuilder.append("O");
            }
        }
        else {
            for (int i = 1; i <= size; ++i) {
                stringBuilder.append("M");
            }
        }
        return stringBuilder.toString();
    }
}
