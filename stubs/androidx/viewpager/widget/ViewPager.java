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

    private static final int PAGES_EACH_SIDE = 1;
    private static final int SETTLE_DURATION_MS = 300;
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    private final List<Page> mPages = new ArrayList<>();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onAdapterChanged();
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
    private boolean mDragging;
    /** The gesture belongs to the views inside: it went up or down, or one of them scrolls along it. */
    private boolean mLeftToOthers;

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
            for (Page page : mPages) {
                mAdapter.destroyItem(this, page.mPosition, page.mKey);
            }
            mPages.clear();
            mScroller.abortAnimation();
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            fillPages();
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
        turnTo(item, smoothScroll, false);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /** Turns to the page; force turns even to the current page, to settle or re-place it. */
    private void turnTo(int item, boolean smoothScroll, boolean force) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        if (!force && mCurItem == item && !mPages.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        final boolean selected = mCurItem != item;
        mCurItem = item;
        fillPages();
        final int destX = pageWidth() * item;
        if (smoothScroll && pageWidth() > 0) {
            smoothScrollTo(destX);
        } else {
            finishScroll();
            scrollTo(destX, 0);
        }
        if (selected && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
        }
    }

    /** Asks the adapter where each page went, drops the pages it no longer has, and fills in. */
    private void onAdapterChanged() {
        final int count = mAdapter.getCount();
        int newCurrent = mCurItem;
        for (Iterator<Page> iterator = mPages.iterator(); iterator.hasNext();) {
            final Page page = iterator.next();
            final int newPosition = mAdapter.getItemPosition(page.mKey);
            if (newPosition == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPosition == PagerAdapter.POSITION_NONE) {
                iterator.remove();
                mAdapter.destroyItem(this, page.mPosition, page.mKey);
                continue;
            }
            if (page.mPosition != newPosition) {
                if (page.mPosition == mCurItem) {
                    newCurrent = newPosition;
                }
                page.mPosition = newPosition;
            }
        }
        newCurrent = Math.max(0, Math.min(newCurrent, count - 1));
        if (count > 0 && newCurrent != mCurItem) {
            turnTo(newCurrent, false, true);
        } else {
            mCurItem = newCurrent;
            fillPages();
        }
        requestLayout();
    }

    /** Makes the pages from one before the current to one after it, and destroys the others. */
    private void fillPages() {
        if (mAdapter == null) {
            return;
        }
        final int count = mAdapter.getCount();
        final int first = Math.max(0, mCurItem - PAGES_EACH_SIDE);
        final int last = Math.min(count - 1, mCurItem + PAGES_EACH_SIDE);
        for (Iterator<Page> iterator = mPages.iterator(); iterator.hasNext();) {
            final Page page = iterator.next();
            if (page.mPosition < first || page.mPosition > last) {
                iterator.remove();
                mAdapter.destroyItem(this, page.mPosition, page.mKey);
            }
        }
        for (int position = first; position <= last; position++) {
            if (pageAt(position) == null) {
                mPages.add(new Page(mAdapter.instantiateItem(this, position), position));
            }
        }
        Collections.sort(mPages);
    }

    private Page pageAt(int position) {
        for (Page page : mPages) {
            if (page.mPosition == position) {
                return page;
            }
        }
        return null;
    }

    private Page pageOf(View child) {
        for (Page page : mPages) {
            if (mAdapter.isViewFromObject(child, page.mKey)) {
                return page;
            }
        }
        return null;
    }

    private int pageWidth() {
        return Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
    }

    /** The pager takes the size it is given; every page is measured to the inside of it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth(), MeasureSpec.EXACTLY);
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
        final int pageWidth = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final Page page = child.getVisibility() == GONE ? null : pageOf(child);
            if (page != null) {
                final int left = getPaddingLeft() + pageWidth * page.mPosition;
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (!mDragging && mScroller.isFinished()) {
            scrollTo(pageWidth * mCurItem, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        final int pageWidth = pageWidth();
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
            finishScroll();
            return;
        }
        mScroller.startScroll(startX, 0, destX - startX, 0, SETTLE_DURATION_MS);
        setScrollState(SCROLL_STATE_SETTLING);
        postInvalidateOnAnimation();
    }

    private void finishScroll() {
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
            mLeftToOthers = false;
            mDragging = false;
            onDown(event);
        } else if (action == MotionEvent.ACTION_MOVE && !mDragging && !mLeftToOthers) {
            final float dx = event.getX() - mDownX;
            final float dy = event.getY() - mDownY;
            if (isSideways(dx, dy)) {
                if (canScrollInside(this, (int) dx, (int) event.getX(), (int) event.getY())) {
                    mLeftToOthers = true;
                } else {
                    mLastX = event.getX();
                    startDrag();
                }
            } else if (Math.abs(dy) > mTouchSlop) {
                mLeftToOthers = true;
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    if (isSideways(event.getX() - mDownX, event.getY() - mDownY)) {
                        mLastX = event.getX();
                        startDrag();
                    }
                }
                if (mDragging) {
                    dragTo(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    turnTo(targetPage(mVelocityTracker.getXVelocity(), event.getX() - mDownX), true, true);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    turnTo(mCurItem, true, true);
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
        final int pageWidth = pageWidth();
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

    /** A finger comes down: drags are measured from here, and a page still sliding stops under it. */
    private void onDown(MotionEvent event) {
        mDownX = mLastX = event.getX();
        mDownY = event.getY();
        if (mScrollState == SCROLL_STATE_SETTLING) {
            mScroller.abortAnimation();
            startDrag();
        }
    }

    /** Whether the finger has moved past the touch slop, more sideways than up or down. */
    private boolean isSideways(float dx, float dy) {
        return Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
    }

    /** Scrolls by the finger's move since the last one, between the first and the last page. */
    private void dragTo(float x) {
        final int maxScroll = pageWidth() * Math.max(0, mAdapter.getCount() - 1);
        final float scrollX = Math.max(0, Math.min(getScrollX() + (mLastX - x), maxScroll));
        // scrollTo takes whole pixels: the part it leaves counts in the next move.
        mLastX = x + (scrollX - (int) scrollX);
        scrollTo((int) scrollX, 0);
    }

    private void startDrag() {
        mDragging = true;
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void endDrag() {
        mDragging = false;
        mLeftToOthers = false;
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

    private static final class Page implements Comparable<Page> {
        /** What the adapter's instantiateItem returned for the page. */
        final Object mKey;
        int mPosition;

        Page(Object key, int position) {
            mKey = key;
            mPosition = position;
        }

        @Override
        public int compareTo(Page other) {
            return Integer.compare(mPosition, other.mPosition);
        }
    }
}
