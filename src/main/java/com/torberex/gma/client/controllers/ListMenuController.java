/*
 * Builds a scrollable view of a menu: a title and a comment, each shown only when its text is
 * non-empty, above a vertical list where child controllers insert their row views through addView.
 * Each row is remembered with its controller in insertion order. Tapping an action row first sends
 * the focused field's pending value, then fires the action. After each addition, removal or change
 * of image mode, notifyDataSetChanged recomputes which rows are shown and gives each shown row its
 * position and the count of shown rows.
 */
package com.torberex.gma.client.controllers;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a menu as a full screen list: its title and comment, then one row per visible action.
 * Tapping a row fires its action. The rows are built by the action controllers and configured
 * here for their place in the list.
 */
public class ListMenuController extends AbstractActionContainerController {

    private final MenuNode mMenuNode;
    private final ScrollView mScrollView;
    private final TextView mTitle;
    private final TextView mComment;
    private final LinearLayout mActionList;
    /**
     * Starts false, and only setCanShowImages changes it; a real change reconfigures every shown
     * row.
     */
    private boolean mCanShowImages = false;
    /**
     * The controllers of the rows, in row order.
     */
    private final Map<View, AbstractActionController> mRowControllers = new LinkedHashMap<>();

    /**
     * All views are built and nested before addViewToParent, so the parent receives the complete
     * scroll view.
     */
    public ListMenuController(final MenuNode menuNode) {
        super(menuNode);
        Log.v("public ListMenuController(menuNode='", menuNode, "')");
        mMenuNode = menuNode;

        mScrollView = new ScrollView(getActivity());
        // Stretches the content to at least the scroll view's height when the menu is short.
        mScrollView.setFillViewport(true);

        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        mTitle = new TextView(getActivity());
        mTitle.setTextAppearance(android.R.style.TextAppearance_Medium);
        // Stays collapsed until onSetAttribute brings a non-empty text.
        mTitle.setVisibility(View.GONE);
        mComment = new TextView(getActivity());
        mComment.setTextAppearance(android.R.style.TextAppearance_Small);
        mComment.setVisibility(View.GONE);

        mActionList = new LinearLayout(getActivity());
        mActionList.setOrientation(LinearLayout.VERTICAL);

        layout.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(mComment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(mActionList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A ScrollView takes one direct child, so the title, comment and list are wrapped in one
        // vertical layout.
        mScrollView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addViewToParent(mMenuNode, this, mScrollView);
    }

    @Override
    public ScrollView getView() {
        return mScrollView;
    }

    @Override
    public void addView(final AbstractNode child, final AbstractController childController, final View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        // Rows are appended at the end, so the list order is the order of the addView calls.
        mActionList.addView(view);
        // Only action controllers are tracked, so any other child view is shown but never gets a
        // visibility or position update.
        if (childController instanceof AbstractActionController) {
            mRowControllers.put(view, (AbstractActionController) childController);
        }
        // Children that are not action nodes get no click listener.
        if (child instanceof IActionNode) {
            final IActionNode actionNode = (IActionNode) child;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.v("public void onClick(v='", v, "')");
                    // The value being typed in the focused field goes to the runtime before the action.
                    sendFocusedValueIfModified();
                    new ActionEvent(actionNode).fire();
                }
            });
        }
        // Runs after every addition so positions include the new row; a third shown row makes the
        // rows 0, 1 and 2, each with size 3.
        notifyDataSetChanged();
    }

    @Override
    public void removeView(final AbstractNode node, final View view) {
        Log.v("public void removeView(node='", node, "', view='", view, "')");
        mActionList.removeView(view);
        // Keeps the map in step with the list, so a removed row is no longer counted in positions
        // and sizes.
        mRowControllers.remove(view);
        notifyDataSetChanged();
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        // The superclass handles the attribute first, then the menu's own views are updated.
        super.onSetAttribute(attributeType);
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case TEXT:
                mTitle.setText(mMenuNode.getAuiText());
                // GONE rather than INVISIBLE, so an empty title takes no room above the rows.
                mTitle.setVisibility(mMenuNode.getAuiText().isEmpty() ? View.GONE : View.VISIBLE);
                break;
            case COMMENT:
                mComment.setText(mMenuNode.getAuiComment());
                mComment.setVisibility(mMenuNode.getAuiComment().isEmpty() ? View.GONE : View.VISIBLE);
                break;
            case HIDDEN:
                // Any visibility other than VISIBLE collapses the whole menu, including its title
                // and comment.
                mScrollView.setVisibility(mMenuNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }

    public boolean canShowImages() {
        return mCanShowImages;
    }

    /**
     * Once one action has an image, every row keeps room for one.
     */
    public void setCanShowImages(final boolean canShowImages) {
        // Setting the same value again does nothing, which avoids reconfiguring every row.
        if (mCanShowImages != canShowImages) {
            mCanShowImages = canShowImages;
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the visible actions only, and tells each shown row its position among them.
     */
    public void notifyDataSetChanged() {
        Log.v("public void notifyDataSetChanged()");
        final List<AbstractActionController> shownControllers = new ArrayList<>();
        // LinkedHashMap iterates in insertion order, which is also the row order in the list.
        for (final AbstractActionController controller : mRowControllers.values()) {
            final AbstractNode actionNode = controller.getNode();
            // Nodes that are not menu actions are always shown; only an IMenuActionNode can hide
            // its row.
            final boolean visible = !(actionNode instanceof IMenuActionNode) || ((IMenuActionNode) actionNode).isVisible();
            controller.setItemVisible(visible);
            if (visible) {
                shownControllers.add(controller);
            }
        }
        // Positions count shown rows only. With rows A, B (hidden) and C, A gets position 0 and C
        // gets position 1, both with size 2, and B is not configured.
        final int size = shownControllers.size();
        for (int position = 0; position < size; position++) {
            // Each row gets its own Bundle holding its position and the number of shown rows.
            final Bundle actionConfig = new Bundle();
            actionConfig.putInt(ListMenuActionController.POSITION, position);
            actionConfig.putInt(ListMenuActionController.SIZE, size);
            shownControllers.get(position).configureView(actionConfig, mActionList);
        }
    }
}
