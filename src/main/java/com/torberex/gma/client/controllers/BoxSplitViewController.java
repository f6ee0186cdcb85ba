/*
 * Shows a box node's child views in one of two ways, chosen by the current screen orientation: a
 * swipeable ViewPager in portrait, or a LinearLayout that shares space by weight in landscape.
 * Child views come in through addView and removeView and are kept in mChildrenViews. Each change,
 * and each orientation switch, makes invalidateLayout tear down and rebuild the whole arrangement.
 * Before a child is placed, it is wrapped in a vertical and a horizontal scroll view unless it is
 * already a ScrollView. The outer FrameLayoutF is the view handed to the parent, and it sizes its
 * single child to fill it exactly.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.BoxNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

public class BoxSplitViewController extends AbstractLayoutableController
{
	private              BoxNode                  mBoxNode;
	private              FrameLayout              mLayout;
	private              LinearLayout             mLinearLayout;

	private              ViewPager                mViewPager;
	private 			 SplitViewAdapter 		  mSplitViewAdapter;

	/**
	 * Raw child views in the order they arrived. Each rebuild reads this list, and a view's index
	 * here sets its page order and its landscape weight.
	 */
	private              List<View>               mChildrenViews = new ArrayList<>();

	/**
	 * Landscape weights used only when there are at most two children. With two, index 0 gets 0.3
	 * and index 1 gets 0.7 of the weight sum of 1.0. With one child, that child gets 0.3.
	 */
	private static final float[] SPLIT_VIEW_PROPERTIES = { 0.3f, 0.7f }; // 30% + 70% = 100%

	@Override
	public int getGridExtraWidth()
	{
		return 0;
	}

	@Override
	public int getGridExtraHeight()
	{
		return 0;
	}

	/**
	 * Takes the size given by each parent spec as its own, whatever the spec mode. When it holds
	 * exactly one child, it measures that child with EXACTLY specs of the same size. With zero or
	 * several children, no child is measured here.
	 */
	private class FrameLayoutF extends FrameLayout
	{
		public FrameLayoutF(@NonNull Context context)
		{
			super(context);
			Log.v("public FrameLayoutF(context='", context, "')");
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			Log.v("protected void onMeasure(widthMeasureSpec='", widthMeasureSpec, "', heightMeasureSpec='", heightMeasureSpec, "')");

			int childCount = getChildCount();

			int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

			setMeasuredDimension(
				resolveSizeAndState(widthSpecSize, widthMeasureSpec, 0),
				resolveSizeAndState(heightSpecSize, heightMeasureSpec, 0));

			// invalidateLayout adds a single child to this frame, either the pager or the linear
			// layout, so this branch covers the normal case.
			if (childCount == 1)
			{
				View view = getChildAt(0);

				int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
				int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);

				view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}
		}
	}

	/**
	 * ViewPager Adapter
	 */
	private static class SplitViewAdapter extends PagerAdapter
	{
		/**
		 * Pages in insertion order. Each page's key object is the view itself, which is why
		 * isViewFromObject compares by identity.
		 */
		private List<View> mViews = new ArrayList<>();

		public void addView (View view)
		{
			Log.v("public void addView(view='", view, "')");

			mViews.add(view);
		}

		public void removeView (View view)
		{
			Log.v("public void removeView(view='", view, "')");

			mViews.remove(view);
		}

		void removeAllView()
		{
			Log.v("public void removeAllView()");

			mViews.clear();
		}

		@Override
		public int getCount ()
		{
			return mViews.size();
		}

		@Override
		public Object instantiateItem (ViewGroup collection, int position)
		{
			Log.v("public Object instantiateItem(collection='", collection, "', position='", position, "')");

			View view = mViews.get(position);
			collection.addView(view, 0);

			// The returned view becomes the key that the pager later passes to destroyItem and
			// isViewFromObject.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object object)
		{
			Log.v("public void destroyItem(collection='", collection, "', position='", position, "', object='", object, "')");

			collection.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject (View view, Object object)
		{
			return view == object;
		}

		@Override
		public int getItemPosition (Object object)
		{
			return POSITION_NONE; // No cache in the PagerAdapter, always invalidate the page when data set changed
		}
	}


	public BoxSplitViewController(BoxNode _BoxNode)
	{
		super(_BoxNode);
		Log.v("public BoxSplitViewController(node='", _BoxNode, "')");

		mBoxNode      = _BoxNode;
		// Both containers below are built once and reused. Only the one matching the orientation
		// is attached to mLayout, during invalidateLayout.
		mLayout       = new FrameLayoutF(getActivity());
		mLayout.setLayoutTransition(new LayoutTransition());

		// For the portrait orientation, uses the ViewPager, for the landscape orientation, uses layout with weight
		mSplitViewAdapter = new SplitViewAdapter();
		mViewPager = new ViewPager(getActivity());
		mViewPager.setAdapter(mSplitViewAdapter);
		mViewPager.setLayoutTransition(new LayoutTransition());
		setNameTag(mViewPager);

		mLinearLayout = new LinearLayout(getActivity());
		mLinearLayout.setOrientation(mBoxNode.getOrientation() == AbstractNode.Orientation.HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		Drawable drawable = ActivityHelper.getDrawable(getActivity(), R.drawable.gma_drop_shadow);
		mLinearLayout.setDividerDrawable(drawable);
		// The drop-shadow drawable is drawn only between children, not before the first or after
		// the last.
		mLinearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

		mLinearLayout.setLayoutTransition (new LayoutTransition ());

		// Registers mLayout with the parent node's controller, so it must run after mLayout
		// exists.
		addViewToParent(mBoxNode, this, mLayout);
	}

	@Override
	public void onOrientationChanged()
	{
		Log.v("public void onOrientationChanged()");

		// Layout should be invalidated for screen orientation change
		invalidateLayout();
	}

	@Override
	public final ViewGroup getView()
	{
		return mLayout;
	}

	/**
	 * Called to set a attribute value.
	 * @param _AttributeType
	 *     the attribute type to set
	 **/
	@Override
	public void onSetAttribute(AbstractNode.AttributeType _AttributeType)
	{
		Log.v("public void onSetAttribute(attributeType='", _AttributeType, "')");

		switch(_AttributeType)
		{
			case HIDDEN:
			{
				// Any visibility other than VISIBLE maps to GONE, so a hidden box takes no space
				// in its parent.
				if (mBoxNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE)
				{
					mLayout.setVisibility(View.GONE);
				}
				else
				{
					mLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onRemoved()
	{
		Log.v("public void onRemoved()");

		// Only the outer frame is detached. mChildrenViews keeps its views.
		removeViewFromParent(mBoxNode, mLayout);
	}

	@Override
	public void removeView(AbstractNode _Child, View _View)
	{
		Log.v("public void removeView(node='", _Child, "', widget='", _View, "')");

		// If _View is not in the list, nothing is removed, but the layout is still rebuilt.
		mChildrenViews.remove(_View);
		invalidateLayout();
	}

	@Override
	public void addView(AbstractNode _Child, AbstractController _Controller, View _View)
	{
		Log.v("public void addView(child='", _Child, "', childController='", _Controller, "', view='", _View, "')");

		// Appended at the end, so a child added later becomes the next page or the next weighted
		// slot.
		mChildrenViews.add(_View);
		invalidateLayout();
	}

	private boolean isPortraitOrientation()
	{
		// The configuration is read on every call, so a rebuild after rotation picks the
		// arrangement that matches the new orientation.
		int orientation = getActivity().getResources().getConfiguration().orientation;
		return (orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	private void invalidateLayout()
	{
		Log.v("private void invalidateLayout()");

		// Every container and the adapter are emptied first. With getItemPosition returning
		// POSITION_NONE, notifyDataSetChanged makes the pager drop its old pages.
		mLayout.removeAllViews();

		mLinearLayout.removeAllViews();
		mViewPager.removeAllViews();
		mSplitViewAdapter.removeAllView();
		mSplitViewAdapter.notifyDataSetChanged();

		mLinearLayout.setWeightSum(1.0f);

		// Clean all parents
		for (View view: mChildrenViews)
		{
			// An Android view can have only one parent. Detaching each child from its previous
			// wrapper or container keeps the addView calls below from throwing.
			if (view.getParent() != null)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
		}

		for (View tempView: mChildrenViews)
		{
			// view may be swapped for its wrapper, while tempView keeps the original for the
			// indexOf weight lookup.
			View view = tempView;

			// Wrap views that are not already a ScrollView in vertical and horizontal scroll views
			if (!(view instanceof ScrollView))
			{
				ScrollView verticalScrollView = new ScrollView(getActivity());
				final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getActivity());
				horizontalScrollView.setFillViewport(true);

				if (isPortraitOrientation())
				{
					// Nested scrolling is turned on only in portrait, where the wrappers sit
					// inside the ViewPager.
					verticalScrollView.setNestedScrollingEnabled(true);
					horizontalScrollView.setNestedScrollingEnabled(true);
				}

				verticalScrollView.setFillViewport(true);
				verticalScrollView.addView(horizontalScrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				horizontalScrollView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				// Update the split view children when the layout of the wrapper changes
				horizontalScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
				{
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
						Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='", right, "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");

						// Layout passes that leave the wrapper's bounds unchanged are ignored. The
						// update is posted so that the layout requests run after the current pass
						// ends.
						if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) // Layout parameter has changed
						{
							horizontalScrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Every child is asked to lay out again, not only the one
									// inside this wrapper.
									for (View _view: mChildrenViews) // Update all children widgets
									{
										_view.requestLayout();
									}
								}
							});
						}
					}
				});

				view = verticalScrollView;
			}

			if (isPortraitOrientation())
			{
				mSplitViewAdapter.addView(view);
				// Notifying after each page keeps the pager's page count in step with the adapter.
				mSplitViewAdapter.notifyDataSetChanged();
			}
			else
			{
				// Landscape orientation use the LinearLayout with weight
				float weight = mChildrenViews.size() <= SPLIT_VIEW_PROPERTIES.length ? SPLIT_VIEW_PROPERTIES[mChildrenViews.indexOf(tempView)] : 1.0f / mChildrenViews.size();
				// Width 0 lets the weight alone decide each child's width. With three children,
				// each gets 1/3 of 1.0, about 0.333.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
				mLinearLayout.addView(view, layoutParams);
			}
		}

		// The chosen container is attached last, after all children have been placed in it.
		if (isPortraitOrientation())
		{
			mLayout.addView(mViewPager);
		}
		else
		{
			mLayout.addView(mLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}
}
