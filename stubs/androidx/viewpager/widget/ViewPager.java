// Stand-in for AndroidX ViewPager (androidx.viewpager:viewpager): shows one of its adapter's pages at a time and turns to the one before or after by a sideways drag.
package androidx.viewpager.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Only the shown page and its two neighbours exist: the adapter makes each on its way in and drops
 * it on its way out. Every page fills the pager's inside and is moved sideways by translation: a
 * page k places after the shown one sits k widths to the right, plus mShift, the distance the
 * finger or a slide adds. A turn keeps the picture still by moving mShift a width per place the
 * other way, then slides mShift back to zero.
 */
public class ViewPager extends ViewGroup {

    // The states onPageScrollStateChanged reports.
    private static final int STILL = 0;
    private static final int HELD = 1;
    private static final int SLIDING = 2;
    private static final long SLIDE_MS = 250;

    /** What the adapter made for each page that exists, by position. */
    private final SparseArray<Object> mPages = new SparseArray<>();
    private final int mTouchSlop;
    private final int mFlingSpeed;

    private PagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mCurrent;
    private float mShift;
    private int mState = STILL;
    private ValueAnimator mSlide;

    private float mDownX;
    private float mDownY;
    /** Where the finger would be if the pages had no shift. */
    private float mGrabX;
    private boolean mDragging;
    private VelocityTracker mVelocity;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mFlingSpeed = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (int i = mPages.size() - 1; i >= 0; i--) {
                dropPage(i);
            }
            mAdapter.mPager = null;
        }
        stopSlide();
        mAdapter = adapter;
        mCurrent = 0;
        mShift = 0;
        if (adapter != null) {
            adapter.mPager = this;
            makePages();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurrent;
    }

    /** A position past either end shows the first or last page; with no pages nothing happens. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item != mCurrent || mShift != 0) {
            turnTo(item, smoothScroll);
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    /** Told by the adapter: the pages it answers POSITION_NONE for are made again. */
    void pagesChanged() {
        for (int i = mPages.size() - 1; i >= 0; i--) {
            if (mAdapter.getItemPosition(mPages.valueAt(i)) == PagerAdapter.POSITION_NONE) {
                dropPage(i);
            }
        }
        final int current = Math.max(0, Math.min(mCurrent, mAdapter.getCount() - 1));
        final boolean moved = current != mCurrent;
        stopSlide();
        mCurrent = current;
        mShift = 0;
        makePages();
        placePages();
        requestLayout();
        if (!mDragging) {
            setState(STILL);
        }
        if (moved && mListener != null) {
            mListener.onPageSelected(current);
        }
    }

    /** Shows the page at position; with slide set it moves in from where it stands now. */
    private void turnTo(int position, boolean slide) {
        final int width = pageWidth();
        final int old = mCurrent;
        stopSlide();
        mCurrent = position;
        mShift += (position - old) * width;
        // Only a page that is on screen or next to it slides; one further away shows at once.
        if (!slide || Math.abs(mShift) > width) {
            mShift = 0;
        }
        makePages();
        if (position != old && mListener != null) {
            mListener.onPageSelected(position);
        }
        if (mShift == 0) {
            shiftTo(0);
            setState(STILL);
        } else {
            slideHome();
        }
    }

    /** Drops the pages that are no longer the shown one or next to it, and makes the missing ones. */
    private void makePages() {
        final int count = mAdapter.getCount();
        for (int i = mPages.size() - 1; i >= 0; i--) {
            final int position = mPages.keyAt(i);
            if (position >= count || Math.abs(position - mCurrent) > 1) {
                dropPage(i);
            }
        }
        for (int position = Math.max(0, mCurrent - 1); position <= Math.min(count - 1, mCurrent + 1); position++) {
            if (mPages.indexOfKey(position) < 0) {
                mPages.put(position, mAdapter.instantiateItem(this, position));
            }
        }
    }

    private void dropPage(int index) {
        final int position = mPages.keyAt(index);
        final Object page = mPages.valueAt(index);
        mPages.removeAt(index);
        mAdapter.destroyItem(this, position, page);
    }

    /** The position of the page a child view shows, or -1 when it shows none. */
    private int positionOf(View child) {
        for (int i = 0; i < mPages.size(); i++) {
            if (mAdapter.isViewFromObject(child, mPages.valueAt(i))) {
                return mPages.keyAt(i);
            }
        }
        return -1;
    }

    private int pageWidth() {
        return Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
    }

    private void placePages() {
        final int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int position = positionOf(child);
            if (position >= 0) {
                child.setTranslationX((position - mCurrent) * width + mShift);
            }
        }
    }

    /** Moves the pages to the shift and tells the listener which page now starts at the left edge, and how far in. */
    private void shiftTo(float shift) {
        mShift = shift;
        placePages();
        final int width = pageWidth();
        if (mListener != null && width > 0) {
            final float atLeft = mCurrent - shift / width;
            final int position = (int) Math.floor(atLeft);
            final float part = atLeft - position;
            mListener.onPageScrolled(position, part, Math.round(part * width));
        }
    }

    private void slideHome() {
        setState(SLIDING);
        final ValueAnimator slide = ValueAnimator.ofFloat(mShift, 0f);
        slide.setDuration(SLIDE_MS);
        slide.addUpdateListener(animation -> shiftTo((Float) animation.getAnimatedValue()));
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mSlide == animation) {
                    mSlide = null;
                    setState(STILL);
                }
            }
        });
        mSlide = slide;
        slide.start();
    }

    /** Stops a slide where it is. */
    private void stopSlide() {
        final ValueAnimator slide = mSlide;
        mSlide = null;
        if (slide != null) {
            slide.cancel();
        }
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The pager takes the size it is offered; each page is made exactly as big as its inside. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int width = MeasureSpec.makeMeasureSpec(pageWidth(), MeasureSpec.EXACTLY);
        final int height = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(width, height);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
        placePages();
    }

    /** Takes the gesture from the views inside once it goes sideways and none of them can scroll that way. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                // A sliding page stops under the finger and follows it from there.
                if (mSlide != null) {
                    startDrag(event.getX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isSideways(event)
                        && !canScrollInside(this, event.getX() > mDownX ? -1 : 1, event.getX(), event.getY())) {
                    startDrag(event.getX());
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    /** The down itself was noted by onInterceptTouchEvent, which sees it first. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragging && (mAdapter == null || mAdapter.getCount() == 0)) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isSideways(event)) {
                    startDrag(event.getX());
                }
                if (mDragging) {
                    mVelocity.addMovement(event);
                    drag(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocity.addMovement(event);
                    mVelocity.computeCurrentVelocity(1000);
                    release(event.getActionMasked() == MotionEvent.ACTION_UP ? mVelocity.getXVelocity() : 0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private boolean isSideways(MotionEvent event) {
        final float dx = Math.abs(event.getX() - mDownX);
        return dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY);
    }

    private void startDrag(float x) {
        stopSlide();
        mDragging = true;
        mGrabX = x - mShift;
        mVelocity = VelocityTracker.obtain();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setState(HELD);
    }

    /** The pages follow the finger, at most one width, and not past the first or last page. */
    private void drag(float x) {
        final int width = pageWidth();
        final float towardsBefore = mCurrent > 0 ? width : 0;
        final float towardsAfter = mCurrent < mAdapter.getCount() - 1 ? -width : 0;
        shiftTo(Math.max(towardsAfter, Math.min(towardsBefore, x - mGrabX)));
    }

    /** The finger lets go: past half a width, or flung the way it was dragged, the page turns. */
    private void release(float velocity) {
        mDragging = false;
        mVelocity.recycle();
        mVelocity = null;
        int target = mCurrent;
        final boolean flung = Math.abs(velocity) > mFlingSpeed && (velocity > 0) == (mShift > 0);
        if (mShift != 0 && (Math.abs(mShift) > pageWidth() / 2f || flung)) {
            target = mShift > 0 ? mCurrent - 1 : mCurrent + 1;
        }
        turnTo(target, true);
    }

    /** Whether a view under the point, in group's coordinates, can itself scroll its content that way. */
    private static boolean canScrollInside(ViewGroup group, int direction, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            final View child = group.getChildAt(i);
            final float childX = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
            final float childY = y + group.getScrollY() - child.getTop() - child.getTranslationY();
            if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0
                    && childX < child.getWidth() && childY < child.getHeight()
                    && (child.canScrollHorizontally(direction) || child instanceof ViewGroup
                            && canScrollInside((ViewGroup) child, direction, childX, childY))) {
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
}
