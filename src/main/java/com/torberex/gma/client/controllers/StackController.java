/*
 * Wraps a stack node's stacked LinearLayout, adding it to the parent view on construction. It
 * keeps the layout's visibility in step with the HIDDEN attribute and reapplies styles when STYLE
 * changes. Only the background style is applied to the layout.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.widget.LinearLayout;

import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.StackNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.core.android.Log;

public class StackController extends AbstractStackLayoutController {

  private final StackNode mStackNode;

  public StackController(StackNode stackNode) {
    super(stackNode);
    Log.v("public StackController(stackNode='", stackNode, "')");
    mStackNode = stackNode;

    addViewToParent(stackNode, this, getView());
  }

  @Override
  public StackNode getNode() {
    return mStackNode;
  }

  @Override
  public LinearLayout getView() {
    return getStackedLayout();
  }

  @Override
  public final void onSetAttribute(AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
    switch (attributeType) {
      case HIDDEN:
        // Any hidden value other than VISIBLE uses GONE, so the stack takes no layout space
        // instead of leaving a blank gap.
        getView().setVisibility(mStackNode.getAuiHidden() != Visibility.VISIBLE ? View.GONE : View.VISIBLE);
        break;
      case STYLE:
        onUpdateStyles();
        break;
      default:
        break;
    }
  }

  @Override
  public void onUpdateStyles(final StylePseudoSelector... stylePseudoSelectors) {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
    super.onUpdateStyles(stylePseudoSelectors);

    // Only the BACKGROUND style is requested; an OK status applies the color and any other status
    // restores the default for that source.
    getStylesManager()
        .apply(
            new OnStyleChangedListener() {
              @Override
              public void onBackgroundColorChanged(
                  Status status, int colorId, From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == Status.OK) {
                  StyleHelper.applyBackgroundColor(getStackedLayout(), colorId, from);
                } else {
                  StyleHelper.restoreBackgroundColor(getStackedLayout(), from);
                }
              }
            },
            mStackNode,
            getStackedLayout(),
            StylesManager.Style.BACKGROUND);
  }

  /**
   * The stack reports no extra grid width or height, unlike padded widgets such as the spin edit
   * field.
   */
  @Override
  public int getGridExtraWidth() {
    return 0;
  }

  @Override
  public int getGridExtraHeight() {
    return 0;
  }

}
