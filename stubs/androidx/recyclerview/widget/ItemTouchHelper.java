// Stand-in for AndroidX RecyclerView (androidx.recyclerview:recyclerview): swipes a list's item sideways and, once it is swiped away, hands it to the callback's onSwiped.
package androidx.recyclerview.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * A horizontal drag that starts on an item, in a direction the callback allows, moves the item with
 * the finger. Released past half the item's width, or flung that way, the item slides out and
 * onSwiped gets it with the direction; otherwise it slides back. Only swipes are carried out: drags
 * to reorder items are not, so onMove is never called.
 */
public class ItemTouchHelper {

    public static final int LEFT = 1 << 2;
    private static final int RIGHT = 1 << 3;

    private static final long SETTLE_DURATION_MS = 200;

    private final SimpleCallback mCallback;
    private RecyclerView mRecyclerView;
    private int mTouchSlop;
    private int mFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private RecyclerView.ViewHolder mTouched;
    private RecyclerView.ViewHolder mSwiping;
    private float mDownX;
    private float mDownY;

    public ItemTouchHelper(SimpleCallback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.mItemTouchHelper = null;
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            final ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
            mTouchSlop = configuration.getScaledTouchSlop();
            mFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 10;
            recyclerView.mItemTouchHelper = this;
        }
    }

    boolean isSwiping() {
        return mSwiping != null;
    }

    /** Watches the list's touches and takes them over once they make a swipe. */
    boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTouched = mRecyclerView.findViewHolderUnder(mDownX, mDownY);
                mSwiping = null;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(event);
                }
                if (mSwiping == null && mTouched != null && mTouched.mPosition != RecyclerView.NO_POSITION) {
                    final float dx = event.getX() - mDownX;
                    final float dy = event.getY() - mDownY;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                            && (mCallback.mSwipeDirs & directionOf(dx)) != 0) {
                        mSwiping = mTouched;
                        final ViewParent parent = mRecyclerView.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                return mSwiping != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping == null) {
                    clearTouch();
                }
                return false;
            default:
                return mSwiping != null;
        }
    }

    /** Moves the swiped item with the finger, and settles it when the finger lifts. */
    void onTouchEvent(MotionEvent event) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(event);
        }
        final View itemView = mSwiping.itemView;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mDownX;
                if ((mCallback.mSwipeDirs & LEFT) == 0) {
                    dx = Math.max(dx, 0);
                }
                if ((mCallback.mSwipeDirs & RIGHT) == 0) {
                    dx = Math.min(dx, 0);
                }
                itemView.setTranslationX(dx);
                break;
            }
            case MotionEvent.ACTION_UP: {
                mVelocityTracker.computeCurrentVelocity(1000);
                final float velocity = mVelocityTracker.getXVelocity();
                final float dx = itemView.getTranslationX();
                final boolean farEnough = Math.abs(dx) >= itemView.getWidth() / 2f;
                final boolean flung = Math.abs(velocity) >= mFlingVelocity && Math.signum(velocity) == Math.signum(dx);
                if (dx != 0 && (farEnough || flung)) {
                    swipeAway(mSwiping, directionOf(dx));
                } else {
                    itemView.animate().translationX(0).setDuration(SETTLE_DURATION_MS);
                }
                clearTouch();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                itemView.animate().translationX(0).setDuration(SETTLE_DURATION_MS);
                clearTouch();
                break;
            default:
                break;
        }
    }

    private void swipeAway(final RecyclerView.ViewHolder holder, final int direction) {
        final View itemView = holder.itemView;
        final float target = direction == LEFT ? -itemView.getWidth() : itemView.getWidth();
        itemView.animate().translationX(target).setDuration(SETTLE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                mCallback.onSwiped(holder, direction);
            }
        });
    }

    private static int directionOf(float dx) {
        return dx < 0 ? LEFT : RIGHT;
    }

    private void clearTouch() {
        mTouched = null;
        mSwiping = null;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /** Says which ways items may be swiped; drag directions are taken but drags are not carried out. */
    public abstract static class SimpleCallback {
        final int mSwipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            mSwipeDirs = swipeDirs;
        }

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
    }
}
