/*
 * Shows a list of plain Views as swipeable pages. appendView adds a page and refreshes at once.
 * deleteView only queues a view: queued views leave the list on the next setCurrentItem call with
 * a non-negative index, after the pager has moved. The inner adapter serves pages straight from
 * mViews and reports every page as changed, so each refresh rebuilds all pages from the current
 * list. setSwipeEnabled gates both touch hooks, so when swiping is off the page changes only
 * through setCurrentItem.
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

public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
        Log.v("public ViewPager(context='", context, "')");
        init();
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.v("public ViewPager(context='", context, "', attrs='", attrs, "')");
        init();
    }

    private void init() {
        Log.v("private void init()");
        mPagerAdapter = new PagerAdapter();
        setAdapter(mPagerAdapter);
    }

    /**
     * Created in init and set as the adapter by both constructors; every change to mViews has to
     * be followed by its notifyDataSetChanged.
     */
    private PagerAdapter mPagerAdapter;
    private boolean      mIsSwipeEnabled = true;

    private class PagerAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Log.v("public Object instantiateItem(collection='", collection, "', position='", position, "')");
            // The view may still be attached to a parent from an earlier instantiation, and a View
            // can have only one parent, so it is detached before being added here.
            View view = mViews.get(position);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            collection.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            Log.v("public void destroyItem(collection='", collection, "', position='", position, "', view='", view, "')");
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create every page on each
            // notifyDataSetChanged, which keeps the shown pages in step with removals from mViews.
            return POSITION_NONE;
        }
    }

    /**
     * Views queued by deleteView, guarded by mLock and emptied in setCurrentItem.
     */
    private List<View> mViewsToRemove = new ArrayList<>();
    private List<View> mViews         = new ArrayList<>();
    private final Object mLock = new Object();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.v("public boolean onInterceptTouchEvent(event='", event, "')");
        // Touch handling follows the swipe setting
        return mIsSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.v("public boolean onTouchEvent(event='", event, "')");
        // Touch handling follows the swipe setting
        return mIsSwipeEnabled && super.onTouchEvent(event);
    }

    @Override
    public void setCurrentItem(int item) {
        Log.v("public void setCurrentItem(position='", item, "')");
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        Log.v("public void setCurrentItem(position='", item, "', smooth='", smoothScroll, "')");
        // A negative index is ignored entirely, pending removals included. Example: with pages A,
        // B, C showing page 2, deleteView(C) and then setCurrentItem(1) moves to B, refreshes,
        // then removes C, leaving two pages.
        if (item >= 0) {
            if (getCurrentItem() != item) {
                super.setCurrentItem(item, smoothScroll);
                mPagerAdapter.notifyDataSetChanged();
            }
            synchronized (mLock) {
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

    public void setSwipeEnabled(boolean enable) {
        Log.v("public void setSwipeEnabled(enableSwipe='", enable, "')");
        this.mIsSwipeEnabled = enable;
    }
}
