/*
 * Shows a horizontal separator line for an HLine node, inflated from its own layout and added to
 * the parent. It adds only its vertical padding to grid sizing.
 */
package com.torberex.gma.client.controllers;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;

import com.torberex.gma.client.model.HLineNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class HLineController extends AbstractLayoutableController {
	
  private final FrameLayout mHLineView;
  
  @SuppressLint("InflateParams")
  public HLineController(HLineNode hLineNode) {
	super(hLineNode);
    Log.v("public HLineController(hLineNode='", hLineNode, "')");
	// With a null root the inflated frame's own layout attributes are not applied, which is the
	// case the lint suppression above covers.
	mHLineView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.gma_widget_hline, null, false);
    addViewToParent(hLineNode, this, mHLineView);
  }
  
  @Override
  public FrameLayout getView() {
	return mHLineView;
  }

  @Override
  public int getGridExtraWidth() {
	  return 0;
  }
  
  @Override
  public int getGridExtraHeight() {
	  return mHLineView.getPaddingTop() + mHLineView.getPaddingBottom();
  }
}
