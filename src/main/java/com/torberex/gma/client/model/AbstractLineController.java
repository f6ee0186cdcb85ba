/*
 * Base controller for one row of a multiple-values container, which holds the value nodes shown in
 * that row and handles swipe-to-delete. The container node and the creating value node are fixed
 * at construction, while other value nodes with the same index can be appended by the container.
 * setRootLayout must run before enableSwipeToDelete, because it resolves the delete image and text
 * views that the method and the swipe callbacks use. While a row is being swiped, it is selected
 * if it isn't the current row and its delete icon is dimmed. When the row is released fully open,
 * the delete is requested for this row and the row then closes.
 */
package com.torberex.gma.client.model;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.controllers.AbstractFocusableController;
import com.torberex.gma.client.controllers.IDrawableRequester;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ImageViewHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.ArrayList;
import java.util.List;

import thirdparty.com.daimajia.swipe.SwipeLayout;

public abstract class AbstractLineController extends AbstractFocusableController implements SwipeLayout.SwipeListener
{
  private final ValueNode                           mCreationValueNode;      //ValueNode that created the line and needed to access multipleValuesContainer
  /**
   * Starts with the creating node. AbstractMultipleValuesContainerNode.addLineController appends
   * value nodes from other containers that share the same index, so one line can show several
   * columns.
   */
  private final List<ValueNode>                     mValueNodes = new ArrayList<ValueNode>();
  private final AbstractMultipleValuesContainerNode mMultipleValuesContainerNode;
  private ImageView                                 mDeleteButtonImage;
  private TextView                                  mDeleteButtonText;
  private boolean                                   mIsActivated;
  /**
   * Compared case-insensitively with the action text, so "Delete" or "DELETE" also select the
   * built-in icon.
   */
  private final static String                       DELETE = "delete";

  public AbstractLineController(ValueNode valueNode)
  {
    super(valueNode);
    Log.v("public AbstractLineController(valueNode='", valueNode, "')");

    mMultipleValuesContainerNode = valueNode.getAncestor(AbstractMultipleValuesContainerNode.class);
    mCreationValueNode = valueNode;
    mValueNodes.add(valueNode);
  }

  protected AbstractMultipleValuesContainerNode getMultipleValuesContainerNode()
  {
    return mMultipleValuesContainerNode;
  }

  protected final void setRootLayout(SwipeLayout swipeLayout)
  {
    Log.v("protected void setRootLayout(swipeLayout='", swipeLayout, "')");

    mDeleteButtonImage = (ImageView) swipeLayout.findViewById(R.id.gmaWidgetLineDeleteImage);
    mDeleteButtonText = (TextView) swipeLayout.findViewById(R.id.gmaWidgetLineDeleteText);
  }

  public abstract void onSetAttribute(AbstractNode abstractNode, AbstractNode.AttributeType attributeType);

  public abstract void onUpdateStyles(ValueNode valueNode);

  public abstract void invalidate();

  public abstract View getViewForValueNode(ValueNode valueNode);

  public abstract void onValueNodeAdded(ValueNode valueNode);

  public abstract void onValueNodeRemoved(ValueNode valueNode);

  public abstract void highlight(boolean activate);

  public void enableSwipeToDelete(IMenuActionNode actionNode)
  {
    Log.v("public void enableSwipeToDelete(actionNode='", actionNode, "')");

    // Falls back to the action name when the action has no text, so the button always has a label.
    String actionText = actionNode.hasActionText() ? actionNode.getActionText() : actionNode.getActionName();

    mDeleteButtonText.setText(actionText);

    // The delete wording gets a trash icon tinted with the accent colour instead of the text.
    if (actionText.equalsIgnoreCase(DELETE)) {
      mDeleteButtonText.setVisibility(View.GONE);
      mDeleteButtonImage.setVisibility(View.VISIBLE);
      mDeleteButtonImage.setImageDrawable(new GeneroIconicsDrawable(getActivity())
          .icon(MaterialDesignIconic.Icon.gmi_delete)
          .color(ActivityHelper.getColor(getActivity(), R.color.accent)));
    } else if (actionNode.hasAuiImage() && (!actionNode.getAuiImage().isEmpty())) {
      // The drawable may arrive later. A loaded image replaces the text, while a null result keeps
      // the text label visible.
      IDrawableRequester drawableRequester = new IDrawableRequester()
      {
        @Override
        public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy)
        {
          Log.v("public void onDrawableRetrieved(drawable='", drawable, "', loadedBy='", loadedBy, "')");

          if (drawable != null) {
            mDeleteButtonText.setVisibility(View.GONE);
            mDeleteButtonImage.setVisibility(View.VISIBLE);
            mDeleteButtonImage.setImageDrawable(drawable);
          } else {
            mDeleteButtonText.setVisibility(View.VISIBLE);
            mDeleteButtonImage.setVisibility(View.GONE);
          }
        }
      };

      // The icon is requested as a square of MENU_ICON_SIZE on each side. setAskToVm receives
      // hasAuiImage(), which is true inside this branch.
      actionNode.getApplication().getDrawableFactory().build(drawableRequester, actionNode)
          .setUri(UriHelper.parseAndCleanUri(actionNode.getAuiImage())).setWidth(Application.MENU_ICON_SIZE).setHeight(Application.MENU_ICON_SIZE).setAskToVm(actionNode.hasAuiImage()).fire();
    } else {
      // With no image, and text other than the delete word, only the label is shown.
      mDeleteButtonText.setVisibility(View.VISIBLE);
      mDeleteButtonImage.setVisibility(View.GONE);
    }
  }

  public abstract void enableRowBoundActions(boolean enable);

  public abstract ViewGroup getRowboundActionsContainer();

  protected ValueNode getCreationNode()
  {
    return mCreationValueNode;
  }

  protected List<ValueNode> getValueNodes()
  {
    return mValueNodes;
  }

  public int getRowNumberFromIndex()
  {
    AbstractMultipleValuesContainerNode valueContainerNode = mCreationValueNode.getAncestor(AbstractMultipleValuesContainerNode.class);

    // The absolute row is the container's AUI offset plus the node's index; for example, offset 20
    // and index 3 give row 23.
    return valueContainerNode.getAuiOffset() + mCreationValueNode.getIndex();
  }


  protected void setIsHighlighted(boolean isHighlighted)
  {
    Log.v("public void setIsHighlighted(isHighlighted='", isHighlighted, "')");

    mIsActivated = isHighlighted;
  }

  protected boolean isHighlighted()
  {
    return mIsActivated;
  }

  @Override
  public void onStartOpen(SwipeLayout layout)
  {
    Log.v("public void onStartOpen(layout='", layout, "')");

    final int rowNumber = getRowNumberFromIndex();

    // The row is selected only when it isn't already current, which avoids a redundant selection
    // for every swipe.
    if (mMultipleValuesContainerNode.getAuiCurrentRow() != rowNumber) {
      mMultipleValuesContainerNode.getController().selectRow(mMultipleValuesContainerNode, getRowNumberFromIndex());
    }

    // An alpha of 100 out of 255 dims the icon while the row is moving; onOpen restores full
    // opacity.
    ImageViewHelper.setImageAlpha(mDeleteButtonImage, 100);
  }

  @Override
  public void onOpen(SwipeLayout layout)
  {
    Log.v("public void onOpen(layout='", layout, "')");

    ImageViewHelper.setImageAlpha(mDeleteButtonImage, 255);
  }

  @Override
  public void onStartClose(SwipeLayout layout)
  {
    Log.v("public void onStartClose(layout='", layout, "')");

    ImageViewHelper.setImageAlpha(mDeleteButtonImage, 100);
  }

  @Override
  public void onClose(SwipeLayout layout)
  {
    Log.v("public void onClose(layout='", layout, "')");
  }

  @Override
  public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset)
  {
    Log.v("public void onUpdate(layout='", layout, "', leftOffset='", leftOffset, "', topOffset='", topOffset, "')");
  }

  @Override
  public void onHandRelease(final SwipeLayout layout, float xvel, float yvel)
  {
    Log.v("public void onHandRelease(layout='", layout, "', xvel='", xvel, "', yvel='", yvel, "')");

    // The delete is requested only if the finger is lifted with the row fully open, and a 200 ms
    // vibration confirms it.
    if (layout.getOpenStatus() == SwipeLayout.Status.Open) {
      mMultipleValuesContainerNode.getController().onDeleteButtonClicked(mMultipleValuesContainerNode, getRowNumberFromIndex());
      ActivityHelper.vibrate(getActivity(), 200);
    }

    // Closing is posted to the layout's queue so that it runs after this release callback returns,
    // animating the row shut whether or not a delete was requested.
    layout.post(new Runnable()
    {
      @Override
      public void run()
      {
        layout.close(true);
      }
    });
  }
}
