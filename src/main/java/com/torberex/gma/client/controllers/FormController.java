/*
 * Presents a form node as an outer vertical scroll view wrapping an inner horizontal one, so form
 * content can scroll both ways, and returns the outer view as the controller's view. Child views
 * go into the horizontal view; a child that is itself a ScrollView also gets a layout listener on
 * the outer view that resizes it to match. Attribute changes on the node drive visibility, the
 * window icon and tab switching. Both scroll offsets are saved to and restored from a Bundle. The
 * nested scroll view classes drop scrollBy calls made during focus requests and intercept touches
 * only when they can scroll.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.core.android.Log;

import java.util.HashMap;
import java.util.Map;

public class FormController extends AbstractController {

    /**
     * Bundle keys under which the vertical and horizontal scroll offsets are stored and read back.
     */
    private static final String SCROLL_X = "SCROLL_X";
    private static final String SCROLL_Y = "SCROLL_Y";
    @NonNull
    private final FormNode mFormNode;
    @NonNull
    private final HorizontalScrollView mHorizontalScrollView;
    @NonNull
    private final VerticalScrollView mVerticalScrollView;
    /**
     * Holds one entry per ScrollView child, so removeView can unregister exactly the listener
     * added for that view; other children never get an entry.
     */
    @NonNull
    private final Map<View, View.OnLayoutChangeListener> mLayoutListeners = new HashMap<>();

    public FormController(@NonNull final FormNode formNode) {
        super(formNode);
        Log.v("public FormController(formNode='", formNode, "')");
        mFormNode = formNode;
        mVerticalScrollView = new VerticalScrollView(getActivity());
        // fillViewport stretches the content to at least the viewport size, so a short form still
        // fills the outer view.
        mVerticalScrollView.setFillViewport(true);

        mHorizontalScrollView = new HorizontalScrollView(getActivity());
        mHorizontalScrollView.setFillViewport(true);
        mHorizontalScrollView.setElevation(10);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The horizontal view is the single child of the vertical one; every form child is added
        // below it.
        mVerticalScrollView.addView(mHorizontalScrollView, layoutParams);
        // Registration with the parent comes last, once the two-level hierarchy is complete.
        addViewToParent(formNode, this, mVerticalScrollView);
    }

    @Override
    @NonNull
    public final View getView() {
        return mVerticalScrollView;
    }

    @Override
    public final void onSetAttribute(@NonNull final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case HIDDEN:
                // Any node visibility other than VISIBLE maps to GONE, never INVISIBLE;
                // setVisibility is called only when node and view disagree, e.g. node hidden while
                // the view is VISIBLE.
                boolean isAuiHidden = mFormNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE;
                boolean isViewHidden = mVerticalScrollView.getVisibility() != View.VISIBLE;
                if (isAuiHidden != isViewHidden) {
                    mVerticalScrollView.setVisibility(isAuiHidden ? View.GONE : View.VISIBLE);
                }
                break;
            case IMAGE:
                // An image change is handed to the enclosing user interface controller to refresh
                // the window icon.
                @NonNull final UserInterfaceController ui = mFormNode.getAncestor(UserInterfaceNode.class).getController();
                ui.updateWindowIcon();
                break;
            case VISIBLE_ID:
                int visibleId = mFormNode.getAuiVisibleId();
                // -1 means no visible id is set; otherwise the node with that id is looked up and
                // its tab is brought forward.
                if (visibleId != -1) {
                    @NonNull final AbstractNode node = mFormNode.getNodesManager().getNode(visibleId);
                    @NonNull final UserInterfaceController ui2 = mFormNode.getAncestor(UserInterfaceNode.class).getController();
                    ui2.switchTabTo(node);
                }
                break;
        }
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        // Only the outer vertical view is detached, since it is the root this controller added.
        removeViewFromParent(mFormNode, mVerticalScrollView);
    }

    @Override
    public final void addView(@NonNull final AbstractNode child, @NonNull final AbstractController childController, @NonNull final View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        // Each child gets its own params object; the listener below keeps a reference and changes
        // its width and height in place.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (view instanceof ScrollView) {
            // Keep a scrolling child sized to the form viewport
            final View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='", right, "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");
                    // Acts only when the outer view's bounds change; e.g. a resize from 1080x1920
                    // to 1920x1080 sets the params to 1920x1080 and re-lays out the child.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        layoutParams.width = mVerticalScrollView.getWidth();
                        layoutParams.height = mVerticalScrollView.getHeight();
                        view.requestLayout();
                    }
                }
            };
            mLayoutListeners.put(view, listener);
            mVerticalScrollView.addOnLayoutChangeListener(listener);
        }
        mHorizontalScrollView.addView(view, layoutParams);
    }

    @Override
    public final void removeView(@NonNull final AbstractNode node, @NonNull final View view) {
        Log.v("public void removeView(node='", node, "', view='", view, "')");
        // Returns null for children that are not ScrollViews, so only those that got a listener
        // unregister one.
        final View.OnLayoutChangeListener listener = mLayoutListeners.remove(view);
        if (listener != null) {
            mVerticalScrollView.removeOnLayoutChangeListener(listener);
        }
        mHorizontalScrollView.removeView(view);
    }

    /**
     * Scrolls the outer view by the hidden amount when a view is only partly shown. E.g. height
     * 200, visible height 150, window y 900, visible bottom 1050: 900+200=1100 exceeds 1050, so
     * the bottom is clipped and it scrolls by +50; otherwise the top is taken as clipped and it
     * scrolls by -50.
     */
    private void ensureItemFullyVisible(@NonNull final View view) {
        Log.v("private void ensureItemFullyVisible(view='", view, "')");
        @NonNull final int[] location = new int[2];
        view.getLocationInWindow(location);
        final int height = view.getHeight();
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        boolean partiallyVisible = r.height() != height;
        if (partiallyVisible) {
            boolean bottomTruncated = height + location[1] > r.bottom;
            boolean topTruncated = !bottomTruncated;
            int toScroll = height - r.height();
            if (topTruncated)
                toScroll = -toScroll;
            // Goes through the gated scrollBy override, so it does nothing while a focus request
            // has scrolling disabled.
            mVerticalScrollView.scrollBy(0, toScroll);
        }
    }

    public void ensureItemVisible(@NonNull final View view) {
        Log.v("public void ensureItemVisible(view='", view, "')");
        @NonNull final int[] location = new int[2];
        view.getLocationInWindow(location);
        @NonNull final Rect r = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is shown; the view's bottom,
        // taken in its parent's coordinates, is then used as the new vertical offset through
        // scrollTo, which the gate does not block.
        boolean hidden = !view.getGlobalVisibleRect(r);
        if (hidden)
            mVerticalScrollView.scrollTo(0, view.getBottom());
        else {
            ensureItemFullyVisible(view);
        }
    }

    public boolean isVisibleOnScreen(@NonNull final View view) {
        final Rect viewGroupBounds = new Rect();
        mHorizontalScrollView.getHitRect(viewGroupBounds);
        // getLocalVisibleRect overwrites the rect with the view's visible part and returns true
        // when any of it is visible.
        if (view.getLocalVisibleRect(viewGroupBounds)) {
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        Log.v("public void onSaveInstanceState(state='", state, "')");
        state.putInt(SCROLL_Y, mVerticalScrollView.getScrollY());
        state.putInt(SCROLL_X, mHorizontalScrollView.getScrollX());
        super.onSaveInstanceState(state);
    }

    @Override
    public void onRestoreInstanceState(@NonNull final Bundle state) {
        super.onRestoreInstanceState(state);
        Log.v("public void onRestoreInstanceState(state='", state, "')");
        // getInt yields 0 for a missing key, so a Bundle without saved offsets scrolls both views
        // to the origin.
        final int x = state.getInt(SCROLL_X);
        final int y = state.getInt(SCROLL_Y);
        // Posting runs the scrolls in a later UI-thread message rather than during the restore
        // call itself.
        mHorizontalScrollView.post(new Runnable() {
            public void run() {
                mHorizontalScrollView.scrollTo(x, 0);
                mVerticalScrollView.scrollTo(0, y);
            }
        });
    }

    public static class HorizontalScrollView extends android.widget.HorizontalScrollView {

        /**
         * While false, scrollBy calls are ignored; scrollTo is not affected.
         */
        private boolean mScrollable;

        public HorizontalScrollView(@NonNull final Context context) {
            super(context);
            mScrollable = true;
            Log.v("public HorizontalScrollView(context='", context, "')");
        }

        @Override
        public void requestChildFocus(@NonNull final View child, @NonNull final View focused) {
            Log.v("public void requestChildFocus(child='", child, "', focused='", focused, "')");
            // Block the automatic scroll to the newly focused child
            setScrollingEnabled(false);
            super.requestChildFocus(child, focused);
            // Turns scrolling back on so later scrollBy calls, including those from user input
            // paths, take effect again.
            setScrollingEnabled(true);
        }

        public void setScrollingEnabled(final boolean enabled) {
            Log.v("public void setScrollingEnabled(enabled='", enabled, "')");
            mScrollable = enabled;
        }

        @Override
        public void scrollBy(final int x, final int y) {
            Log.v("public void scrollBy(x='", x, "', y='", y, "')");
            if (mScrollable) {
                super.scrollBy(x, y);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull final MotionEvent event) {
            Log.v("public boolean onInterceptTouchEvent(event='", event, "')");
            // Takes over the gesture only when scrolled away from the left edge or able to scroll
            // right; content that fits the width yields false, so touches reach the children.
            return (getScrollX() != 0 || canScrollHorizontally(1)) && super.onInterceptTouchEvent(event);
        }
    }

    public static class VerticalScrollView extends ScrollView {

        /**
         * Same gate as in the horizontal view, applied to vertical scrollBy calls, including those
         * made by ensureItemFullyVisible.
         */
        private boolean mScrollable;

        public VerticalScrollView(@NonNull final Context context) {
            super(context);
            mScrollable = true;
            Log.v("public ScrollView(context='", context, "')");
        }

        @Override
        public void requestChildFocus(@NonNull final View child, @NonNull final View focused) {
            Log.v("public void requestChildFocus(child='", child, "', focused='", focused, "')");
            // Block the automatic scroll to the newly focused child
            setScrollingEnabled(false);
            super.requestChildFocus(child, focused);
            // Re-enables scrolling after the focus change, whatever super did.
            setScrollingEnabled(true);
        }

        public void setScrollingEnabled(final boolean enabled) {
            Log.v("public void setScrollingEnabled(enabled='", enabled, "')");
            mScrollable = enabled;
        }

        @Override
        public void scrollBy(int x, int y) {
            Log.v("public void scrollBy(x='", x, "', y='", y, "')");
            if (mScrollable) {
                super.scrollBy(x, y);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull final MotionEvent event) {
            Log.v("public boolean onInterceptTouchEvent(event='", event, "')");
            // Takes over the gesture only when scrolled down from the top or able to scroll
            // further down; otherwise touches go to the children.
            return (getScrollY() != 0 || canScrollVertically(1)) && super.onInterceptTouchEvent(event);
        }
    }
}
