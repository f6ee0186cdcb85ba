/*
 * Builds the on-screen frame for a group node laid out on a grid. It inflates a card-based layout,
 * nests the grid from the base class inside the card's container, and registers the frame with the
 * parent. Attribute changes arrive through onSetAttribute and show or collapse the frame, title
 * and comment. Style updates go through the styles manager, whose listeners color the frame and
 * card and format the title. The padding and margin getters tell the grid how much space the card
 * adds around its content.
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

public class GroupGeneroController extends AbstractGeneroGridController {

  private final GroupNode mGroupNode;

  private final FrameLayout mFrameLayout;
  private final FrameLayout mContainer;
  private final CardView mCardView;

  private TextView mLabel;
  private TextView mComment;

  public GroupGeneroController(GroupNode groupNode) {
    // The node's width and height values go to the grid base class first; the fields below are
    // still null while that constructor runs.
    super(groupNode, groupNode.getWidth().getValue(), groupNode.getHeight().getValue());
    Log.v("public GroupGeneroController(groupNode='", groupNode, "')");

    mGroupNode = groupNode;
    // The parent controller's view is passed as root with attachToRoot false, so it only supplies
    // layout params for the inflated frame and addViewToParent does the attaching. The cast needs
    // that view to be a ViewGroup.
    mFrameLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.gma_widget_group, (ViewGroup) mGroupNode.getParent().getController().getView(), false);
    // Animates child changes inside the frame, such as the title or comment switching between GONE
    // and VISIBLE.
    mFrameLayout.setLayoutTransition(new LayoutTransition());
    mContainer = (FrameLayout) mFrameLayout.findViewById(R.id.groupContainer);
    mCardView = (CardView) mFrameLayout.findViewById(R.id.groupCardView);
    mLabel = (TextView) mFrameLayout.findViewById(R.id.groupLabel);
    mComment = (TextView) mFrameLayout.findViewById(R.id.groupComment);

    // Nests the base class grid inside the card's container before the finished frame is added to
    // the parent.
    mContainer.addView(getGridLayout());
    addViewToParent(mGroupNode, this, mFrameLayout);
  }

  @Override
  public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
    // Base class styling runs first, then the two apply calls below add this group's background
    // and title text styles.
    super.onUpdateStyles(stylePseudoSelectors);

    getStylesManager().apply(new OnStyleChangedListener() {
      @Override
      public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
        Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
        if (status == StylesManager.Status.OK) {
          // The same color goes to both the outer frame and the card so the two layers match; a
          // non-OK status restores each from the same source.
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
          // Only the title label takes text styles; the comment view is not styled here.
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
  public AbstractNode getNode() {
    return mGroupNode;
  }

  @Override
  public int getGridExtraWidth() {
    // Horizontal card padding the grid adds to the content width, e.g. 16 left plus 16 right gives
    // 32 pixels.
    return mCardView.getPaddingLeft() + mCardView.getPaddingRight();
  }

  @Override
  public int getGridExtraHeight() {
    return mCardView.getPaddingTop() + mCardView.getPaddingBottom();
  }

  @Override
  public int getGridMarginWidth() {
    // Sums the two dimensions in pixels before rounding once, so 8.4 plus 7.3 gives 16 rather than
    // the 15 that rounding each separately would give.
    return Math.round(getActivity().getResources().getDimension(R.dimen.base_padding) + getActivity().getResources().getDimension(R.dimen.group_margin_horizontal));
  }

  @Override
  public int getGridMarginHeight() {
    // Vertical counterpart: the base padding plus the top and bottom group margins, summed as
    // floats and rounded once.
    return Math.round(getActivity().getResources().getDimension(R.dimen.base_padding) + getActivity().getResources().getDimension(R.dimen.group_margin_top) + getActivity().getResources().getDimension(R.dimen.group_margin_bottom));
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
    		  // Any visibility other than VISIBLE collapses the whole group with GONE, so it takes
    		  // no space.
    		  mFrameLayout.setVisibility(mGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
        break;
      case TEXT:
        // An empty title hides the label so no blank row sits above the content; the text is set
        // either way, so it is current when shown again.
        mLabel.setVisibility(mGroupNode.getAuiText().isEmpty() ? View.GONE : View.VISIBLE);
        mLabel.setText(mGroupNode.getAuiText());
        break;
      case COMMENT:
        // Same rule for the comment: empty text collapses it.
        mComment.setVisibility(mGroupNode.getAuiComment().isEmpty() ? View.GONE : View.VISIBLE);
        mComment.setText(mGroupNode.getAuiComment());
        break;
    }
  }
}
