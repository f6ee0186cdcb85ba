/*
 * Shows a page's children in a grid sized from the page node's width and height, wrapped in a
 * scroll view that is handed to the parent's controller. The tab is supplied afterwards through
 * setTabView, and each attribute this class handles changes that tab. Text sets the tab label.
 * Hidden enables or disables the tab through the parent's FolderController. A non-empty image is
 * requested from the drawable factory, and the result arrives in onDrawableRetrieved, where it is
 * drawn at the tab's start.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.PageNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

/**
 * One page of a folder: a scrollable grid holding the page's children, and the tab that shows the
 * page's title and image.
 */
public class PageController extends AbstractGeneroGridController implements IDrawableRequester {

    private final PageNode mPageNode;
    private final ScrollView mScrollView;
    private TextView mTabView;

    public PageController(final PageNode pageNode) {
        // The grid's dimensions come from the page node's width and height values.
        super(pageNode, pageNode.getWidth().getValue(), pageNode.getHeight().getValue());
        Log.v("public PageController(pageNode='", pageNode, "')");
        mPageNode = pageNode;
        mScrollView = new ScrollView(getActivity());
        // The grid wraps its height, so the scroll view scrolls once the grid is taller than the
        // page.
        mScrollView.addView(getGridLayout(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The folder gives back the tab of the page through setTabView
        addViewToParent(mPageNode, this, mScrollView);
    }

    @Override
    public PageNode getNode() {
        return mPageNode;
    }

    @Override
    public ScrollView getView() {
        return mScrollView;
    }

    public TextView getTabView() {
        return mTabView;
    }

    void setTabView(final TextView tabView) {
        mTabView = tabView;
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        // With no tab there is nothing to update, so the attribute change is skipped here.
        if (mTabView == null) {
            return;
        }
        switch (attributeType) {
            case TEXT:
                mTabView.setText(mPageNode.getAuiText());
                break;
            case HIDDEN:
                // The tab is enabled or disabled only when the parent's controller is a
                // FolderController; under any other parent it is left as it is.
                final AbstractController folderController = mPageNode.getParent().getController();
                if (folderController instanceof FolderController) {
                    ((FolderController) folderController).enableTab(mTabView, mPageNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE);
                }
                break;
            case IMAGE:
                // An empty image name clears the tab's drawables instead of requesting one.
                if (mPageNode.getAuiImage().isEmpty()) {
                    mTabView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    // This controller is passed as the requester, so the drawable comes back
                    // through onDrawableRetrieved at MENU_ICON_SIZE in both dimensions.
                    mPageNode.getApplication().getDrawableFactory().build(this, mPageNode)
                            .setUri(UriHelper.parseAndCleanUri(mPageNode.getAuiImage()))
                            .setWidth(Application.MENU_ICON_SIZE)
                            .setHeight(Application.MENU_ICON_SIZE)
                            .fire();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDrawableRetrieved(final Drawable drawable, final DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
        // The tab can still be missing when the drawable arrives.
        if (mTabView != null) {
            mTabView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * No padding is added around the page grid in either direction.
     */
    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }
}
