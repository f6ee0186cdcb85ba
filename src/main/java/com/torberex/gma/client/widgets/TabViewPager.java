/*
 * Combines a TabHost tab strip with a ViewPager so that a page can be chosen by tab or by swiping,
 * and each control follows the other. addPage creates a tab tagged with its index and an empty tab
 * content view, and appends the page view to the adapter's list, so tabs and pages are added in
 * the same order. A tab change picks the pager item by counting the visible tabs before it, and a
 * page selection finds the tab from the page's index in the list. Hiding a tab with enableTab
 * drops its page from the pager, because the adapter counts and looks up only pages whose tab is
 * visible. Pages are shown through PageFragment instances from a FragmentStatePagerAdapter.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;

public class TabViewPager extends TabHost {

	private final Context mContext;

	private final TabWidget mTabWidget;
	/**
	 * This is the nested ViewPager below, which sizes its height to the current page, not the
	 * package's ViewPager class.
	 */
	private final ViewPager mViewPager;
	private final ViewPagerAdapter mViewPagerAdapter;

	public TabViewPager(Context context) {
		this(context, null);
		Log.v("public TabViewPager(context='", context, "')");
	}

	public TabViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("public TabViewPager(context='", context, "', attrs='", attrs,
				"')");
		mContext = context;

		// Vertical column: the tab strip on top, a zero-size FrameLayout that TabHost needs for
		// tab content, then the pager that shows the real pages.
		LinearLayout tabHostLayout = new LinearLayout(mContext);
		tabHostLayout.setOrientation(LinearLayout.VERTICAL);
		tabHostLayout
				.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		mTabWidget = new TabWidget(mContext);
		mTabWidget.setId(android.R.id.tabs); // setup() needed this specific id
		tabHostLayout.addView(mTabWidget, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		FrameLayout frameLayout = new FrameLayout(mContext);
		frameLayout.setId(android.R.id.tabcontent); // setup() needed this
													// specific id
		tabHostLayout.addView(frameLayout, new LinearLayout.LayoutParams(0, 0));

		mViewPager = new ViewPager(mContext);
		mViewPager.setId(R.id.viewPager);
		tabHostLayout.addView(mViewPager, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		this.addView(tabHostLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Seems to be mandatory for initializing the TabHost with his TabWidget
		// and FrameLayout (which we did above)
		setup();

		// Parses the tag back to an index. Only numeric tags, as made by addPage, are supported;
		// any other tag throws NumberFormatException. Hidden tabs have no page in the pager, so
		// the pager item is the count of visible tabs before this one.
		setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String position) {
				Log.v("public void onTabChanged(position='", position, "')");
				int item = 0;
				// Example: with tags "0", "1", "2" and tab 1 hidden, choosing tab "2" counts only
				// tab 0, giving pager item 1.
				for (int i = 0; i < Integer.parseInt(position); ++i) {
					if (mTabWidget.getChildTabViewAt(i).getVisibility() == View.VISIBLE) {
						++item;
					}
				}
				mViewPager.setCurrentItem(item, true);
			}
		});

		// The cast requires the context to be a FragmentActivity; any other context throws
		// ClassCastException here.
		mViewPagerAdapter = new ViewPagerAdapter(
				((FragmentActivity) context).getSupportFragmentManager());
		mViewPager.setAdapter(mViewPagerAdapter);

		mViewPager
				.setOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						Log.v("public void onPageScrolled(position='", position,
								"', positionOffset='", positionOffset,
								"', positionOffsetPixels='", positionOffsetPixels, "')");
						// do nothing
					}

					@Override
					public void onPageSelected(int position) {
						Log.v("public void onPageSelected(position='",
								position, "')");
						// Reverse mapping: the page at this visible position is looked up in the
						// full page list, and its index there is the tab index, since addPage adds
						// the tab and the page together. indexOf gives -1 when no visible page
						// exists at the position.
						TabViewPager.this.setCurrentTab(mViewPagerAdapter.getPages()
								.indexOf(mViewPagerAdapter.getVisiblePageView(position)));
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						Log.v("public void onPageScrollStateChanged(state='",
								state, "')");
						// do nothing
					}
				});
	}

	public TextView addPage(View view) {
		Log.v("public TextView addPage(view='", view, "')");
		// The new tab's index is the current child count, so tags run "0", "1", "2" in the order
		// pages are added; onTabChanged parses them back.
		int viewPosition = mTabWidget.getChildCount();
		TabSpec tabSpec = newTabSpec(String.valueOf(viewPosition));
		// Empty title; addPageWithTitle sets the real text afterwards on the returned TextView.
		tabSpec.setIndicator("");
		// Each tab's content is a new empty View, since the page itself is shown by the pager, not
		// in the tab content frame.
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				Log.v("public View createTabContent(tag='", tag, "')");
				return new View(mContext);
			}
		});

		addTab(tabSpec);

		// ArrayList.add always returns true, so the adapter is always told about the new page.
		if (mViewPagerAdapter.getPages().add(view)) {
			mViewPagerAdapter.notifyDataSetChanged();
		}

		// The indicator's last child is taken as its title TextView; the method returns null when
		// there is no tab view at this index.
		ViewGroup viewGroup = (ViewGroup) mTabWidget
				.getChildTabViewAt(viewPosition);
		if (viewGroup != null) {
			TextView textView = (TextView) viewGroup.getChildAt(viewGroup
					.getChildCount() - 1);
			if (textView != null) {
				textView.setCompoundDrawablePadding(10);
				textView.setGravity(Gravity.CENTER);
				textView.setDuplicateParentStateEnabled(true);
			}
			return textView;
		}
		return null;
	}

	public void removePage(View view) {
		Log.v("public void removePage(view='", view, "')");
		View viewToRemove = null;
		for (View page : mViewPagerAdapter.getPages()) {
			// Pages are matched by identity, not by equals.
			if (page == view) {
				viewToRemove = page;
				break;
			}
		}

		if (viewToRemove != null) {
			mTabWidget.removeView(viewToRemove);

			if (mViewPagerAdapter.getPages().remove(viewToRemove)) {
				mViewPagerAdapter.notifyDataSetChanged();
			}
		}
	}

	public View addPageWithTitle(int titleId, View view) {
		Log.v("public View addPageWithTitle(titleId='", titleId, "', view='",
				view, "')");
		assert getContext() != null;
		return addPageWithTitle(getContext().getString(titleId), view);
	}

	public View addPageWithTitle(String title, View view) {
		Log.v("public View addPageWithTitle(title='", title, "', view='", view,
				"')");
		TextView textView = addPage(view);
		textView.setText(title);
		return textView;
	}

	public void enableTab(TextView tabTextView, boolean enabled) {
		Log.v("public void enableTab(tabTextView='", tabTextView,
				"', enabled='", enabled, "')");
		// The TextView's parent is the tab indicator, so its visibility shows or hides the whole
		// tab; with no parent only the redraw and adapter refresh below run.
		ViewGroup tabWidgetView = (ViewGroup) tabTextView.getParent();
		if (tabWidgetView != null) {
			tabWidgetView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		mTabWidget.invalidate();
		// Refreshing makes the adapter recount visible pages, and visiblePagesSize also sets each
		// page view's visibility to match its tab.
		mViewPagerAdapter.notifyDataSetChanged();
	}

	public final TabWidget getTabWidget() {
		return mTabWidget;
	}

	public final ViewPager getViewPager() {
		return mViewPager;
	}

	public class ViewPagerAdapter extends FragmentStatePagerAdapter {

		private final ArrayList<View> mPages = new ArrayList<View>();

		public ViewPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			Log.v("public ViewPagerAdapter(fragmentManager='", fragmentManager,
					"')");
		}

		@Override
		public Fragment getItem(int position) {
			// The position counts only the pages whose tab is visible
			PageFragment pageFragment = new PageFragment();
			pageFragment.setView(getVisiblePageView(position));
			return pageFragment;
		}

		@Override
		public int getCount() {
			return visiblePagesSize();
		}

		/**
		 * Hiding a tab or removing a page moves the pages after it to other positions, so on
		 * notifyDataSetChanged each page is built again from its position.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		public ArrayList<View> getPages() {
			return mPages;
		}

		/**
		 * The position counts visible tabs only. The result is null when the position is past the
		 * last visible page. For example, if tab 0 is hidden, position 0 gives page 1.
		 */
		public View getVisiblePageView(int position) {
			for (int i = 0; i < mPages.size(); ++i) {
				ViewGroup viewGroup = (ViewGroup) mTabWidget
						.getChildTabViewAt(i);
				if (viewGroup != null
						&& viewGroup.getVisibility() == View.VISIBLE) {
					if (position-- == 0) {
						return mPages.get(i);
					}
				}
			}
			return null;
		}

		private int visiblePagesSize() {
			Log.v("private int visiblePagesSize()");
			// Takes into account the visibility of the tab, if not visible
			// does not count it as a page;
			int decrementNum = 0;
			for (int i = 0; i < mPages.size(); ++i) {
				ViewGroup viewGroup = (ViewGroup) mTabWidget
						.getChildTabViewAt(i);
				if (viewGroup != null
						&& viewGroup.getVisibility() != View.VISIBLE) {
					// Besides counting, sets each page view to GONE or VISIBLE after its tab; a
					// tab index with no view counts as visible. Example: three pages with tab 1
					// hidden give 3 - 1 = 2.
					mPages.get(i).setVisibility(View.GONE);
					++decrementNum;
				} else {
					mPages.get(i).setVisibility(View.VISIBLE);
				}
			}

			return mPages.size() - decrementNum;
		}
	}

	/**
	 * Shows one page view handed in through setView; onCreateView returns null when setView was
	 * not called first.
	 */
	public static class PageFragment extends Fragment {

		private View mView;

		public PageFragment() {
			Log.v("public PageFragment()");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Log.v("public View onCreateView(inflater='", inflater,
					"', container='", container, "', savedInstanceState='",
					savedInstanceState, "')");

			// detach the page from its previous parent before it is reused
			if (mView != null) {
				if (mView.getParent() != null) {
					((ViewGroup) mView.getParent()).removeView(mView);
				}
			}

			return mView;
		}

		public void setView(View view) {
			Log.v("public void setView(view='", view, "')");
			mView = view;
		}
	}

	/**
	 * Takes the current page's height, within the height the parent allows, so the pager wraps
	 * its content.
	 */
	public static class ViewPager extends
			androidx.viewpager.widget.ViewPager {

		public ViewPager(Context context) {
			super(context);
			Log.v("public ViewPager(context='", context, "')");
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Log.v("public void onMeasure(widthMeasureSpec='", widthMeasureSpec,
					"', heightMeasureSpec='", heightMeasureSpec, "')");

			// super.onMeasure sets the width; only the height is replaced afterwards.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int currentPosition = getCurrentItem();
			View view = ((ViewPagerAdapter) getAdapter())
					.getVisiblePageView(currentPosition);
			int childHeight = 0;
			if (view != null) {
				// The current page is measured with the pager's width spec and an unspecified
				// height, so it reports its full natural height; with no page the height stays 0.
				// Example: with an AT_MOST 500 spec, a page 300 high gives 300 and one 800 high
				// gives 500.
				view.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
				childHeight = view.getMeasuredHeight();
			}

			int width = this.getMeasuredWidth();
			int height = resolveSize(childHeight, heightMeasureSpec);

			setMeasuredDimension(width, height);
		}
	}
}
