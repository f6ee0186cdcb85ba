/*
 * Arranges up to two window views side by side in one horizontal LinearLayout, with a left pane
 * and a right pane. canAdd and addWindow fill a pane and removeWindow empties it, and the two pane
 * fields record which windows occupy them. refreshLayout then lays the panes out by orientation:
 * in landscape both are shown with widths from resource weights, and in portrait only the pane
 * holding the current window is shown. The implicit left and right actions switch the current
 * window to the other pane by firing a ConfigureEvent, and every call is expected on the UI
 * thread.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.res.ResourcesCompat;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.WindowType;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

@UiThread
public class WindowSplitViewController {
    @NonNull
    private final UserInterfaceNode mUserInterfaceNode;
    @NonNull
    private final AbstractClientActivity mActivity;
    @NonNull
    private final LinearLayout mLayout;
    /**
     * Window in the left pane, or null when that pane is empty; canAdd, contains and the implicit
     * actions compare against it by identity.
     */
    @Nullable
    private WindowNode mLeftPaneNode;
    @Nullable
    private WindowNode mRightPaneNode;

    /**
     * Package-private, so instances are created alongside their controllers; the divider drawable
     * is drawn only between the two children, not at the edges.
     */
    WindowSplitViewController(@NonNull UserInterfaceNode userInterfaceNode) {
        Log.v("public WindowSplitViewController(userInterfaceNode='", userInterfaceNode, "')");
        mUserInterfaceNode = userInterfaceNode;
        mActivity = mUserInterfaceNode.getApplication().getActivity();
        mLayout = new LinearLayout(mActivity);
        // Animates the GONE/VISIBLE switches that the portrait layout makes when the current
        // window moves between panes.
        mLayout.setLayoutTransition(new LayoutTransition());
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        mLayout.setDividerDrawable(ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.gma_drop_shadow, mActivity.getTheme()));
        mLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    public boolean isPortraitOrientation() {
        final int orientation = mActivity.getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public void onOrientationChanged() {
        Log.v("public void onOrientationChanged()");
        refreshLayout();
    }

    public void refreshLayout() {
        Log.v("public void refreshLayout()");
        // The branch is posted rather than run inline, so the orientation and current window are
        // read when the posted action runs on the UI thread.
        mLayout.post(() -> {
            if (isPortraitOrientation()) {
                applyPortraitLayout();
            } else {
                applyLandscapeLayout();
            }
        });
    }

    @NonNull
    public View getView() {
        return mLayout;
    }

    private void applyLandscapeLayout() {
        Log.v("private void applyLandscapeLayout()");
        // A width of 0 with a weight splits the layout width in proportion, so weights of 1 and 2
        // would give the left pane a third and the right pane two thirds.
        final int leftPaneWeight = mActivity.getResources().getInteger(R.integer.split_view_left_pane_weight);
        final int rightPaneWeight = mActivity.getResources().getInteger(R.integer.split_view_right_pane_weight);
        getLeftView().setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, leftPaneWeight));
        getRightView().setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, rightPaneWeight));
        getLeftView().setVisibility(View.VISIBLE);
        getRightView().setVisibility(View.VISIBLE);
        mLayout.requestLayout();
    }

    private void applyPortraitLayout() {
        Log.v("private void applyPortraitLayout()");
        // Both panes take the full size, because only one of them stays visible in portrait.
        getLeftView().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getRightView().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Compared by identity; with the current window in neither pane, the left view is shown by
        // default.
        if (mUserInterfaceNode.getCurrentWindowNode() == getLeftPaneNode()) {
            getRightView().setVisibility(View.GONE);
            getLeftView().setVisibility(View.VISIBLE);
        } else if (mUserInterfaceNode.getCurrentWindowNode() == getRightPaneNode()) {
            getLeftView().setVisibility(View.GONE);
            getRightView().setVisibility(View.VISIBLE);
        } else { // neither pane is the current window, so show the left view
            getRightView().setVisibility(View.GONE);
            getLeftView().setVisibility(View.VISIBLE);
        }
        mLayout.requestLayout();
    }

    public boolean canAdd(@NonNull WindowNode window) {
        Log.v("public boolean canAdd(window='", window, "')");
        final WindowType windowType = window.getAuiWindowType();
        // True only when the window's type names a pane that is still empty; any WindowType other
        // than LEFT or RIGHT is refused.
        return (windowType == WindowType.LEFT && mLeftPaneNode == null) || (windowType == WindowType.RIGHT && mRightPaneNode == null);
    }

    public void addWindow(@NonNull WindowNode window, @NonNull View view) {
        Log.v("public void addWindow(window='", window, "', view='", view, "')");
        if (window.getAuiWindowType() == WindowType.LEFT) {
            Log.e("The left pane is already occupied");
            mLeftPaneNode = window;
            window.setSplitViewController(this);
        } else if (window.getAuiWindowType() == WindowType.RIGHT) {
            Log.e("The right pane is already occupied");
            mRightPaneNode = window;
            window.setSplitViewController(this);
        } else {
            Log.e("The window is not a split view fragment or the pane is already occupied");
        }

        // The left view goes to index 0 so it precedes a right view already present; every other
        // view is inserted at index 1.
        if (window.getAuiWindowType() == WindowType.LEFT) {
            mLayout.addView(view, 0);
        } else {
            mLayout.addView(view, 1);
        }
    }

    public void removeWindow(@NonNull WindowNode window, @NonNull View view) {
        Log.v("public void removeWindow(window='", window, "', view='", view, "')");
        // Clearing the field lets canAdd accept a new window for that pane; the view is removed
        // from the layout even when the window matched neither pane.
        if (window == mLeftPaneNode) {
            mLeftPaneNode = null;
        } else if (window == mRightPaneNode) {
            mRightPaneNode = null;
        } else {
            Log.e("Trying to remove a window that is not involved in this split view");
        }
        mLayout.removeView(view);
    }

    public boolean contains(@Nullable WindowNode window) {
        Log.v("public boolean contains(window='", window, "')");
        // A null argument matches an empty pane, so contains(null) is true whenever either pane is
        // unoccupied.
        return (window == mLeftPaneNode || window == mRightPaneNode);
    }

    public boolean triggerImplicitLeftAction() {
        Log.v("public boolean triggerImplicitLeftAction()");
        final WindowNode window = mUserInterfaceNode.getCurrentWindowNode();
        // Acts only when the left pane is current and a right pane exists; returning true tells
        // the caller the action was consumed by switching the current window to the right pane's
        // id.
        if (window == mLeftPaneNode && mRightPaneNode != null) {
            // make the right pane the current window
            new ConfigureEvent(mUserInterfaceNode).add(AttributeType.CURRENT_WINDOW, Integer.toString(mRightPaneNode.getIdRef())).fire();
            return true;
        }
        return false;
    }

    public boolean triggerImplicitRightAction() {
        Log.v("public boolean triggerImplicitRightAction()");
        final WindowNode window = mUserInterfaceNode.getCurrentWindowNode();
        // Mirror of the left action: moves from the right pane to the left pane only when both are
        // present.
        if (window == mRightPaneNode && mLeftPaneNode != null) {
            // make the left pane the current window
            new ConfigureEvent(mUserInterfaceNode).add(AttributeType.CURRENT_WINDOW, Integer.toString(mLeftPaneNode.getIdRef())).fire();
            return true;
        }
        return false;
    }

    public boolean isVisible() {
        // Also true when there is no current window and a pane is empty, because contains(null)
        // matches an empty pane.
        return contains(mUserInterfaceNode.getCurrentWindowNode());
    }

    @Nullable
    public WindowNode getLeftPaneNode() {
        return mLeftPaneNode;
    }

    @Nullable
    public WindowNode getRightPaneNode() {
        return mRightPaneNode;
    }

    @NonNull
    private View getLeftView() {
        // Requires the left pane to be occupied; the layout methods call this on both panes.
        return mLeftPaneNode.getController().getView();
    }

    @NonNull
    private View getRightView() {
        return mRightPaneNode.getController().getView();
    }
}
