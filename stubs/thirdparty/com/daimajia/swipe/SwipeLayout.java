// Stand-in for AndroidSwipeLayout (daimajia, here thirdparty.com.daimajia.swipe): a row whose top view slides sideways under the finger to reveal the views beneath it.
package thirdparty.com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The last child is the surface; each earlier child is a bottom view, shown from the edge its
 * layout_gravity names (the right edge when it names none). Sliding the surface away from an edge
 * by the bottom view's width opens the row. Released, the row opens when it was pulled past half
 * that width, or flung open, and closes otherwise. In PullOut mode (the default) the bottom view
 * slides in with the surface; in LayDown mode it lies still under it.
 */
public class SwipeLayout extends FrameLayout {

    private static final long SETTLE_DURATION_MS = 200;

    public enum Status {
        Middle, Open, Close
    }

    public enum ShowMode {
        LayDown, PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private final int mTouchSlop;
    private final int mFlingVelocity;
    private boolean mSwipeEnabled = true;
    private ShowMode mShowMode = ShowMode.PullOut;
    /** How far the surface is moved sideways: below 0 to the left, above 0 to the right. */
    private float mOffset;
    private ValueAnimator mSettleAnimator;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mDragStartX;
    private float mDragStartOffset;
    private boolean mDragging;

    /**
     * This constructor reads nothing from attrs. Show mode, drag edge and the library's other XML
     * attributes set in a layout have no effect in this stub, unlike the library, which reads them
     * there. Here the mode changes only through setShowMode and starts as PullOut.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 10;
    }

    public void addSwipeListener(SwipeListener listener) {
        mSwipeListeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        applyOffset();
    }

    public Status getOpenStatus() {
        if (mOffset == 0) {
            return Status.Close;
        }
        final View bottom = bottomView(mOffset < 0);
        return bottom != null && Math.abs(mOffset) >= bottom.getWidth() ? Status.Open : Status.Middle;
    }

    /** Slides the surface back over the bottom views, smoothly or at once. */
    public void close(boolean smooth) {
        if (smooth) {
            settleTo(0);
        } else {
            stopSettling();
            setOffset(0);
        }
    }

    private View surfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * Only the left and right edges exist in this stub: any gravity that is not left counts as
     * right. The library also lets bottom views sit at the top and bottom edges and be revealed by
     * a vertical drag.
     */
    private boolean isRightEdge(View bottom) {
        final int gravity = ((LayoutParams) bottom.getLayoutParams()).gravity;
        final int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        return gravity == LayoutParams.UNSPECIFIED_GRAVITY || horizontal != Gravity.LEFT;
    }

    /** The bottom view shown by moving the surface to the left (fromRight) or to the right. */
    private View bottomView(boolean fromRight) {
        for (int i = 0; i < getChildCount() - 1; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE && isRightEdge(child) == fromRight) {
                return child;
            }
        }
        return null;
    }

    private float clampOffset(float offset) {
        final View right = bottomView(true);
        final View left = bottomView(false);
        final float min = right == null ? 0 : -right.getWidth();
        final float max = left == null ? 0 : left.getWidth();
        return Math.max(min, Math.min(max, offset));
    }

    /** Moves the surface and tells the listeners where the row is now. */
    private void setOffset(float offset) {
        final Status before = getOpenStatus();
        mOffset = offset;
        applyOffset();
        final Status after = getOpenStatus();
        final View surface = surfaceView();
        final int left = surface == null ? 0 : surface.getLeft() + Math.round(offset);
        final int top = surface == null ? 0 : surface.getTop();
        for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
            if (before == Status.Close && after != Status.Close) {
                listener.onStartOpen(this);
            }
            if (before == Status.Open && after != Status.Open) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, left, top);
            if (after == Status.Open && before != Status.Open) {
                listener.onOpen(this);
            }
            if (after == Status.Close && before != Status.Close) {
                listener.onClose(this);
            }
        }
    }

    /** Places the surface and the bottom views for the current offset. */
    private void applyOffset() {
        final View surface = surfaceView();
        if (surface == null) {
            return;
        }
        surface.setTranslationX(mOffset);
        for (int i = 0; i < getChildCount() - 1; i++) {
            final View bottom = getChildAt(i);
            final boolean fromRight = isRightEdge(bottom);
            final boolean shown = fromRight ? mOffset < 0 : mOffset > 0;
            bottom.setVisibility(bottom.getVisibility() == GONE ? GONE : shown ? VISIBLE : INVISIBLE);
            if (mShowMode == ShowMode.PullOut) {
                bottom.setTranslationX((fromRight ? bottom.getWidth() : -bottom.getWidth()) + mOffset);
            } else {
                bottom.setTranslationX(0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset();
    }

    private void settleTo(float target) {
        stopSettling();
        if (target == mOffset) {
            return;
        }
        mSettleAnimator = ValueAnimator.ofFloat(mOffset, target);
        mSettleAnimator.setDuration(SETTLE_DURATION_MS);
        mSettleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mSettleAnimator.start();
    }

    private void stopSettling() {
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
            mSettleAnimator = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return false;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfSideways(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return super.onTouchEvent(event);
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfSideways(event);
                }
                if (mDragging) {
                    setOffset(clampOffset(mDragStartOffset + event.getX() - mDragStartX));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    release(mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
                }
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only a sideways move starts a drag here, so a mostly vertical gesture never moves the
     * surface, while the library's top and bottom edges open with one.
     */
    private void startDragIfSideways(MotionEvent event) {
        final float dx = event.getX() - mDownX;
        final float dy = event.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && clampOffset(mOffset + dx) != mOffset) {
            stopSettling();
            mDragging = true;
            mDragStartX = event.getX();
            mDragStartOffset = mOffset;
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /** Tells the listeners the finger left, then opens or closes the row. */
    private void release(float xvel, float yvel) {
        for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
            listener.onHandRelease(this, xvel, yvel);
        }
        if (mOffset == 0) {
            return;
        }
        final View bottom = bottomView(mOffset < 0);
        final float openOffset = bottom == null ? 0 : (mOffset < 0 ? -bottom.getWidth() : bottom.getWidth());
        final boolean pastHalf = Math.abs(mOffset) >= Math.abs(openOffset) / 2;
        final boolean flungOpen = Math.abs(xvel) >= mFlingVelocity && Math.signum(xvel) == Math.signum(mOffset);
        final boolean flungClosed = Math.abs(xvel) >= mFlingVelocity && Math.signum(xvel) != Math.signum(mOffset);
        settleTo(!flungClosed && (pastHalf || flungOpen) ? openOffset : 0);
    }

    private void trackVelocity(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }
}
