package com.torberex.gma.client.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torberex.gma.client.FloatingActionDefault;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.core.android.Log;

/**
 * Shows a window as a FrameLayout, one page of the user interface pager. The form or list menu of
 * the window fills it, and a floating action button can be placed on top of them.
 */
public class WindowController extends AbstractController {

    /**
     * Window style attributes: whether a floating action button may be shown, which actions may
     * take it (comma or space separated, by priority), and the allowed screen orientations.
     */
    private static final String FLOATING_ACTION_BUTTON_STYLE = "androidFloatingActionButton";
    private static final String FLOATING_ACTION_BUTTON_ACTIONS_STYLE = "androidFloatingActionButtonActions";
    private static final String ALLOWED_ORIENTATIONS_STYLE = "allowedOrientations";

    private final WindowNode mWindowNode;
    private final FrameLayout mFrameLayout;

    public WindowController(final WindowNode windowNode) {
        super(windowNode);
        Log.v("public WindowController(windowNode='", windowNode, "')");
        mWindowNode = windowNode;
        mFrameLayout = new FrameLayout(getActivity());
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addViewToParent(mWindowNode, this, mFrameLayout);
    }

    @Override
    public FrameLayout getView() {
        return mFrameLayout;
    }

    @Override
    public void addView(final AbstractNode child, final AbstractController childController, final View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        // Below the floating action button, which stays the last child
        mFrameLayout.addView(view, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void removeView(final AbstractNode node, final View view) {
        Log.v("public void removeView(node='", node, "', view='", view, "')");
        mFrameLayout.removeView(view);
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        final UserInterfaceNode userInterfaceNode = mWindowNode.getAncestor(UserInterfaceNode.class);
        if (userInterfaceNode == null || userInterfaceNode.getController() == null) {
            return;
        }
        switch (attributeType) {
            case NAME:
            case TEXT:
                userInterfaceNode.getController().updateWindowTitle();
                break;
            case IMAGE:
                userInterfaceNode.getController().updateWindowIcon();
                break;
            default:
                break;
        }
    }

    @Override
    public void onOrientationChanged() {
        Log.v("public void onOrientationChanged()");
        final WindowSplitViewController splitViewController = mWindowNode.getSplitViewController();
        if (splitViewController != null) {
            splitViewController.onOrientationChanged();
        }
    }

    public boolean isFloatingActionButtonEnabled() {
        return mWindowNode.getStyleAttributeBool(FLOATING_ACTION_BUTTON_STYLE, true);
    }

    /**
     * The actions that may take the floating button, first ones first: the style's list, else the
     * actions that have a default floating icon.
     */
    public String[] getFloatingActionButtonActionList() {
        final String actions = mWindowNode.getStyleAttributeString(FLOATING_ACTION_BUTTON_ACTIONS_STYLE);
        if (actions == null || actions.trim().isEmpty()) {
            return FloatingActionDefault.valuesAsString();
        }
        return actions.trim().split("[,\\s]+");
    }

    /**
     * Locks the screen to the orientations the window style allows, when it names some.
     */
    public void setScreenOrientationFromStyleAttribute() {
        Log.v("public void setScreenOrientationFromStyleAttribute()");
        getApplication().getOrientationManager().changeScreenOrientation(
                mWindowNode.getStyleAttributeString(ALLOWED_ORIENTATIONS_STYLE), null);
    }
}
