/*
 * Controls a separator node in a top menu: it applies the node's hidden attribute to an optional
 * view and removes that view from its parent when the node is removed.
 */
package com.torberex.gma.client.controllers;

import android.view.View;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TopMenuSeparatorNode;
import com.torberex.gma.core.android.Log;

public class TopMenuSeparatorController extends AbstractController {

  private View mView;

  private TopMenuSeparatorNode mTopMenuSeparatorNode;

  public TopMenuSeparatorController(TopMenuSeparatorNode topMenuSeparatorNode) {
    super(topMenuSeparatorNode);
    Log.v("public TopMenuSeparatorController(topMenuSeparatorNode='", topMenuSeparatorNode, "')");
    mTopMenuSeparatorNode = topMenuSeparatorNode;
  }

  @Override
  public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
    switch (attributeType) {
      case HIDDEN:
        // The menu shows no view for a separator, so there is then nothing to hide.
        if (mView == null) {
          break;
        }
        // Any value other than VISIBLE uses GONE, so a hidden separator takes no space.
        if (mTopMenuSeparatorNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
          mView.setVisibility(View.GONE);
        } else {
          mView.setVisibility(View.VISIBLE);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public View getView() {
    return mView;
  }

  @Override
  public final void onRemoved() {
    Log.v("public void onRemoved()");
    // Detaches the view from its parent when the node is removed.
    removeViewFromParent(mTopMenuSeparatorNode, mView);
  }

}
