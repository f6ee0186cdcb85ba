/*
 * Builds the view for a group node inside a stack layout. It inflates the stack variant of the
 * group card, nests the stacked layout from the base class inside the card's container, and
 * registers the frame with the parent. onSetAttribute shows or collapses the frame, title and
 * comment as the node's attributes change. onUpdateStyles applies the background color to frame
 * and card and the text styles to the title. Unlike the grid variant, it reports no extra grid
 * size and passes no width or height to its base class.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.GroupNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * A controller for a Group widget, used for a Stack layout.
 */
public class GroupStackedController extends AbstractStackLayoutController {

  private final GroupNode mGroupNode;

  private final FrameLayout mFrameLayout;
  private final FrameLayout mContainer;
  private final CardView mCardView;

  private final TextView mLabel;
  private final TextView mComment;

  public GroupStackedController(GroupNode groupNode) {
    // Only the node is passed up; unlike the grid group, no width or height values go to the base
    // class.
    super(groupNode);
    Log.v("public GroupStackedController(groupNode='", groupNode, "')");

    mGroupNode = groupNode;
    // Inflated against the parent controller's view for layout params only (attachToRoot false);
    // addViewToParent does the attaching, and that view must be a ViewGroup for the cast.
    mFrameLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.gma_widget_group_stack, (ViewGroup) mGroupNode.getParent().getController().getView(), false);
    // Lets title and comment visibility changes inside the frame animate.
    mFrameLayout.setLayoutTransition(new LayoutTransition());
    mContainer = (FrameLayout) mFrameLayout.findViewById(R.id.groupContainer);
    mCardView = (CardView) mFrameLayout.findViewById(R.id.groupCardView);
    mLabel = (TextView) mFrameLayout.findViewById(R.id.groupLabel);
    mComment = (TextView) mFrameLayout.findViewById(R.id.groupComment);

    // The stacked layout from the base class becomes the card content before the frame reaches the
    // parent.
    mContainer.addView(getStackedLayout());
    addViewToParent(mGroupNode, this, mFrameLayout);
  }

  @Override
  public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
    super.onUpdateStyles(stylePseudoSelectors);

    getStylesManager().apply(new OnStyleChangedListener() {
      @Override
      public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
        Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
        if (status == StylesManager.Status.OK) {
          // Frame and card get the same color; on a non-OK status both are restored from the given
          // source.
          StyleHelper.applyBackgroundColor(mFrameLayout, colorId, from);
          StyleHelper.applyBackgroundColor(mCardView, colorId, from);
        } else {
          StyleHelper.restoreBackgroundColor(mFrameLayout, from);
          StyleHelper.restoreBackgroundColor(mCardView, from);
        }
      }
    }, mGroupNode, mFrameLayout, StylesManager.Style.BACKGROUND);

    getStylesManager().apply(new OnStyleChangedListener() {
      @Override
      public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
        Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
        if (status == StylesManager.Status.OK) {
          // Text color, typeface and size target only the title label, never the comment.
          StyleHelper.applyTextColor(mLabel, colorId, from);
        } else {
          StyleHelper.restoreTextColor(mLabel, from);
        }
      }

      @Override
      public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
        Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
        if (status == StylesManager.Status.OK) {
          StyleHelper.applyTextTypeface(mLabel, typeFace);
        } else {
          StyleHelper.restoreTextTypeface(mLabel);
        }
      }

      @Override
      public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
        Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
        if (status == StylesManager.Status.OK) {
          StyleHelper.applyTextFontSize(mLabel, fontSize);
        } else {
          StyleHelper.restoreTextFontSize(mLabel);
        }
      }
    }, mGroupNode, mLabel, StylesManager.Style.TEXT);
  }

  @Override
  public GroupNode getNode() {
    return mGroupNode;
  }

  @Override
  public FrameLayout getView() {
    return mFrameLayout;
  }

  @Override
  public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
    // Attribute types other than these three are ignored.
    switch (attributeType) {
      case HIDDEN:
    		  // Anything but VISIBLE collapses the frame with GONE.
    		  mFrameLayout.setVisibility(mGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
        break;
      case TEXT:
        // Empty title or comment text hides that view; the text is set either way.
        mLabel.setVisibility(mGroupNode.getAuiText().isEmpty() ? View.GONE : View.VISIBLE);
        mLabel.setText(mGroupNode.getAuiText());
        break;
      case COMMENT:
        mComment.setVisibility(mGroupNode.getAuiComment().isEmpty() ? View.GONE : View.VISIBLE);
        mComment.setText(mGroupNode.getAuiComment());
        break;
    }
  }

  @Override
  public int getGridExtraWidth() {
    // No extra width or height is reported here, unlike the grid group, which adds its card
    // padding.
    return 0;
  }

  @Override
  public int getGridExtraHeight() {
    return 0;
  }
}
