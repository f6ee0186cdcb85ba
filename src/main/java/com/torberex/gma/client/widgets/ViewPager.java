/*
 * A pager whose pages are plain views held in a list, shown through a private adapter that it
 * installs on itself at construction. appendView adds a page at once, while deleteView only queues
 * the view; the queue is applied on the next setCurrentItem call with a non-negative position.
 * Swiping can be switched off, which makes the pager ignore touch input.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends androidx.viewpager.widget.ViewPager {

	private PagerAdapter mPagerAdapter;
	private boolean mIsSwipeEnabled = true;
	/**
	 * Pages waiting for removal; guarded by mLock while they are queued and while they are taken
	 * out of mViews.
	 */
	private final List<View> mViewsToRemove = new ArrayList<View>();
	private final List<View> mViews = new ArrayList<View>();
	private final Object mLock = new Object();

	public ViewPager(Context context) {
		super(context);
		Log.v("public ViewPager(context='", context, "')");
		this.init();
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("public ViewPager(context='", context, "', attrs='", attrs, "')");
		this.init();
	}

	private void init() {
		Log.v("private void init()");
		mPagerAdapter = new PagerAdapter();
		super.setAdapter(mPagerAdapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Log.v("public boolean onInterceptTouchEvent(event='", event, "')");
		// When swiping is off, the pager neither claims touches from its children nor handles its
		// own.
		return mIsSwipeEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.v("public boolean onTouchEvent(event='", event, "')");
		return mIsSwipeEnabled && super.onTouchEvent(event);
	}

	public void setCurrentItem(int position) {
		Log.v("public void setCurrentItem(position='", position, "')");
		this.setCurrentItem(position, false);
	}

	@Override
	public void setCurrentItem(int position, boolean smoothScroll) {
		Log.v("public void setCurrentItem(position='", position,
				"', smooth='", smoothScroll, "')");

		// A negative position changes nothing and leaves queued removals waiting.
		if (position >= 0) {
			if (this.getCurrentItem() != position) {
				super.setCurrentItem(position, smoothScroll);
				// Refreshes only when the page actually changes; with the same position only the
				// queue below is applied.
				mPagerAdapter.notifyDataSetChanged();
			}
			// views queued by deleteView() are removed here
			synchronized (mLock) {
				// Each queued view triggers a refresh; a view not in mViews is skipped by
				// List.remove without error.
				for (View view : mViewsToRemove) {
					mViews.remove(view);
					mPagerAdapter.notifyDataSetChanged();
				}
				mViewsToRemove.clear();
			}
		}
	}

	public void appendView(View view) {
		Log.v("public void appendView(view='", view, "')");
		mViews.add(view);
		mPagerAdapter.notifyDataSetChanged();
	}

	public void deleteView(View view) {
		Log.v("public void deleteView(view='", view, "')");
		synchronized (mLock) {
			mViewsToRemove.add(view);
		}
	}

	public void setSwipeEnabled(boolean enableSwipe) {
		Log.v("public void setSwipeEnabled(enableSwipe='", enableSwipe, "')");
		mIsSwipeEnabled = enableSwipe;
	}

	private class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			Log.v("public Object instantiateItem(collection='", collection,
					"', position='", position, "')");
			View view = mViews.get(position);
			// A view can have only one parent, so it is detached from any previous one before
			// being added to the pager.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			collection.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return view;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			Log.v("public void destroyItem(collection='", collection,
					"', position='", position, "', view='", view, "')");
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild the
			// shown pages, so removed or moved views are dropped.
			return androidx.viewpager.widget.PagerAdapter.POSITION_NONE;
		}
	}
}
