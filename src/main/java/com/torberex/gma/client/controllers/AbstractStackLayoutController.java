/*
 * Lays out a node's children vertically in one StackLayout, created at construction with animated
 * layout transitions. addView gives each child the full parent width. The height is the whole
 * parent for children that can take the full screen, a height derived from stack-height flags for
 * IStackLayoutableNode children, and wrap-content otherwise. It then sets margins by child type
 * and position. onRemoved detaches the whole stack from its parent.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ButtonNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.GroupNode;
import com.torberex.gma.client.model.IStackLayoutableNode;
import com.torberex.gma.client.model.SizeAttribute;
import com.torberex.gma.client.widgets.StackLayout;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public abstract class AbstractStackLayoutController extends AbstractLayoutableController {
	private final AbstractNode mAbstractLayoutContainerNode;
	private final StackLayout mStackLayout;
	
	AbstractStackLayoutController(final AbstractNode abstractLayoutContainerNode) {
		super(abstractLayoutContainerNode);
		Log.v("public AbstractStackLayoutController(abstractLayoutContainerNode='", abstractLayoutContainerNode, "')");
		mAbstractLayoutContainerNode = abstractLayoutContainerNode;
		mStackLayout = new StackLayout(mAbstractLayoutContainerNode.getApplication().getActivity());
		mStackLayout.setLayoutTransition(new LayoutTransition());
	}

	@Override
	public AbstractNode getNode() {
		return mAbstractLayoutContainerNode;
	}
	
	StackLayout getStackedLayout() {
		return mStackLayout;
	}
	
	@Override
	public void removeView(final AbstractNode node, final View widget) {
		Log.v("public void removeView(node='", node, "', widget='", widget, "')");
		mStackLayout.removeView(widget);
	}

	@Override
	public void addView(final AbstractNode child, final AbstractController childController, final View view) {
		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");

		int heightParam;
		if (child.canTakeFullScreen()) {
			heightParam = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (child instanceof IStackLayoutableNode){
			heightParam = getLayoutableHeight((IStackLayoutableNode)child);
		} else {
			heightParam = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		StackLayout.LayoutParams params = new StackLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightParam);
		final Resources resources = mAbstractLayoutContainerNode.getApplication().getActivity().getResources();
		
		// Full-screen children lose their own padding, and only form fields with text get the
		// activity margins around them.
		if (child.canTakeFullScreen()) {
			view.setPadding(0, 0, 0, 0);
			if (child instanceof FormFieldNode && ((FormFieldNode)child).hasAuiText()) {
				params.setMargins(
						(int)resources.getDimension(R.dimen.activity_horizontal_margin),
						(int)resources.getDimension(R.dimen.activity_vertical_margin),
						(int)resources.getDimension(R.dimen.activity_horizontal_margin),
						(int)resources.getDimension(R.dimen.activity_vertical_margin));
			}
		} else if (!(child instanceof GroupNode) && mStackLayout.getChildCount() != 0 && !(child instanceof IStackLayoutableNode)) {
			// Spacing is added only when the stack already holds a child, so the first child sits
			// flush, and groups and stack-layoutable nodes never get it. Each spaced child gets
			// the margin above and below, so two adjacent spaced children end up twice the margin
			// apart.
			int margin = (int)resources.getDimension(R.dimen.stacked_layout_vertical_margin);
			params.setMargins(0, margin, 0, margin);
		}

		mStackLayout.addView(view, params);
	}
	
	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		removeViewFromParent(mAbstractLayoutContainerNode, mStackLayout);
	}
	
	/**
	 * Returns a pixel height or WRAP_CONTENT from the child's flag bits. The fixed case needs both
	 * bit 2 and an explicit height; otherwise it falls through to the minimum check. For example,
	 * flags 6 with no height set yield the minimum height.
	 */
	private int getLayoutableHeight(final IStackLayoutableNode child) {
		final int heightFlags = child.getStackHeightFlags();
		// Bit flags: 1 = undefined, 2 = fixed, 4 = minimum
		final boolean isHeightUndefined = (heightFlags & 1) == 1;
		final boolean isHeightFixed = (heightFlags & 2) == 2;
		final boolean isHeightAtLeast = (heightFlags & 4) == 4;

		
		if (isHeightFixed && child.hasAuiHeight()) {
			SizeAttribute heightAttribute = child.getAuiHeight();
			if (heightAttribute.getUnit() == SizeAttribute.Unit.CHARACTER) {
				if (child instanceof ButtonNode) {
					// A button's character height has no base added, while other nodes add
					// BASE_HEIGHT. A three-line text field therefore gets BASE_HEIGHT + 3 *
					// TEXT_LINE_HEIGHT.
					return  heightAttribute.getValue() * Application.BUTTON_LINE_HEIGHT;
				} else {
					return Application.BASE_HEIGHT + (heightAttribute.getValue() * Application.TEXT_LINE_HEIGHT);
				}
			} else if (heightAttribute.getUnit() == SizeAttribute.Unit.PIXEL) {
				// The pixel unit is still converted as SP, scaling by display density and font
				// scale, before BASE_HEIGHT is added. Units other than these two fall through to
				// the minimum check.
				return Application.BASE_HEIGHT 
						+ (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, heightAttribute.getValue(), child.getApplication().getActivity().getResources().getDisplayMetrics());
			}
		}
		
		if (isHeightAtLeast) {
			// COMPLEX_UNIT_PX returns the value unchanged, so this is the stack minimum height
			// truncated to int.
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, child.getStackMinimumHeight(), child.getApplication().getActivity().getResources().getDisplayMetrics());
		}
		
		// Bit 1 (undefined) is never read; any combination not matched above ends here.
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}
}
