// Stand-in for AndroidX ViewPager (androidx.viewpager:viewpager): shows its adapter's pages one at a time, side by side, and turns to the next or previous page by a horizontal drag.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Page n is laid out at n page widths from the left and the pager scrolls to the current one. The
 * current page and one page on each side of it exist; the others are destroyed through the
 * adapter. A drag that an inner view can scroll itself is left to that view.
 */
public class ViewPager extends ViewGroup {

    private static final int OFFSCREEN_PAGES = 1;
    private static final int SETTLE_DURATION_MS = 300;
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    private final List<ItemInfo> mItems = new ArrayList<>();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    private PagerAdapter mAdapter;
    private int mCurItem;
    private OnPageChangeListener mOnPageChangeListener;
    private int mScrollState = SCROLL_STATE_IDLE;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            for (ItemInfo item : mItems) {
                mAdapter.destroyItem(this, item.position, item.object);
            }
            mItems.clear();
            mScroller.abortAnimation();
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /** Turns to the page, sliding there when smoothScroll is set. Ignored while there is no page. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        if (!always && mCurItem == item && !mItems.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        final boolean selected = mCurItem != item;
        mCurItem = item;
        populate();
        final int destX = getClientWidth() * item;
        if (smoothScroll && getClientWidth() > 0) {
            smoothScrollTo(destX);
        } else {
            completeScroll();
            scrollTo(destX, 0);
        }
        if (selected && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
        }
    }

    /** Asks the adapter where each page went, drops the pages it no longer has, and fills in. */
    private void dataSetChanged() {
        final int count = mAdapter.getCount();
        int newCurrItem = mCurItem;
        for (Iterator<ItemInfo> iterator = mItems.iterator(); iterator.hasNext();) {
            final ItemInfo item = iterator.next();
            final int newPosition = mAdapter.getItemPosition(item.object);
            if (newPosition == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPosition == PagerAdapter.POSITION_NONE) {
                iterator.remove();
                mAdapter.destroyItem(this, item.position, item.object);
                continue;
            }
            if (item.position != newPosition) {
                if (item.position == mCurItem) {
                    newCurrItem = newPosition;
                }
                item.position = newPosition;
            }
        }
        newCurrItem = Math.max(0, Math.min(newCurrItem, count - 1));
        Collections.sort(mItems);
        if (count > 0 && newCurrItem != mCurItem) {
            setCurrentItemInternal(newCurrItem, false, true);
        } else {
            mCurItem = newCurrItem;
            populate();
        }
        requestLayout();
    }

    /** Makes the pages from one before the current to one after it, and destroys the others. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        final int count = mAdapter.getCount();
        final int first = Math.max(0, mCurItem - OFFSCREEN_PAGES);
        final int last = Math.min(count - 1, mCurItem + OFFSCREEN_PAGES);
        for (Iterator<ItemInfo> iterator = mItems.iterator(); iterator.hasNext();) {
            final ItemInfo item = iterator.next();
            if (item.position < first || item.position > last) {
                iterator.remove();
                mAdapter.destroyItem(this, item.position, item.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (infoForPosition(position) == null) {
                mItems.add(new ItemInfo(mAdapter.instantiateItem(this, position), position));
            }
        }
        Collections.sort(mItems);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo item : mItems) {
            if (item.position == position) {
                return item;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo item : mItems) {
            if (mAdapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    private int getClientWidth() {
        return Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
    }

    /** The pager takes the size it is given; every page is measured to the inside of it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(getClientWidth(), MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int pageWidth = getClientWidth();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final ItemInfo item = child.getVisibility() == GONE ? null : infoForChild(child);
            if (item != null) {
                final int left = getPaddingLeft() + pageWidth * item.position;
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (!mIsBeingDragged && mScroller.isFinished()) {
            scrollTo(pageWidth * mCurItem, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        final int pageWidth = getClientWidth();
        if (pageWidth > 0 && mOnPageChangeListener != null) {
            final int position = l / pageWidth;
            final int offsetPixels = l - position * pageWidth;
            mOnPageChangeListener.onPageScrolled(position, offsetPixels / (float) pageWidth, offsetPixels);
        }
    }

    @Override
    public void computeScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        } else if (mScrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void smoothScrollTo(int destX) {
        final int startX = getScrollX();
        if (destX == startX) {
            completeScroll();
            return;
        }
        mScroller.startScroll(startX, 0, destX - startX, 0, SETTLE_DURATION_MS);
        setScrollState(SCROLL_STATE_SETTLING);
        postInvalidateOnAnimation();
    }

    private void completeScroll() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
            scrollTo(mScroller.getFinalX(), 0);
        }
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
            return false;
        }
        trackVelocity(event);
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = event.getX();
            mDownY = event.getY();
            mIsUnableToDrag = false;
            mIsBeingDragged = false;
            if (mScrollState == SCROLL_STATE_SETTLING) {
                // A touch catches a page that is still sliding.
                mScroller.abortAnimation();
                startDrag();
            }
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged && !mIsUnableToDrag) {
            final float dx = event.getX() - mDownX;
            final float dy = event.getY() - mDownY;
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                if (canScrollInside(this, (int) dx, (int) event.getX(), (int) event.getY())) {
                    mIsUnableToDrag = true;
                } else {
                    mLastX = event.getX();
                    startDrag();
                }
            } else if (Math.abs(dy) > mTouchSlop) {
                mIsUnableToDrag = true;
            }
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = event.getY();
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    mScroller.abortAnimation();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    final float dx = event.getX() - mDownX;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                        mLastX = event.getX();
                        startDrag();
                    }
                }
                if (mIsBeingDragged) {
                    performDrag(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    setCurrentItemInternal(targetPage(mVelocityTracker.getXVelocity(), event.getX() - mDownX), true, true);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    setCurrentItemInternal(mCurItem, true, true);
                }
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /** The page the drag ends on: the one flung towards, else the one that shows the most. */
    private int targetPage(float velocity, float totalDelta) {
        final int pageWidth = getClientWidth();
        if (pageWidth == 0) {
            return mCurItem;
        }
        final int page = getScrollX() / pageWidth;
        final float offset = (getScrollX() - page * pageWidth) / (float) pageWidth;
        if (Math.abs(velocity) > mMinimumVelocity && Math.abs(totalDelta) > mTouchSlop) {
            return velocity > 0 ? page : page + 1;
        }
        return offset >= 0.5f ? page + 1 : page;
    }

    private void performDrag(float x) {
        final float deltaX = mLastX - x;
        mLastX = x;
        final int maxScroll = getClientWidth() * Math.max(0, mAdapter.getCount() - 1);
        final float scrollX = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
        // The fraction of a pixel that scrollTo cannot take is kept for the next move.
        mLastX += scrollX - (int) scrollX;
        scrollTo((int) scrollX, 0);
    }

    private void startDrag() {
        mIsBeingDragged = true;
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }

    /** Whether a view under the point, inside the group, can itself scroll along the drag. */
    private static boolean canScrollInside(ViewGroup group, int dx, int x, int y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            final View child = group.getChildAt(i);
            final int childX = x + group.getScrollX() - child.getLeft();
            final int childY = y + group.getScrollY() - child.getTop();
            if (child.getVisibility() != VISIBLE || childX < 0 || childY < 0
                    || childX >= child.getWidth() || childY >= child.getHeight()) {
                continue;
            }
            if (child.canScrollHorizontally(-dx)
                    || (child instanceof ViewGroup && canScrollInside((ViewGroup) child, dx, childX, childY))) {
                return true;
            }
        }
        return false;
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class ItemInfo implements Comparable<ItemInfo> {
        final Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public int compareTo(ItemInfo other) {
            return Integer.compare(position, other.position);
        }
    }
}
