package com.torberex.gma.client.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.torberex.gma.core.android.Log;

/**
 * Tab bar over a content area showing the page of the selected tab. Pages are added once, in tab
 * order, and stay alive while hidden. Tab tags are the tab's index as a string.
 */
public class TabView extends TabHost {

    private final TabWidget mTabWidget;

    public TabView(final Context context) {
        // The attribute constructor gives the tab indicators their layout; TabHost(Context) leaves none.
        super(context, null);
        Log.v("public TabView(context='", context, "')");

        final LinearLayout tabHostLayout = new LinearLayout(context);
        tabHostLayout.setOrientation(LinearLayout.VERTICAL);

        mTabWidget = new TabWidget(context);
        // setup() looks the tab bar and the content frame up by these ids.
        mTabWidget.setId(android.R.id.tabs);
        tabHostLayout.addView(mTabWidget, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setId(android.R.id.tabcontent);
        tabHostLayout.addView(frameLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        addView(tabHostLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setup();
    }

    /**
     * Adds a tab titled with the string titleId, showing view when selected. iconId is a drawable
     * shown beside the title, or 0 for none.
     *
     * @return the tab's indicator view
     */
    public View addPageWithTitle(final int titleId, final View view, final int iconId) {
        Log.v("public View addPageWithTitle(titleId='", titleId, "', view='", view, "', iconId='", iconId, "')");

        final String tag = String.valueOf(mTabWidget.getTabCount());
        final TabSpec tabSpec = newTabSpec(tag);
        final String title = getContext().getString(titleId);
        if (iconId != 0) {
            tabSpec.setIndicator(title, getContext().getDrawable(iconId));
        } else {
            tabSpec.setIndicator(title);
        }
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(final String tabTag) {
                Log.v("public View createTabContent(tag='", tabTag, "')");
                // A view still attached elsewhere is moved into the tab.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return view;
            }
        });
        addTab(tabSpec);

        return mTabWidget.getChildTabViewAt(mTabWidget.getTabCount() - 1);
    }
}
