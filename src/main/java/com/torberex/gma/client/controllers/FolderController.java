/*
 * Hosts a folder node's pages in a TabViewPager, attached to the parent controller's view at
 * construction. Each child view added becomes a page with its own tab. A PageController child
 * receives that tab so it can title and enable it; removing a child view drops its page. The
 * folder's hidden attribute drives the pager's visibility, and the height reported to a grid
 * includes the tab strip.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FolderNode;
import com.torberex.gma.client.widgets.TabViewPager;
import com.torberex.gma.core.android.Log;

/**
 * Shows a folder as tabs over a pager: each Page child adds one tab and one page.
 */
public class FolderController extends AbstractLayoutableController {

    private final FolderNode mFolderNode;
    private final TabViewPager mTabViewPager;

    public FolderController(final FolderNode folderNode) {
        super(folderNode);
        Log.v("public FolderController(folderNode='", folderNode, "')");
        mFolderNode = folderNode;
        mTabViewPager = new TabViewPager(getActivity());
        addViewToParent(mFolderNode, this, mTabViewPager);
    }

    @Override
    public FolderNode getNode() {
        return mFolderNode;
    }

    @Override
    public TabViewPager getView() {
        return mTabViewPager;
    }

    /**
     * A page view gets its own tab, which the page controller titles.
     */
    @Override
    public void addView(final AbstractNode child, final AbstractController childController, final View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        // addPage returns the tab made for this page; a child that is not a PageController still
        // gets a page but keeps no handle on its tab.
        final TextView tabView = mTabViewPager.addPage(view);
        if (childController instanceof PageController) {
            ((PageController) childController).setTabView(tabView);
        }
    }

    @Override
    public void removeView(final AbstractNode node, final View view) {
        Log.v("public void removeView(node='", node, "', view='", view, "')");
        // The page is found by its view; the node argument is not used.
        mTabViewPager.removePage(view);
    }

    public void switchTabTo(final int index) {
        Log.v("public void switchTabTo(index='", index, "')");
        mTabViewPager.setCurrentTab(index);
    }

    /**
     * Shows the tab holding the page, when it is visible.
     */
    void enableTab(final TextView tabView, final boolean enabled) {
        mTabViewPager.enableTab(tabView, enabled);
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        if (attributeType == AbstractNode.AttributeType.HIDDEN) {
            // Any value other than VISIBLE gives GONE, so the whole folder, tabs included, takes
            // no room.
            mTabViewPager.setVisibility(mFolderNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    /**
     * The tab strip comes on top of the pages.
     */
    @Override
    public int getGridExtraHeight() {
        // measure(0, 0) passes UNSPECIFIED specs, so the strip reports its natural height even
        // before it has been laid out.
        mTabViewPager.getTabWidget().measure(0, 0);
        return mTabViewPager.getTabWidget().getMeasuredHeight();
    }
}
