/*
 * Lays out child views on a grid of rows and columns whose sizes come from each child's size
 * policy, then stretches chosen columns and rows to fill the parent. onMeasure runs a width pass
 * and then a height pass. Each pass measures the visible children, turns their sizes into
 * per-track sizes in mColumns or mRows, spreads any spare or missing space over flexible tracks,
 * and converts the arrays into cumulative end offsets. The height pass reads the widths that the
 * width pass imposed on the children, so the two passes must run in that order. onLayout and the
 * debug drawing read the offsets left by the last measure, and a static registry of attached grids
 * lets initialMeasuresDone freeze every grid's initial child sizes at once.
 */
package com.torberex.gma.client.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.torberex.gma.client.controllers.FormController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.SizeAttribute;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * ViewGroup that places each child in the cell range given by its LayoutParams; setSize must be
 * called before the first measure, because onMeasure fills and indexes the track arrays that
 * setSize allocates.
 */
@SuppressLint("ViewConstructor")
public class GeneroGridLayout extends ViewGroup {

    /**
     * Per-child grid position, span and sizing rules, plus the sizes computed for that child
     * during the latest measure pass.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Policy bits for widthFlags and heightFlags, read by applySizePolicy in order, so
         * CAN_SHRINK and CAN_GROW win over FIXED, which wins over KEEP_INITIAL.
         */
        public static final int DESIRED_SIZE_CAN_SHRINK = 0x1;
        public static final int DESIRED_SIZE_CAN_GROW = 0x2;
        public static final int DESIRED_SIZE_KEEP_INITIAL = 0x4;
        public static final int DESIRED_SIZE_FIXED = 0x8;

        /**
         * Bits that choose which tracks absorb spare space: tracks of stretchable children come
         * first, and spacers count only when no child is stretchable in that direction.
         */
        public static final int IS_STRETCHABLE = 0x10;
        public static final int IS_SPACER = 0x20;
        /**
         * Lets the last child of a row, or of a column for heights, count only its minimum size in
         * the minimal sum, leaving the rest to stretching.
         */
        public static final int WANT_STRETCH_TO_END = 0x100;

        public int widthFlags = 0;
        public int heightFlags = 0;
        /**
         * Zero-based start cell and spans; row + rowSpan and column + columnSpan must not exceed
         * the counts given to setSize, or the track arrays are indexed out of range.
         */
        public int row = 0;
        public int column = 0;
        public int rowSpan = 1;
        public int columnSpan = 1;
        /**
         * Lower bounds applied after the size policy, and also spread over the spanned tracks to
         * form each track's minimum during distribution.
         */
        public int minimumWidth = 0;
        public int minimumHeight = 0;
        /**
         * Passed to Gravity.apply to place the child inside its cell rectangle.
         */
        public int gravity = 0;
        public AbstractNode.NodeType nodeType = null;
        public SizeAttribute widthSize = null;
        public SizeAttribute heightSize = null;

        
        /**
         * Marker for sizes not yet computed; firstDesiredHeight relies on it so that it is set
         * only once.
         */
        private static final int INVALID_SIZE = -1;
        
        /**
         * The initial sizes follow every measure until the grid is flagged by initialMeasuresDone,
         * after which they keep the last value taken.
         */
        private int initialWidth = INVALID_SIZE;
        private int initialHeight = INVALID_SIZE;
        /**
         * Desired sizes are the policy result raised to the minimum, and measured sizes are the
         * child's measured size at that moment; together they drive track sizes and gravity
         * placement.
         */
        private int desiredWidth = INVALID_SIZE;
        private int desiredHeight = INVALID_SIZE;
        private int measuredWidth = INVALID_SIZE;
        private int measuredHeight = INVALID_SIZE;
        private int firstDesiredHeight = INVALID_SIZE;
        
        /**
         * Supplies the size used by the FIXED and CAN_SHRINK policies; without a callback that
         * size is 0.
         */
        public interface SizeCallback {
            int computeFixedBounds(View view);
        }
        
        public SizeCallback fixedWidthCallback;
        public SizeCallback fixedHeightCallback;
        
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        /**
         * Default params fill the parent's width and wrap the height, at cell (0, 0) with spans of
         * one.
         */
        public LayoutParams() {
            super(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        
        boolean isWidthStretchable() {
            return (widthFlags & IS_STRETCHABLE) != 0;
        }

        boolean isHeightStretchable() {
            return (heightFlags & IS_STRETCHABLE) != 0;
        }

        boolean isWidthSpacer() {
            return (widthFlags & IS_SPACER) != 0;
        }

        boolean isHeightSpacer() {
            return (heightFlags & IS_SPACER) != 0;
        }
        
        boolean wantStretchToEndOnWidth(){
        	return (widthFlags & WANT_STRETCH_TO_END) != 0;
        }
        
        boolean wantStretchToEndOnHeight() {
        	return (heightFlags & WANT_STRETCH_TO_END) != 0;
        }

        /**
         * Example: with only CAN_SHRINK set, a fixed size of 120 and a measured size of 150 give
         * 120. With no policy bit set the result is 0, and only the minimum applies afterwards.
         */
        private int applySizePolicy(int flags, int initial, int measured, int fixed) {
            int preferredSize = 0;
            if ((flags & (DESIRED_SIZE_CAN_SHRINK | DESIRED_SIZE_CAN_GROW)) == (DESIRED_SIZE_CAN_SHRINK | DESIRED_SIZE_CAN_GROW)) {
                preferredSize = measured;
            } else if((flags & DESIRED_SIZE_CAN_SHRINK) != 0) {
                preferredSize = Math.min(fixed, measured);
            } else if ((flags & DESIRED_SIZE_CAN_GROW) != 0) {
                preferredSize = measured;
            } else if ((flags & DESIRED_SIZE_FIXED) != 0) {
                preferredSize = fixed;
            } else if ((flags & DESIRED_SIZE_KEEP_INITIAL) != 0) {
                preferredSize = initial;
            }
            return preferredSize;
        }
        
        /**
         * Called in the first measure pass, after the child was measured without constraint, so
         * measuredWidth is the child's natural width.
         */
        private void computeWidthSize(GeneroGridLayout gridLayout, View view) {
            measuredWidth = view.getMeasuredWidth();
            if(!gridLayout.isInitialMeasuresDone()) {
                initialWidth = measuredWidth;
            }
            int fixedWidth = 0;
            if(fixedWidthCallback != null) {
            	fixedWidth = fixedWidthCallback.computeFixedBounds(view);
            }
            desiredWidth = applySizePolicy(widthFlags, initialWidth, measuredWidth, fixedWidth);
            desiredWidth = Math.max(desiredWidth, minimumWidth);
            if (DEBUG) {
                gridLayout.log(String.format(java.util.Locale.US, "%s, p(%d+%d) g(%d) m(%d) d(%d) i(%d) wf=%d",
                        view.getClass().getName(), column, columnSpan, fixedWidth, view.getMeasuredWidth(), desiredWidth, initialWidth,
                        widthFlags));
            }
        }

        /**
         * Called in the second pass, after the child was re-measured with an exact width from its
         * cell, so the height reflects that width, for instance wrapped text.
         */
        private void computeHeightSize(GeneroGridLayout gridLayout, View view) {
            measuredHeight = view.getMeasuredHeight();
            if(!gridLayout.isInitialMeasuresDone()) {
                initialHeight = measuredHeight;
            }
            int fixedHeight = 0;
            if(fixedHeightCallback != null) {
            	fixedHeight = fixedHeightCallback.computeFixedBounds(view);
            }
            desiredHeight = applySizePolicy(heightFlags, initialHeight, measuredHeight, fixedHeight);
            desiredHeight = Math.max(desiredHeight, minimumHeight);
            // Kept from the first computation only; later passes leave it unchanged.
            if(firstDesiredHeight == INVALID_SIZE) {
                firstDesiredHeight = desiredHeight;
            }
            if (DEBUG) {
                gridLayout.log(String.format(java.util.Locale.US, "%s, p(%d+%d) g(%d) m(%d) d(%d) i(%d) hf=%d",
                        view.getClass().getName(), row, rowSpan, fixedHeight, view.getMeasuredHeight(), desiredHeight, initialHeight,
                        heightFlags));
            }
        }
    }

    /**
     * Sorting by span in ascending order lets single-cell children size their tracks first, so a
     * spanning child only adds the amount its cells still lack. Collections.sort is stable, so
     * children with equal spans keep their relative order.
     */
    private static final Comparator<View> COLUMN_SPAN_COMPARATOR = new Comparator<View>() {
        @Override
        public int compare(View lhs, View rhs) {
            final LayoutParams lhslp = (LayoutParams) lhs.getLayoutParams();
            final LayoutParams rhslp = (LayoutParams) rhs.getLayoutParams();
            return lhslp.columnSpan - rhslp.columnSpan;
        }
    };

    private static final Comparator<View> ROW_SPAN_COMPARATOR = new Comparator<View>() {
        @Override
        public int compare(View lhs, View rhs) {
            final LayoutParams lhslp = (LayoutParams) lhs.getLayoutParams();
            final LayoutParams rhslp = (LayoutParams) rhs.getLayoutParams();
            return lhslp.rowSpan - rhslp.rowSpan;
        }
    };

    /**
     * Orders children by their start column.
     */
    private static final Comparator<View> COLUMN_COMPARATOR = new Comparator<View>() {
        @Override
        public int compare(View lhs, View rhs) {
            final LayoutParams lhslp = (LayoutParams) lhs.getLayoutParams();
            final LayoutParams rhslp = (LayoutParams) rhs.getLayoutParams();
            return lhslp.column - rhslp.column;
        }
    };

    /**
     * Shared by every grid and changed by toggleDebugGrid and disableDebugGrid; the paints are
     * non-null only while debug drawing is set up.
     */
    private static boolean DEBUG = false;
    private static Paint DEBUG_GRID_PAINT = null;
    private static Paint DEBUG_ITEMS_PAINT = null;
    private static Paint DEBUG_ITEMS_BG_PAINT = null;

    /**
     * A debug counter of measures across all grids, and the list of grids currently attached to a
     * window, which initialMeasuresDone walks.
     */
    private static int GLOBAL_MEASURES_COUNT = 0;
    private static List<GeneroGridLayout> GRID_LAYOUTS = new ArrayList<GeneroGridLayout>();

    /**
     * Hold per-track sizes during a pass; after measureColumnsInternal and measureRowsInternal
     * each entry holds the cumulative end offset of its track, so widths [40, 60, 30] become [40,
     * 100, 130].
     */
    private int mRows[];
    private int mColumns[];
    /**
     * Per-track sizes needed to show each child at its minimal desired size, used only to decide
     * whether the parent leaves room to stretch.
     */
    private int[] mMinimalRows;
    private int[] mMinimalColumns;
    /**
     * Marks the tracks allowed to take a share of spare or missing space.
     */
    private boolean[] mFlexibleColumns;
    private boolean[] mFlexibleRows;
    /**
     * Size given to tracks that no visible child covers.
     */
    private int mEmptyColumnSize = 0;
    private int mEmptyRowSize = 0;
    /**
     * Visible children of the current measure; several passes re-sort this list, so its order
     * depends on the last pass that ran.
     */
    private List<View> mVisibleChildren = new ArrayList<View>();
    /**
     * Scratch rectangles reused by measure and layout to avoid allocating one per child.
     */
    private Rect mAvailableRect = new Rect();
    private Rect mResultRect = new Rect();
    private View.OnTouchListener mOnTouchListener;
    private final int mNodeIdRef;
    private final AbstractNode.NodeType mNodeType;
    /**
     * Debug measure counter for this grid, and the flag that stops initial sizes from updating.
     */
    private int mMeasuresCount = 0;
    private boolean mInitialMeasureDone = false;

    public GeneroGridLayout(Context context, AbstractNode node) {
        super(context);
        init();
        mNodeIdRef = node.getIdRef();
        mNodeType = node.getType();
    }

    /**
     * DEBUG is read only here, so a grid built while debug is off skips onDraw even if debug is
     * turned on later.
     */
    private void init() {
        setWillNotDraw(!DEBUG);
    }

    /**
     * Allocates all track arrays, with columns first in the arguments; every later measure reuses
     * them until this is called again.
     */
    public void setSize(int columns, int rows) {
        mRows = new int[rows];
        mColumns = new int[columns];
        mMinimalRows = new int[rows];
        mMinimalColumns = new int[columns];
        mFlexibleRows = new boolean[rows];
        mFlexibleColumns = new boolean[columns];
    }

    public void setEmptyColumnSize(int size) {
        mEmptyColumnSize = size;
    }

    public void setEmptyRowSize(int size) {
        mEmptyRowSize = size;
    }

    public int getRowsCount() {
        return mRows.length;
    }

    public int getColumnsCount() {
        return mColumns.length;
    }

    public int getNodeIdRef() {
        return mNodeIdRef;
    }

    public AbstractNode.NodeType getNodeType() {
        return mNodeType;
    }

    /**
     * Marks only the grids attached at the time of the call; grids attached later keep copying
     * their initial sizes on each measure.
     */
    public static void initialMeasuresDone() {
        for (GeneroGridLayout gridLayout : GRID_LAYOUTS) {
            gridLayout.internalInitialMeasuresDone();
        }
    }
    
    public void internalInitialMeasuresDone() {
        mInitialMeasureDone = true;
    }

    public boolean isInitialMeasuresDone() {
        return mInitialMeasureDone;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and removing on detach limits the static list to grids that are in
        // a window.
        GRID_LAYOUTS.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        GRID_LAYOUTS.remove(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are read here; the spec modes are applied at the end by
        // resolveSizeAndState. A size of 0 is treated as no known room.
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int childCount = getChildCount();

        if (DEBUG) {
            Log.d("[CLIENT][WIDGET] Global Measures = ", GLOBAL_MEASURES_COUNT++, " times");
            Log.d("[CLIENT][WIDGET] IDREF=", mNodeIdRef, ", TYPE=", mNodeType, " - Measured ", mMeasuresCount++, " times");
            log("====================================================");
            log("Measuring in (", parentWidth, ", ", parentHeight, ")");
        }

        int childState = 0;

        // GONE children take no space, while INVISIBLE ones still size their tracks.
        mVisibleChildren.clear();
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE) {
                mVisibleChildren.add(view);
            }
        }

        // Every track starts at the empty size, and tracks covered by a visible child are then
        // reset to 0, so only uncovered tracks keep it. Example: 3 columns, an empty size of 10
        // and one child at column 1 give [10, 0, 10].
        Arrays.fill(mFlexibleColumns, false);
        Arrays.fill(mFlexibleRows, false);
        Arrays.fill(mColumns, mEmptyColumnSize);
        Arrays.fill(mMinimalColumns, mEmptyColumnSize);
        if(mEmptyColumnSize != 0) {
            for(View child : mVisibleChildren) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                Arrays.fill(mColumns, lp.column, lp.column + lp.columnSpan, 0);
                Arrays.fill(mMinimalColumns, lp.column, lp.column + lp.columnSpan, 0);
            }
        }
        
        Arrays.fill(mRows, mEmptyRowSize);
        Arrays.fill(mMinimalRows, mEmptyRowSize);
        if(mEmptyRowSize != 0) {
            for(View child : mVisibleChildren) {
            	LayoutParams lp = (LayoutParams) child.getLayoutParams();
                Arrays.fill(mRows, lp.row, lp.row + lp.rowSpan, 0);
                Arrays.fill(mMinimalRows, lp.row, lp.row + lp.rowSpan, 0);
            }
        }

        // Width pass: measureChild with a zero parent spec lets wrap-content children report their
        // natural size before the policy turns it into a desired width.
        for (View view : mVisibleChildren) {
            final LayoutParams lp = (LayoutParams) view.getLayoutParams();

            measureChild(view, 0, 0);
            lp.computeWidthSize(this, view);
            childState = combineMeasuredStates(childState, view.getMeasuredState());
        }
        // The minimal sum decides whether there is room to stretch, while the desired sum is the
        // width the columns get when no stretching applies.
        int minimalDesiredWidth = sumMinimalDesiredWidth(parentWidth, parentHeight);
        int desiredWidth = computeAndDispatchTheDesiredWidth(parentWidth, parentHeight);
        boolean minimalWidthSmallerThanParent = parentWidth != 0 && minimalDesiredWidth < parentWidth;
        
        // Must follow the minimal sum, because the last-child-of-row fallback applies only when
        // the minimal width fits the parent.
        final boolean hasFlexibleColumns = computeFlexibleColumns(minimalWidthSmallerThanParent);

        int widthForColumns;
        // Flexible columns are fitted to the parent width only when the minimal width fits;
        // otherwise the grid keeps its desired width and may exceed the parent. Example: parent
        // 300, minimal 200 and desired 350 with a flexible column give 300, so the flexible
        // columns shrink by 50 in total.
        if (!hasFlexibleColumns || !minimalWidthSmallerThanParent) {
            widthForColumns = desiredWidth;
        } else {
            widthForColumns = parentWidth;
        }
        // Also re-measures every child with an exact width taken from its cell and gravity, which
        // the height pass below depends on.
        final int finalColumnsWidth = measureColumnsInternal(widthForColumns);

        // Height pass: each child keeps, as an exact spec, the width set by the column pass, so
        // its height matches its final width.
        for (View view : mVisibleChildren) {
            final LayoutParams lp = (LayoutParams) view.getLayoutParams();
            measureChild(view, MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY), 0 );
            lp.computeHeightSize(this, view);
            childState = combineMeasuredStates(childState, view.getMeasuredState());
        }
        int minimalDesiredHeight = sumMinimalDesiredHeight(parentWidth, parentHeight);
        int desiredHeight = computeAndDispatchDesiredHeight(finalColumnsWidth, parentHeight);
        boolean minimalHeightSmallerThanParent = parentHeight != 0 && minimalDesiredHeight < parentHeight;

        final boolean hasFlexibleRows = computeFlexibleRows();
        int finalRowsHeight = 0;
        // Inside a ScrollView, rows never stretch to the parent height, since that height does not
        // bound the content; they keep their desired height.
        if(!hasScrollableParent()){
        	if(hasFlexibleRows && minimalHeightSmallerThanParent) {
        		finalRowsHeight = measureRowsInternal(parentHeight);
        	} else {
        		finalRowsHeight = measureRowsInternal(desiredHeight);
        	}
        } else {
        	finalRowsHeight = measureRowsInternal(desiredHeight);
        }

        // The children's measured states are merged so that a too-small flag from any child
        // reaches the parent, with the height state shifted into its own bits.
        setMeasuredDimension(resolveSizeAndState( finalColumnsWidth, widthMeasureSpec, childState),
                resolveSizeAndState(finalRowsHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Placement reads the cumulative track offsets from the last measure, so it depends on
        // onMeasure having run with the same children and spans.
        int childCount = getChildCount();

        if (DEBUG) {
            log(String.format(java.util.Locale.US, "Layouting in (%d, %d, %d, %d) => (%d, %d)", left, top, right, bottom, right - left,
                    bottom - top));
        }

        mAvailableRect.setEmpty();
        mResultRect.setEmpty();

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // A cell starts where the previous track ends: with column ends [40, 100, 130], a
                // child at column 1 spanning 2 gets left 40 and right 130.
                mAvailableRect.left = lp.column > 0 ? mColumns[lp.column - 1] : 0;
                mAvailableRect.top = lp.row > 0 ? mRows[lp.row - 1] : 0;
                mAvailableRect.right = mColumns[lp.column + lp.columnSpan - 1];
                mAvailableRect.bottom = mRows[lp.row + lp.rowSpan - 1];

                // Gravity.apply takes the same inputs as in applyComputedMeasuresToChildren, so
                // the layout bounds match the size the child was last measured with; the child
                // keeps its recorded size within the cell unless its gravity fills.
                Gravity.apply(lp.gravity, lp.measuredWidth, lp.measuredHeight, mAvailableRect, mResultRect);

                child.layout(mResultRect.left, mResultRect.top, mResultRect.right, mResultRect.bottom);
            }
        }
    }

    /**
     * Fills mMinimalColumns and returns their sum, raised to the view's suggested minimum width.
     */
    private int sumMinimalDesiredWidth(int parentWidth, int parentHeight) {
        if (DEBUG) {
            log("====================================================");
            log("Sum minimal desired width in (", parentWidth, ", ", parentHeight, ")");
        }

        // With no visible child, the arrays keep the empty sizes but 0 is returned.
        if (mVisibleChildren.size() == 0) {
            return 0;
        }

        Collections.sort(mVisibleChildren, COLUMN_SPAN_COMPARATOR);
        for (View child : mVisibleChildren) {
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	int desiredWidth;
        	
        	// A stretch-to-end child in the last position of its row claims only its minimum,
        	// since stretching gives it the rest.
        	if(isRowLatestView(child) && lp.wantStretchToEndOnWidth()){
        		desiredWidth = lp.minimumWidth; 
        	} else {
        		desiredWidth = lp.desiredWidth;
        	}
        	
            // Only the part not already covered by the spanned columns is added. Example: a
            // desired width of 10 over 3 empty columns spreads as [3, 3, 4].
            int extent = desiredWidth - arraySum(mMinimalColumns, lp.column, lp.columnSpan);
            if (extent > 0) {
                dispatchAmountEqually(mMinimalColumns, lp.column, lp.columnSpan, extent);
            }
        }

        int widthArraySum = arraySum(mMinimalColumns, 0, mMinimalColumns.length);
        int suggestedMinimumWidth = getSuggestedMinimumWidth();

        int wantedWidth = Math.max(widthArraySum, suggestedMinimumWidth);

        return wantedWidth;
    }

    /**
     * Same as the width variant, applied to rows, with the last child of each column as the
     * stretch-to-end case.
     */
    private int sumMinimalDesiredHeight(int parentWidth, int parentHeight) {
        if (DEBUG) {
            log("====================================================");
            log("Sum minimal desired height in (", parentWidth, ", ", parentHeight, ")");
        }

        if (mVisibleChildren.size() == 0) {
            return 0;
        }

        Collections.sort(mVisibleChildren, ROW_SPAN_COMPARATOR);

        for (View child : mVisibleChildren) {
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	int desiredHeight;
        	
        	if(isColumnLatestView(child) && lp.wantStretchToEndOnHeight()){
        		desiredHeight = lp.minimumHeight; 
        	} else {
        		desiredHeight = lp.desiredHeight;
        	}
        	
            int extent = desiredHeight - arraySum(mMinimalRows, lp.row, lp.rowSpan);
            if (extent > 0) {
                dispatchAmountEqually(mMinimalRows, lp.row, lp.rowSpan, extent);
            }
        }

        int heightArraySum = arraySum(mMinimalRows, 0, mMinimalRows.length);
        int suggestedMinimumHeight = getSuggestedMinimumHeight();
        int wantedHeight = Math.max(heightArraySum, suggestedMinimumHeight);

        return wantedHeight;
    }
    
    /**
     * Adds desired widths to mColumns on top of the empty-track sizes; the spanning rule matches
     * sumMinimalDesiredWidth, but every child counts its full desired width.
     */
    private int computeAndDispatchTheDesiredWidth(int parentWidth, int parentHeight) {
        if (DEBUG) {
            log("====================================================");
            log("Dispatch desired width in (", parentWidth, ", ", parentHeight, ")");
        }

        if (mVisibleChildren.size() == 0) {
            return 0;
        }

        Collections.sort(mVisibleChildren, COLUMN_SPAN_COMPARATOR);

        for (View child : mVisibleChildren) {
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int extent = lp.desiredWidth - arraySum(mColumns, lp.column, lp.columnSpan);
            if (extent > 0) {
                dispatchAmountEqually(mColumns, lp.column, lp.columnSpan, extent);
            }
        }

        if (DEBUG) {
            logArray("Cols after measure: ", mColumns);
        }

        int widthArraySum = arraySum(mColumns, 0, mColumns.length);
        int suggestedMinimumWidth = getSuggestedMinimumWidth();
        int wantedWidth = Math.max(widthArraySum, suggestedMinimumWidth);

        if(DEBUG) {
            log("Widths: measured(", wantedWidth, ") parent(", parentWidth,") sum(", widthArraySum,") sug(", suggestedMinimumWidth,")");
        }

        return wantedWidth;
    }

    /**
     * Row counterpart of computeAndDispatchTheDesiredWidth; its first argument receives the final
     * column width and is used only in the debug log.
     */
    private int computeAndDispatchDesiredHeight(int parentWidth, int parentHeight) {
        if (DEBUG) {
            log("====================================================");
            log("Dispatch desired height in (", parentWidth, ", ", parentHeight, ")");
        }

        if (mVisibleChildren.size() == 0) {
            return 0;
        }

        Collections.sort(mVisibleChildren, ROW_SPAN_COMPARATOR);

        for (View child : mVisibleChildren) {
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
            
            int desiredHeight = lp.desiredHeight;
            int extent = desiredHeight - arraySum(mRows, lp.row, lp.rowSpan);
            if (extent > 0) {
                dispatchAmountEqually(mRows, lp.row, lp.rowSpan, extent);
            }
        }

        if (DEBUG) {
            logArray("Rows after measure: ", mRows);
        }

        int heightArraySum = arraySum(mRows, 0, mRows.length);
        int suggestedMinimumHeight = getSuggestedMinimumHeight();
        int wantedHeight = Math.max(heightArraySum, suggestedMinimumHeight);

        if(DEBUG) {
            log("Heights: measured(", wantedHeight, ") parent(", parentHeight,") sum(", heightArraySum,") sug(", suggestedMinimumHeight,")");
        }

        return wantedHeight;
    }
    
    /**
     * Picks flexible columns by priority: the columns of stretchable children; else the columns of
     * spacers; else, when neither exists and the minimal width fits the parent, the columns of the
     * last child in each row.
     */
    private boolean computeFlexibleColumns(boolean minimalWidthSmallerThanParent) {
        if (DEBUG) {
            log("====================================================");
            log("Compute flexible columns");
        }

        if (mVisibleChildren.size() == 0) {
            return false;
        }

        Collections.sort(mVisibleChildren, COLUMN_COMPARATOR);

        boolean hasStretchableColumns = false;
        for (View child : mVisibleChildren) {
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isWidthStretchable()) {
                hasStretchableColumns = true;
                break;
            }
        }

        boolean hasSpacerColumns = false;
        for (View child : mVisibleChildren) {
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isWidthSpacer()) {
                hasSpacerColumns = true;
                break;
            }
        }

        // Marking does not depend on iteration order, and any column spanned by a qualifying child
        // becomes flexible.
        boolean hasFlexibleColumn = false;
        for (View child : mVisibleChildren) {
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int lastColumn = lp.column + lp.columnSpan;

            if (lp.isWidthStretchable()  
            		|| (!hasStretchableColumns && lp.isWidthSpacer()) 
            		|| (!hasStretchableColumns && !hasSpacerColumns && minimalWidthSmallerThanParent && isRowLatestView(child))){
                for (int j = lp.column; j < lastColumn; j++) {
                    mFlexibleColumns[j] = true;

                    if (!hasFlexibleColumn) {
                        hasFlexibleColumn = true;
                    }
                }
            }
        }

        if (DEBUG) {
            logArray("Flexible cols: ", mFlexibleColumns);
        }

        return hasFlexibleColumn;
    }

    /**
     * Rows follow the same stretchable-then-spacer priority but have no last-child fallback, so
     * without such children no row grows past its desired height.
     */
    private boolean computeFlexibleRows() {
        if (DEBUG) {
            log("====================================================");
            log("Compute flexible rows");
        }

        boolean hasStretchableRows = false;
        Collections.sort(mVisibleChildren, COLUMN_COMPARATOR);

        for (View child : mVisibleChildren) {
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isHeightStretchable()) {
                hasStretchableRows = true;
                break;
            }
        }

        boolean hasFlexibleRow = false;
        for (View child : mVisibleChildren) {
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int lastRow = lp.row + lp.rowSpan;

            if ((hasStretchableRows && lp.isHeightStretchable()) ||
            		(!hasStretchableRows && lp.isHeightSpacer())
            	) {
                for (int j = lp.row; j < lastRow; j++) {
                    mFlexibleRows[j] = true;

                    if (!hasFlexibleRow) {
                        hasFlexibleRow = true;
                    }
                }
            }
        }

        if (DEBUG) {
            logArray("Flexible rows: ", mFlexibleRows);
        }

        return hasFlexibleRow;
    }

    /**
     * Gives the flexible columns the difference between the target width and the desired total,
     * converts the sizes to end offsets, and re-measures the children; it returns the target
     * width, not a recomputed sum.
     */
    private int measureColumnsInternal(int width) {
        if (DEBUG) {
            log("====================================================");
            log("Measure columns in width = ", width);
        }

        // Returns 0 without converting the columns to offsets.
        if (mVisibleChildren.size() == 0) {
            return 0;
        }

        Collections.sort(mVisibleChildren, COLUMN_COMPARATOR);

        // Spreads each child's minimum width over its columns: each column takes the rounded share
        // of what is left, keeps a larger earlier value, and the value it now holds is subtracted.
        // Example: a minimum of 10 over 3 fresh columns gives [3, 4, 3]; if the first column
        // already holds 8, it gives [8, 1, 1].
        final int[] minimumColumnSizes = new int[mColumns.length];
        for (View child : mVisibleChildren) {
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            final int lastColumn = lp.column + lp.columnSpan;
            int minimumSize = lp.minimumWidth;
            for (int j = lp.column; j < lastColumn; j++) {

                if (minimumSize > 0) {
                    minimumColumnSizes[j] = Math.max(Math.round((float) minimumSize / (lastColumn - j)), minimumColumnSizes[j]);
                } else {
                    break;
                }

                minimumSize -= minimumColumnSizes[j];
            }
        }

        if (DEBUG) {
            log("Final width: ", width);
            logArray("Minimum cols size", minimumColumnSizes);
        }

        // A positive difference grows the flexible columns, and a negative one shrinks them.
        int totalDesiredWidth = arraySum(mColumns, 0, mColumns.length);

        dispatchAmountProportionally(mColumns, mFlexibleColumns, minimumColumnSizes, width - totalDesiredWidth);

        if (DEBUG) {
            logArray("Cols after layout: ", mColumns);
        }

        // Prefix sums turn the widths into the end offsets used by the re-measure below, by layout
        // and by drawing.
        if(mColumns.length > 1) {
            for (int i = 1; i < mColumns.length; i++) {
                mColumns[i] += mColumns[i - 1];
            }
        }

        if (DEBUG) {
            logArray("Cols after computed layout: ", mColumns);
        }

        applyComputedMeasuresToChildren(mVisibleChildren);

        return width;
    }

    /**
     * Row counterpart of measureColumnsInternal, with the same minimum spreading and distribution.
     */
    private int measureRowsInternal(int height) {
        if (DEBUG) {
            log("====================================================");
            log("Measure columns in height = ", height);
        }

        final int[] minimumRowSizes = new int[mRows.length];
        Collections.sort(mVisibleChildren, COLUMN_COMPARATOR);

        for (View child : mVisibleChildren) {
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            final int lastRow = lp.row + lp.rowSpan;
            int minimumSize = lp.minimumHeight;
            for (int j = lp.row; j < lastRow; j++) {

                if (minimumSize > 0) {
                    minimumRowSizes[j] = Math.max(Math.round((float) minimumSize / (lastRow - j)), minimumRowSizes[j]);
                } else {
                    break;
                }

                minimumSize -= minimumRowSizes[j];
            }
        }

        if (DEBUG) {
            log("Final height: ", height);
            logArray("Minimum rows size", minimumRowSizes);
        }

        final int totalDesiredHeight = arraySum(mRows, 0, mRows.length);

        dispatchAmountProportionally(mRows, mFlexibleRows, minimumRowSizes, height - totalDesiredHeight);

        if (DEBUG) {
            logArray("Rows after layout: ", mRows);
        }

        // With a single row, its end is set straight to the target height, whatever the
        // distribution gave.
        if(mRows.length > 1) {
        	for (int i = 1; i < mRows.length; i++) {
        		mRows[i] += mRows[i - 1];
        	}
        } else {
        	mRows[0] = height;
        }
        

        if (DEBUG) {
            logArray("Rows after computed layout: ", mRows);
        }

        applyComputedMeasuresToChildren(mVisibleChildren);

        return height;
    }

    /**
     * Re-measures each child with the rectangle that Gravity.apply gives for its cell, so children
     * learn their final cell-bound size; the width spec is always exact.
     */
    private void applyComputedMeasuresToChildren(List<View> visibleChildren) {
        mAvailableRect.setEmpty();
        mResultRect.setEmpty();
        
        for (View child : visibleChildren) {
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();

            mAvailableRect.left = lp.column > 0 ? mColumns[lp.column - 1] : 0;
            mAvailableRect.top = lp.row > 0 ? mRows[lp.row - 1] : 0;
            mAvailableRect.right = mColumns[lp.column + lp.columnSpan - 1];
            mAvailableRect.bottom = mRows[lp.row + lp.rowSpan - 1];

            Gravity.apply(lp.gravity, lp.measuredWidth, lp.measuredHeight, mAvailableRect, mResultRect);
            
            int wSpec = MeasureSpec.EXACTLY;
            int hSpec = MeasureSpec.EXACTLY;
            
            // Children that wrap their content vertically without stretching may stay smaller than their cell
            if((lp.heightFlags & (LayoutParams.DESIRED_SIZE_CAN_SHRINK | LayoutParams.DESIRED_SIZE_CAN_GROW)) == (LayoutParams.DESIRED_SIZE_CAN_SHRINK | LayoutParams.DESIRED_SIZE_CAN_GROW)
                    && (lp.heightFlags  & LayoutParams.IS_STRETCHABLE) != LayoutParams.IS_STRETCHABLE) {
                hSpec = MeasureSpec.AT_MOST;
            }

            // These are measure specs, not sizes.
            int measuredWidth =  MeasureSpec.makeMeasureSpec(mResultRect.width(), wSpec);
            int measuredHeight = MeasureSpec.makeMeasureSpec(mResultRect.height(), hSpec);
            
            if (DEBUG) {
                log(child.getClass().getSimpleName(), " w(", mResultRect.width(), ") h(", mResultRect.height(), ")");
            }
            
            child.measure(measuredWidth, measuredHeight);
        }
    }
    
    /**
     * True when no visible child that starts in the same row starts in a later column; only start
     * positions are compared, not spans.
     */
    private boolean isRowLatestView(View view) {
        final LayoutParams viewLayoutParams = (LayoutParams) view.getLayoutParams();
        final int row = viewLayoutParams.row;
        final int col = viewLayoutParams.column;

        for (View child : mVisibleChildren) {
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.row == row && lp.column > col) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Column counterpart: true when no visible child that starts in the same column starts in a
     * later row.
     */
    private boolean isColumnLatestView(View view) {
        final LayoutParams viewLayoutParams = (LayoutParams) view.getLayoutParams();
        final int row = viewLayoutParams.row;
        final int col = viewLayoutParams.column;

        for (View child : mVisibleChildren) {
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.column == col && lp.row > row) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Sums count entries, starting at index from.
     */
    private int arraySum(int[] array, int from, int count) {
        final int to = from + count;
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Sums only the entries whose flag is set.
     */
    private int arraySum(int[] array, boolean[] toConsider) {
        int sum = 0;

        for (int i = 0; i < array.length; i++) {
            if (toConsider[i]) {
                sum += array[i];
            }
        }
        return sum;
    }

    /**
     * Splits amount over count entries, giving each entry the integer share of what remains, so
     * later entries take the remainder. Example: 10 over 3 entries adds 3, 3 and 4.
     */
    private void dispatchAmountEqually(int[] array, int from, int count, int amount) {

        for (int i = 0; i < count; i++) {

            int increment = amount / (count - i);

            amount -= increment;
            array[from + i] += increment;
        }
    }

    /**
     * Each flexible track gets a share of amount in proportion to its current size. Because amount
     * and total shrink as tracks are served, the last flexible track gets about what remains, so
     * rounding does not pile up. Example: sizes [20, 60] with an amount of 40 become [30, 90]. A
     * negative amount shrinks the tracks.
     */
    private void dispatchAmountProportionally(int[] array, boolean[] flexibleColumns, int[] minimumSizes, int amount) {

        boolean canResize = true;

        // While there is something to distribute
        while (amount != 0 && canResize) {
            int amountToDistribute = 0;
            int total = 0;
            
            // Compute the total size
            for (int i = 0; i < array.length; i++) {
                if (flexibleColumns[i]) {
                    total += array[i];
                }
            }
            
            // If all the row / col has no size, set one
            if (total == 0) {
                // Without this, total would stay 0 and no proportional share could be computed.
                for (int i = 0; i < array.length; i++) {
                    if (flexibleColumns[i]) {
                        array[i] = 1;
                        amount--;
                        total++;
                    }
                }
            }

            // Another round runs only if amount is still nonzero and some flexible track ended
            // above its minimum.
            canResize = false;

            for (int i = 0; i < array.length; i++) {

                if (flexibleColumns[i] && total > 0) {
                    final float ratio = (float) amount / total;
                    int size = Math.round(array[i] * ratio);

                    total -= array[i];
                    amount -= size;
                    amountToDistribute = size;
                    array[i] += amountToDistribute;

                    canResize |= (array[i] > minimumSizes[i]);
                }
            }
        }
    }
    
    /**
     * Walks the ancestors: a FormController scroll view met first means not scrollable, a plain
     * ScrollView means scrollable, and reaching the root returns false.
     */
    private boolean hasScrollableParent() {
    	ViewParent viewParent = getParent();
    	while(viewParent != null) {
    		if(viewParent instanceof FormController.VerticalScrollView || viewParent instanceof FormController.HorizontalScrollView){
    			return false;
    		}
    		if(viewParent instanceof ScrollView){
    			return true;
    		}
    		viewParent = viewParent.getParent();
    	}
    	return false;
    }
    
    /**
     * Joins all arguments and tags the line with this grid's node type and id.
     */
    private void log(Object... text) {
        StringBuilder textBuilder = new StringBuilder();
        for (Object object : text) {
            textBuilder.append(object);
        }
        Log.d("[CLIENT]"
                + "[WIDGET]"
                + " GENERO_GRID_LAYOUT"
                + " - TYPE=",
                getNodeType().getDvmName(),
                " IDREF=",
                getNodeIdRef(),
                " - ",
                textBuilder.toString()
                );
    }

    /**
     * Formats the array as a bracketed, comma-separated list before logging it.
     */
    private void logArray(String text, int[] array) {
        StringBuilder bld = new StringBuilder();
        bld.append(text).append('[');
        for (int i = 0; i < array.length; i++) {
            if (i != 0)
                bld.append(", ");
            bld.append(array[i]);
        }
        bld.append(']');
        log(bld.toString());
    }

    private void logArray(String text, boolean[] array) {
        StringBuilder bld = new StringBuilder();
        bld.append(text).append('[');
        for (int i = 0; i < array.length; i++) {
            if (i != 0)
                bld.append(", ");
            bld.append(array[i]);
        }
        bld.append(']');
        log(bld.toString());
    }

    @Override
    public GeneroGridLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new GeneroGridLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected GeneroGridLayout.LayoutParams generateDefaultLayoutParams() {
        return new GeneroGridLayout.LayoutParams();
    }

    /**
     * Both branches build the grid params from p through the base copy, which keeps width and
     * height; grid position, spans and flags start at their defaults.
     */
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof GeneroGridLayout.LayoutParams
                ? new GeneroGridLayout.LayoutParams(p)
                : new GeneroGridLayout.LayoutParams(p);
    }

    /**
     * Rejecting other params makes the ViewGroup convert them when a child is added, so the casts
     * in measure and layout hold.
     */
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof GeneroGridLayout.LayoutParams;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each child gets a translucent fill and a 5-pixel green outline drawn 5 pixels inside its
        // edges, or 6 at the grid's left or top edge.
        if (DEBUG_ITEMS_BG_PAINT != null && DEBUG_ITEMS_PAINT != null) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                
                int left = view.getLeft();
                int top = view.getTop();
                int bottom = view.getBottom();
                int right = view.getRight();

                canvas.drawRect(left, top, right, bottom, DEBUG_ITEMS_BG_PAINT);
                canvas.drawRect(
                        left == 0 ? left + 6 : left + 5,
                        top == 0 ? top + 6: top + 5, 
                        right - 5, 
                        bottom - 5, 
                        DEBUG_ITEMS_PAINT);
            }
        }

        // Lines are drawn one pixel before each cumulative track end, plus the left and top
        // borders.
        if (DEBUG_GRID_PAINT != null && mColumns != null && mRows != null) {

            int w = getWidth();
            int h = getHeight();

            canvas.drawLine(0, 0, 0, h, DEBUG_GRID_PAINT);
            for (int x : mColumns) {
                canvas.drawLine(x - 1, 0, x - 1, h, DEBUG_GRID_PAINT);
            }

            canvas.drawLine(0, 0, w, 0, DEBUG_GRID_PAINT);
            for (int y : mRows) {
                canvas.drawLine(0, y - 1, w, y - 1, DEBUG_GRID_PAINT);
            }
        }
    }

    public void setOnInterceptTouchEventListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    /**
     * The listener sees every event that passes through here, but the grid never intercepts, so
     * children still receive the touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, ev);
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Clearing the paints also stops onDraw from drawing anything.
     */
    public static void disableDebugGrid() {
        DEBUG = false;
        if (DEBUG_GRID_PAINT != null) {
            DEBUG_GRID_PAINT = null;
            DEBUG_ITEMS_PAINT = null;
            DEBUG_ITEMS_BG_PAINT = null;
        }
    }

    /**
     * Flips DEBUG and creates the paints when they are absent, returning true; when the paints
     * already exist, it turns debugging off and returns false.
     */
    public static boolean toggleDebugGrid() {
        DEBUG = !DEBUG;
        if (DEBUG_GRID_PAINT == null) {
            DEBUG_GRID_PAINT = new Paint();
            DEBUG_GRID_PAINT.setColor(Color.BLUE);

            DEBUG_ITEMS_PAINT = new Paint();
            DEBUG_ITEMS_PAINT.setStyle(Paint.Style.STROKE);
            DEBUG_ITEMS_PAINT.setStrokeWidth(5.0f);
            DEBUG_ITEMS_PAINT.setColor(Color.GREEN);

            DEBUG_ITEMS_BG_PAINT = new Paint();
            DEBUG_ITEMS_BG_PAINT.setStyle(Paint.Style.FILL);
            DEBUG_ITEMS_BG_PAINT.setColor(Color.argb(64, 0, 255, 0));
            return true;
        } else {
            disableDebugGrid();
            return false;
        }
    }
}
