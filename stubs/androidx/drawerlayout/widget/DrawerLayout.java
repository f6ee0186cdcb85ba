// Stand-in for AndroidX DrawerLayout (androidx.drawerlayout:drawerlayout): a FrameLayout whose children with a start or end layout_gravity are drawers, hidden until opened.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawers open and close at once, without sliding. A touch outside an open drawer closes it; the
 * lock mode only stops the home toggle from opening a drawer, as calls to openDrawer still open it.
 */
public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    /**
     * This stub has no LOCK_MODE_LOCKED_OPEN or LOCK_MODE_UNDEFINED constant, unlike AndroidX
     * DrawerLayout, which has both.
     */
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    /**
     * The AndroidX DrawerListener also declares onDrawerSlide and onDrawerStateChanged. This
     * stub's listener has only the open and close callbacks.
     */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final List<DrawerListener> mListeners = new ArrayList<>();
    private int mLockMode = LOCK_MODE_UNLOCKED;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(View.GONE);
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        mListeners.add(listener);
    }

    public void removeDrawerListener(DrawerListener listener) {
        mListeners.remove(listener);
    }

    public void setDrawerLockMode(int lockMode) {
        mLockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawers();
        }
    }

    /**
     * AndroidX DrawerLayout has no getter without an argument: its getDrawerLockMode takes a
     * gravity or a drawer view, because it keeps a lock per edge. This stub keeps one mode for all
     * drawers.
     */
    public int getDrawerLockMode() {
        return mLockMode;
    }

    public boolean isDrawerOpen(int gravity) {
        final View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    public void openDrawer(int gravity) {
        final View drawer = requireDrawer(gravity);
        if (drawer.getVisibility() != View.VISIBLE) {
            drawer.setVisibility(View.VISIBLE);
            drawer.bringToFront();
            for (DrawerListener listener : new ArrayList<>(mListeners)) {
                listener.onDrawerOpened(drawer);
            }
        }
    }

    public void closeDrawer(int gravity) {
        close(requireDrawer(gravity));
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawer(child)) {
                close(child);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean anyOpen = false;
            final Rect bounds = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (isDrawer(child) && child.getVisibility() == View.VISIBLE) {
                    anyOpen = true;
                    child.getHitRect(bounds);
                    if (bounds.contains((int) ev.getX(), (int) ev.getY())) {
                        return super.onInterceptTouchEvent(ev);
                    }
                }
            }
            if (anyOpen) {
                closeDrawers();
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void close(View drawer) {
        if (drawer.getVisibility() == View.VISIBLE) {
            drawer.setVisibility(View.GONE);
            for (DrawerListener listener : new ArrayList<>(mListeners)) {
                listener.onDrawerClosed(drawer);
            }
        }
    }

    private int horizontalGravity(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        final int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return false;
        }
        final int horizontal = horizontalGravity(gravity);
        return horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT;
    }

    private View requireDrawer(int gravity) {
        final View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("This DrawerLayout has no drawer at " + Gravity.toString(gravity));
        }
        return drawer;
    }

    private View findDrawer(int gravity) {
        final int wanted = horizontalGravity(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (isDrawer(child) && horizontalGravity(((LayoutParams) child.getLayoutParams()).gravity) == wanted) {
                return child;
            }
        }
        return null;
    }
}
