/*
 * Base class for nodes placed in a grid layout. Subclasses report position, span, size,
 * visibility, font pitch, layout flags and minimum sizes, and most attributes come with a has*
 * partner telling whether the value was set. They also build their own controller for a given
 * value container and value. Attribute changes are routed depending on location: inside a scroll
 * grid, each line's matrix controller keeps its own controller for this node, and every one of
 * them is updated; elsewhere the base node handling applies.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.AbstractMatrixLineController;
import com.torberex.gma.client.controllers.MatrixLineController;
import com.torberex.gma.core.android.Log;

import java.util.List;

public abstract class AbstractGridLayoutableNode extends AbstractNode
{
  public AbstractGridLayoutableNode(Application app, int idRef, AbstractNode parent)
  {
    super(app, idRef, parent);

    Log.v("public AbstractGridLayoutableNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  public abstract int getAuiPosX();

  public abstract boolean hasAuiPosX();

  public abstract int getAuiPosY();

  public abstract boolean hasAuiPosY();

  public abstract int getAuiGridHeight();

  public abstract boolean hasAuiGridHeight();

  public abstract int getAuiGridWidth();

  public abstract boolean hasAuiGridWidth();

  public abstract SizeAttribute getAuiHeight();

  public abstract boolean hasAuiHeight();

  public abstract SizeAttribute getAuiWidth();

  public abstract boolean hasAuiWidth();

  public abstract SizeAttribute getWidth();

  public abstract SizeAttribute getHeight();

  public abstract Visibility getAuiHidden();

  public abstract boolean hasAuiHidden();

  public abstract int getGridWidthLayoutFlags();

  public abstract int getGridHeightLayoutFlags();

  public abstract int getGridMinimumWidth();

  public abstract int getGridMinimumHeight();

  public abstract boolean hasAuiFontPitch();

  public abstract FontPitch getAuiFontPitch();

  /**
   * Called with the value container and value to display, so a node can get a separate controller
   * for each line it appears in.
   */
  public abstract AbstractController createController(IValueContainerNode container, IValueNode value);

  @Override
  public void onSetAttributes(List<AttributeType> attributes)
  {
    Log.v("public void onSetAttributes(attributes='", attributes, "')");

    // A null ancestor means the node is not inside a scroll grid and falls through to the default
    // handling.
    ScrollGridNode scrollGridNode = getAncestor(ScrollGridNode.class);

    if (scrollGridNode != null) {
      for (AbstractLineController lineController : scrollGridNode.getLineControllers()) {
        // Every line controller of a scroll grid is cast to MatrixLineController, so this path
        // relies on scroll grids creating only that kind of line.
        AbstractMatrixLineController matrixLineController = (MatrixLineController) lineController;
        // The per-line map is keyed by this node. A line that holds no controller for it returns
        // null and is skipped.
        AbstractController controller = matrixLineController.getGridLayoutableNodesControllers().get(this);

        if (controller != null) {
          controller.onSetAttributes(attributes);
        }
      }
    } else {
      super.onSetAttributes(attributes);
    }
  }
}
