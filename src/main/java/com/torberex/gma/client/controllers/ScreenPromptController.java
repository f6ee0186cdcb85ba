/*
 * Shows a ScreenNode as a vertical LinearLayout that stacks child views one under another. Child
 * controllers add their views through addView, where each child gets full width, its own height
 * and a 5-pixel bottom margin. The x and y offsets are ignored. onRemoved detaches the layout from
 * its parent and drops the reference.
 */
package com.torberex.gma.client.controllers;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ScreenNode;
import com.torberex.gma.core.android.Log;

public class ScreenPromptController extends AbstractController {
	private ScreenNode mScreenNode;
	private LinearLayout mPromptLayout;
	
	public ScreenPromptController(AbstractNode node) {
		super(node);
		Log.d("[CLIENT][CONTROLLER] public AbstractLayoutableController(node='", node, "')");
		
		// The node must be a ScreenNode; any other type throws ClassCastException here.
		mScreenNode = (ScreenNode) node;
		
		mPromptLayout = new LinearLayout(mScreenNode.getApplication().getActivity());
		LayoutParams parms = new LayoutParams(MATCH_PARENT,WRAP_CONTENT);
		mPromptLayout.setOrientation(LinearLayout.VERTICAL);
		mPromptLayout.setLayoutParams(parms);
		mPromptLayout.setGravity(Gravity.CLIP_VERTICAL);
		
		// Layout padding is given in pixels, 2 on every side.
		mPromptLayout.setPadding(2, 2, 2, 2);
	
		addViewToParent(mScreenNode, this, mPromptLayout);
	}

	@Override
	public AbstractNode getNode() {
		return mScreenNode;
	}
	
	@Override
	public View getView() {
		return mPromptLayout;
	}
	
	@Override
	public final void onSetAttribute(AttributeType attributeType) {
		Log.d("[CLIENT][CONTROLLER] public void onSetAttribute(attributeType='", attributeType, "')");	
		switch(attributeType) {
			case HIDDEN:
				mPromptLayout.setVisibility(mScreenNode.getAuiHidden() == Visibility.VISIBLE ? View.VISIBLE : View.GONE);
				break;
			
			default:
				break;
		}
	}
	
	@Override
	public void removeView(AbstractNode node, View widget) {
		Log.d("[CLIENT][CONTROLLER] public void removeView(node='", node, "', widget='", widget, "')");
		mPromptLayout.removeView(widget);
	}
	
	@Override
	public void addView(AbstractNode child, AbstractController childController, View v, int x, int y) {
		Log.d("[CLIENT][CONTROLLER] public void addView(child='", child, "', childController='", childController, "', view='", v, "', xOffset='", x, "', yOffset='", y, "')");
		
		// Nodes that are not AbstractGridLayoutableNode are rejected with a RuntimeException
		// before anything is added.
		if (!(child instanceof AbstractGridLayoutableNode)) {
			throw new RuntimeException("Grid layout cannot handle node that doesn't implement ILayoutableNode interface. (" + child.getClass().getName() + ")");
		}
		
		LayoutParams vp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		vp.bottomMargin=5;
		mPromptLayout.addView(v, vp);
	}
	
	@Override
	public final void onRemoved() {
		Log.d("[CLIENT][CONTROLLER] public void onRemoved()");
		removeViewFromParent(getNode(), mPromptLayout);
		// After removal getView returns null, so this controller's layout must not be used again.
		mPromptLayout = null;
	}

}
