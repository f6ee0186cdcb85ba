/*
 * Shows a long list of equal-height rows in a vertical scroll view by keeping a few row views in a
 * container between two spacer views, so the scroll range matches every row while only some views
 * exist. The first added item's height sets the line height, and the view height divided by it
 * sets the page size. layout() turns size, page size and offset into spacer heights, item
 * visibility and current-row reports. Scrolling turns scroll Y into a row offset, which is
 * reported to the Callback after a short delay. Nothing is laid out until both the line height and
 * the size are known.
 */
package com.torberex.gma.client.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.core.android.Log;

public class GeneroListView extends ScrollView implements View.OnLayoutChangeListener {
  /**
   * Percentage of the application root height the view may take when its height mode is not
   * EXACTLY; onMeasure rounds the result down to whole lines.
   */
  public static final int MAX_HEIGHT_PERCENTAGE = 70;

  /**
   * Extra rows counted in the container height beyond the page; layout() subtracts them again when
   * sizing the bottom spacer.
   */
  public static final int BUFFER_SIZE = 5;

  /**
   * Full width and content height; shared by the outer layout and the row container.
   */
  private static final FrameLayout.LayoutParams ITEM_PARAM = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

  private LinearLayout mContainer;
  /**
   * Stays -1 until the first item reports a positive height, then only grows.
   */
  private int mLineHeight = -1;
  private Callback mCallback;
  private View mTopSpacer;
  private View mBottomSpacer;
  /**
   * Total number of rows in the list, -1 until setSize is called.
   */
  private int mSize = -1;
  private OnLayoutChangeListener mOnItemLayoutChangeListener;
  private int mPageSize;
  /**
   * Rows left after the page at the last laid-out offset, size - pageSize - offset;
   * updateItemsVisibility adds it to the page size, so fewer items show near the end of the list.
   */
  private int mDynamicBufferSize = 0;
  private int mOffset = 0;
  /**
   * Set while scrollToOffset runs, so onScroll does not recompute the offset from its own scroll.
   */
  private boolean mScrollEventsDisabled = false;
  private boolean mIsScrolling;
  private AbstractClientActivity mActivity;

  /**
   * Each scroll event removes and reposts this with a 200 ms delay, so mIsScrolling stays true
   * until 200 ms pass with no scroll.
   */
  private Runnable mScrollingCallback = new Runnable() {
    @Override
    public void run() {
      mIsScrolling = false;
    }
  };

  /**
   * Reports mOffset as it is when this runs, not when it was posted, so several offset changes
   * within 100 ms give one report.
   */
  private Runnable mOffsetChangeCallback = new Runnable() {
    @Override
    public void run() {
      if (mCallback != null) {
        mCallback.onOffsetChanged(mOffset);
      }

      mHasPendingOffsetCallback = false;
    }
  };

  /**
   * Keeps at most one offset callback posted at a time.
   */
  private boolean mHasPendingOffsetCallback = false;
  /**
   * Absolute list position of the current row, -1 for none; mLastOffsetCurrentRow is the container
   * index last reported as selected.
   */
  private int mCurrentRowPosition = -1;
  private int mLastOffsetCurrentRow = -1;
  private boolean mHasSize = false;
  /**
   * With a positive line height, onMeasure then uses mLines times the line height as the height.
   */
  private boolean mHasWantFixedPageSize = false;
  private boolean mNestedScrollingEnabled = true;
  private int mLines = -1;

  public GeneroListView(Context context) {
    super(context);

    Log.v("public GeneroListView(context='", context, "')");

    init(context);
  }

  public GeneroListView(Context context, AttributeSet attrs) {
    super(context, attrs);

    Log.v("public GeneroListView(context='", context, "', attrs='", attrs, "')");

    init(context);
  }

  public GeneroListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    Log.v("public GeneroListView(context='", context, "', attrs='", attrs, "', defStyleAttr='",
        defStyleAttr, "')");

    init(context);
  }

  public GeneroListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    Log.v("public GeneroListView(context='", context, "', attrs='", attrs, "', defStyleAttr='",
        defStyleAttr, "', defStyleRes='", defStyleRes, "')");

    init(context);
  }

  private void init(Context context) {
    Log.v("private void init(context='", context, "')");

    // The context must be an AbstractClientActivity, or this cast throws ClassCastException.
    mActivity = ((AbstractClientActivity) context);

    setNestedScrollingEnabled(true);

    // Attached only to the first item added to the container; whenever that item grows, every
    // current row gets the new height as its minimum, so all rows match and the spacer sums stay
    // correct.
    mOnItemLayoutChangeListener = new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
          int oldTop, int oldRight, int oldBottom) {
        Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='",
            right, "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop,
            "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");

        // The line height only grows: keep the largest height measured for the first item
        int height = bottom - top;
        if (height > 0 && height > mLineHeight) {
          mLineHeight = height;

          if (mCallback != null) {
            mCallback.onLineHeightChanged(mLineHeight);
          }

          for (int i = 0; i < mContainer.getChildCount(); i++) {
            View childView = mContainer.getChildAt(i);
            childView.setMinimumHeight(mLineHeight);
          }

          // Page size depends on the line height, so it is recomputed before the spacers are sized
          // again.
          invalidateLayout();
        }
      }
    };

    mTopSpacer = new View(context);
    mBottomSpacer = new View(context);
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    mContainer = new LinearLayout(context);
    mContainer.setOrientation(LinearLayout.VERTICAL);

    // Spacers start at zero height; layout() sets their real heights.
    layout.addView(mTopSpacer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0));
    layout.addView(mContainer, ITEM_PARAM);
    layout.addView(mBottomSpacer, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0));
    // A size change of this view itself changes how many lines fit, see onLayoutChange.
    addOnLayoutChangeListener(this);

    defineScrollChangeListener();
    setFocusable(true);
    setFocusableInTouchMode(true);
    // A ScrollView takes a single direct child, so spacer, container and spacer are stacked in one
    // vertical layout.
    addView(layout, ITEM_PARAM);
  }

  @SuppressLint("NewApi")
  private void defineScrollChangeListener() {
    Log.v("private void defineScrollChangeListener()");

    // setOnScrollChangeListener exists from API 23; before that the tree observer is used, and it
    // reads this view's own scroll position.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      setOnScrollChangeListener(new OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX,
            int oldScrollY) {
          Log.v("public void onScrollChange(v='", v, "', scrollX='", scrollX, "', scrollY='",
              scrollY, "', oldScrollX='", oldScrollX, "', oldScrollY='", oldScrollY, "')");

          onScroll(scrollX, scrollY);
        }
      });
    } else {
      getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
          Log.v("public void onScrollChanged()");

          onScroll(getScrollX(), getScrollY());
        }
      });
    }
  }

  public void addView(View view) {
    Log.v("public void addView(view='", view, "')");

    // Only the first item gets the height listener; later items follow its height through
    // setMinimumHeight.
    if (mContainer.getChildCount() == 0) {
      view.addOnLayoutChangeListener(mOnItemLayoutChangeListener);
    }

    mContainer.addView(view);

    invalidateLayout();
  }

  @Override
  public void removeView(View view) {
    Log.v("public void removeView(view='", view, "')");

    // Removing a listener the view never had does nothing.
    view.removeOnLayoutChangeListener(mOnItemLayoutChangeListener);
    mContainer.removeView(view);

    invalidateLayout();
  }

  public void setSize(int size) {
    Log.v("public void setSize(size='", size, "')");

    // computePageSize does nothing until this flag is set.
    mHasSize = true;
    mSize = size;
    layout();
  }

  public void setCallback(Callback callback) {
    Log.v("public void setCallback(callback='", callback, "')");

    mCallback = callback;
  }

  public int firstVisiblePosition() {
    Log.v("public int firstVisiblePosition()");

    return mOffset;
  }

  public void layout() {
    Log.v("public void layout()");

    layout(mOffset);
  }

  /**
   * Example with line height 50, size 100, page 10 and offset 20: top spacer 1000, full 5000,
   * container 750, bottom spacer 5000 - 1000 - (750 - 250) - 50 = 3450. The offset given here is
   * not stored in mOffset.
   */
  public void layout(int offset) {
    Log.v("public void layout()");

    if (hasSizes()) {
      mDynamicBufferSize = mSize - mPageSize - offset;

      // The top padding is easy. It is simply the number of lines before the given offset
      int topSpacerHeight = offset * mLineHeight;

      // The bottom padding takes the height left after the top padding and the displayed lines
      int fullHeight = mLineHeight * mSize;
      int containerHeight = mLineHeight * ((mPageSize + BUFFER_SIZE));
      int bottomSpacerHeight =
          fullHeight - topSpacerHeight - (containerHeight - mLineHeight * BUFFER_SIZE) - mLineHeight;

      ViewGroup.LayoutParams topSpacerLayoutParams = mTopSpacer.getLayoutParams();
      topSpacerLayoutParams.height = topSpacerHeight;

      ViewGroup.LayoutParams bottomSpacerLayoutParams = mBottomSpacer.getLayoutParams();
      bottomSpacerLayoutParams.height = bottomSpacerHeight;

      // The spacer params are changed in place; they take effect only after this layout request.
      requestLayout();

      updateItemsVisibility();

      // Runs after the visibility update because it counts visible children.
      invalidateCurrentRow();
    }
  }

  public void invalidateLayout() {
    Log.v("public void invalidateLayout()");

    // Called after items are added or removed and after the line height grows.
    computePageSize();
    layout();
  }

  private boolean hasSizes() {
    return mLineHeight != -1 && mSize != -1;
  }

  public void setPageSize(int pageSize) {
    Log.v("public void setPageSize(pageSize='", pageSize, "')");

    mPageSize = pageSize;
  }

  public int getPageSize() {
    return mPageSize;
  }

  private void computePageSize() {
    Log.v("private void computePageSize()");

    if (mLineHeight > 0 && mHasSize) {
      int height = getHeight();
      // Example: height 520 and line height 50 give floor(10.4) = 10 lines.
      int wantedPageSize = (int) Math.floor((float) height / mLineHeight);

      if (wantedPageSize != mPageSize) {
        mPageSize = wantedPageSize;
        if (mCallback != null) {
          mCallback.onPageSizeChanged(mPageSize);
          // A nested call finds the page size unchanged, so the nesting stops after one level;
          // without a callback the new page size waits for the next layout.
          invalidateLayout();
        }
      }
    }
  }

  private void onScroll(int scrollX, int scrollY) {
    Log.v("private void onScroll(scrollX='", scrollX, "', scrollY='", scrollY, "')");

    mIsScrolling = true;
    removeCallbacks(mScrollingCallback);
    postDelayed(mScrollingCallback, 200);

    // Negative scroll positions are ignored
    if (scrollY >= 0 && !mScrollEventsDisabled && mLineHeight != -1) {
      // Example: scrollY 1234 and line height 50 give floor(24.68) = 24.
      double wantedOffset = Math.floor((float) scrollY / mLineHeight);

      // Negative offsets are impossible
      // TODO: Might be usefull to ensure that all the list occupies the view height here
      int offset = mPageSize < mSize ? (int) Math.min(wantedOffset, mSize - mPageSize) : 0;

      if (offset != mOffset) {
        mOffset = offset;

        if (!mHasPendingOffsetCallback) {
          mHasPendingOffsetCallback = true;
          postDelayed(mOffsetChangeCallback, 100);
        }
      }
    }
  }

  private void updateItemsVisibility() {
    Log.v("private void updateItemsVisibility()");

    // Visible count is min(max(1, min(page + buffer, children)), size); size 0 gives 0, hiding
    // all. Example: size 20, page 8, offset 15 gives buffer -3, so 5 items show.
    for (int i = 0; i < mContainer.getChildCount(); i++) {
      View childView = mContainer.getChildAt(i);

      // Always keep a minimum of one visible item unless there is no item in GeneroListView (items == 0)
      childView.setVisibility(i < Math.min(Math.max(1, Math.min(mPageSize + mDynamicBufferSize,
              mContainer.getChildCount())), mSize) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * mCallback is used without a null check here, so a callback must be set before a current row is
   * given.
   */
  private void invalidateCurrentRow() {
    Log.v("private void invalidateCurrentRow()");

    if (mCurrentRowPosition != -1) {
      // Absolute position to container index: row 25 at offset 20 is index 5.
      int offsetCurrentRowPosition = mCurrentRowPosition - mOffset;

      if (offsetCurrentRowPosition >= 0 &&
              offsetCurrentRowPosition < getContainerVisibleChildCount()) {
        // The row previously shown as selected is cleared before the new index is marked.
        if (mLastOffsetCurrentRow != -1 && mLastOffsetCurrentRow != offsetCurrentRowPosition) {
          mCallback.onCurrentRowPositionChanged(mLastOffsetCurrentRow, false);
        }

        mCallback.onCurrentRowPositionChanged(offsetCurrentRowPosition, true);
        mLastOffsetCurrentRow = offsetCurrentRowPosition;
      } else if (mLastOffsetCurrentRow != -1 &&
              mLastOffsetCurrentRow < getContainerVisibleChildCount()) {
        mCallback.onCurrentRowPositionChanged(mLastOffsetCurrentRow, false);
        mLastOffsetCurrentRow = -1;
      }
    }
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
      int oldTop, int oldRight, int oldBottom) {
    Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='",
        right, "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop,
        "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");

    // Only vertical changes matter, since the page size depends on the height alone.
    if (oldBottom != bottom || oldTop != top) {
      computePageSize();
    }
  }

  public void scrollToOffset(final int offset) {
    // Does nothing until the line height is known, because the scroll position is offset times
    // line height.
    if (mLineHeight != -1) {
      mScrollEventsDisabled = true;

      // When not scrolling, defer the layout and move the scroll position to the offset
      if (!mIsScrolling) {
        // Posted to run after pending work; it stores the offset, lays out and scrolls, and
        // onScroll ignores the scroll raised while the flag is still set.
        post(new Runnable() {
          @Override
          public void run() {
            mOffset = offset;
            layout(offset);
            invalidateCurrentRow();

            int scrollY = offset * mLineHeight;
            int scrollRealY = getScrollY();

            if (scrollRealY != scrollY) {
              scrollTo(0, scrollY);
            }

            mScrollEventsDisabled = false;
          }
        });
      } else {
        // During a user scroll only the layout is refreshed; mOffset and the scroll position are
        // left to the scroll itself.
        layout(offset);
        invalidateCurrentRow();

        mScrollEventsDisabled = false;
      }
    }
  }

  public boolean isContentFullyDisplayed() {
    // True when the row container exactly fills the view height.
    return mContainer.getHeight() == getHeight();
  }

  public View getLineAtPosition(int position) {
    // Turns an absolute position into a container index; getChildAt returns null when the position
    // is outside the shown rows.
    return mContainer.getChildAt(position - mOffset);
  }

  /**
   * Counts children that are not GONE, so INVISIBLE children are counted.
   */
  public int getContainerVisibleChildCount() {
    int count = 0;

    for (int i = 0; i < mContainer.getChildCount(); i++) {
      View childView = mContainer.getChildAt(i);

      if (childView.getVisibility() != GONE) {
        ++count;
      }
    }

    return count;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    Log.v("protected void onMeasure(widthMeasureSpec='", widthMeasureSpec, "', heightMeasureSpec='",
        heightMeasureSpec, "')");

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    int finalHeight = getMeasuredHeight();

    // Until the first item gives a line height, the measured height from ScrollView is kept.
    if (mLineHeight > 0) {
      if (heightMode == MeasureSpec.EXACTLY) {
        finalHeight = parentHeight;
      } else {
        // Limit the height to a part of the root height, rounded to whole lines
        int deviceHeightPart = mActivity.getCurrentApplication().getRootHeight() *
            MAX_HEIGHT_PERCENTAGE / 100;

        if (finalHeight > deviceHeightPart) {
          // Integer division runs before Math.round, so lines are rounded down: root 1000 gives
          // 700, and line height 48 gives 14 lines, 672 pixels.
          int numberOfLinesShowable = Math.round(deviceHeightPart / mLineHeight);
          finalHeight = numberOfLinesShowable * mLineHeight;
        }
      }
    }

    // Fixed number of lines
    if (mHasWantFixedPageSize && mLineHeight > 0) {
      setMeasuredDimension(getMeasuredWidth(), mLineHeight * mLines);
    // Dynamic number of lines
    } else {
      setMeasuredDimension(getMeasuredWidth(), finalHeight);
    }
  }

  public int getOffset() {
    return mOffset;
  }

  public View getTopSpacer() {
    return mTopSpacer;
  }

  public int getLineHeight() {
    return mLineHeight;
  }

  public boolean isScrolling() {
    return mIsScrolling;
  }

  public void setCurrentRow(int position) {
    Log.v("public void setCurrentRow(position='", position, "')");

    mCurrentRowPosition = position;
    layout();
  }

  public void enableNestedScrolling(boolean isNestedScrollingEnabled) {
    Log.v("public void enableNestedScrolling(isNestedScrollingEnabled='", isNestedScrollingEnabled,
        "')");

    mNestedScrollingEnabled = isNestedScrollingEnabled;
  }

  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                             int dyUnconsumed) {
    Log.v("public void onNestedScroll(target='", target, "', dxConsumed='", dxConsumed,
        "', dyConsumed='", dyConsumed, "', dxUnconsumed='", dxUnconsumed, "', dyUnconsumed='",
        dyUnconsumed, "')");

    // When disabled, nested scroll events from children are dropped instead of passed to
    // ScrollView.
    if (mNestedScrollingEnabled) {
      super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
  }

  public void setLinesCount(int linesCount) {
    Log.v("public void setLinesCount(linesCount='", linesCount, "')");

    mLines = linesCount;
  }

  public void setHasAuiWantFixedPageSize(boolean hasAuiWantFixedPageSize) {
    Log.v("public void setHasAuiWantFixedPageSize(hasAuiWantFixedPageSize='",
        hasAuiWantFixedPageSize, "')");

    mHasWantFixedPageSize = hasAuiWantFixedPageSize;
  }

  /**
   * Page size comes from computePageSize, offset after the 100 ms delay, current row as a
   * container index with a selected flag, and line height when the first item grows.
   */
  public interface Callback {
    void onPageSizeChanged(int pageSize);

    void onOffsetChanged(int offset);

    void onCurrentRowPositionChanged(int position, boolean selected);

    void onLineHeightChanged(int lineHeight);
  }
}
