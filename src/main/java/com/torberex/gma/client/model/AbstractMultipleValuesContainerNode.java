/*
 * Base class for nodes that show values in several rows, which keeps one line controller per row
 * index. addLineController either attaches a value node to an existing line with the same index
 * from another value container, or creates a new line through the subclass factory. Additions and
 * removals are both reported to the node's controller, which must implement
 * IMultipleValuesContainerController. The class also works out which table actions are shown per
 * row and whether filtering is enabled.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractLineActionsContainerController;
import com.torberex.gma.client.controllers.IMultipleValuesContainerController;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMultipleValuesContainerNode extends AbstractGridLayoutableNode implements IActionNode
{
  private final List<AbstractLineController> mLineControllers = new ArrayList<AbstractLineController>();

  public AbstractMultipleValuesContainerNode(Application app, int idRef, AbstractNode parent)
  {
    super(app, idRef, parent);

    Log.v("public AbstractMultipleValuesContainerNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  /**
   * Action lookup is delegated to the enclosing window, so the result is null when the node is not
   * inside a window.
   */
  public IMenuActionNode getActionNode(String actionName)
  {
    final WindowNode windowNode = getAncestor(WindowNode.class);

    if (windowNode != null) {
      return windowNode.getActionNode(actionName);
    } else {
      return null;
    }
  }

  public abstract AbstractLineController createLineController(ValueNode valueNode);

  public AbstractLineController addLineController(ValueNode valueNode)
  {
    Log.v("public AbstractLineController addLineController(valueNode='", valueNode, "')");

    // The check happens before anything is added, so a wrong controller type leaves the line list
    // unchanged.
    if (!(getController() instanceof IMultipleValuesContainerController)) {
      throw new RuntimeException("Controller of the multiple value nodes container should implement the interface IMultipleValuesContainerController");
    }

    final IMultipleValuesContainerController multipleValuesContainerController = (IMultipleValuesContainerController) getController();
    final IValueContainerNode valueContainerNode = valueNode.getAncestor(IValueContainerNode.class);

    // This is a linear scan over existing lines. For example, a value at index 2 from column A
    // creates a line, and a value at index 2 from column B joins that line. A second value at
    // index 2 from column A's own container would create another line.
    for (AbstractLineController lineController : mLineControllers) {
      final ValueNode controllerValueNode = lineController.getCreationNode();
      final IValueContainerNode controllerValueContainerNode = controllerValueNode.getAncestor(IValueContainerNode.class);

      //If the both of ValueNode are not from the same container and they have the same index, then
      //there is no need to create a new AbstractLineController because the AbstractLineController already exists
      //for this index and we just have to add the new ValueNode in AbstractLineController's ValueNode list
      if (controllerValueContainerNode != valueContainerNode && controllerValueNode.getIndex() == valueNode.getIndex()) {
        lineController.getValueNodes().add(valueNode);
        return lineController;
      }
    }

    AbstractLineController lineController = createLineController(valueNode);

    if (mLineControllers.add(lineController) == true) {
      // The controller is told the row index alongside the new line so that it can place it.
      multipleValuesContainerController.onLineControllerAdded(valueNode.getIndex(), lineController);
    } else {
      throw new RuntimeException(this.getClass().getSimpleName() + " line controller should always be created");
    }

    return lineController;
  }

  public void removeLineController(AbstractLineController lineController)
  {
    Log.v("public void removeLineController(lineController='", lineController, "')");

    if (!(getController() instanceof IMultipleValuesContainerController)) {
      throw new RuntimeException("Controller of the multiple value nodes container should implement the interface IMultipleValuesContainerController");
    }

    final IMultipleValuesContainerController multipleValuesContainerController = (IMultipleValuesContainerController) getController();

    // The controller is notified while the line is still in mLineControllers; it is removed from
    // the list only afterwards.
    multipleValuesContainerController.onLineControllerRemoved(lineController);

    mLineControllers.remove(lineController);
  }

  public List<AbstractLineController> getLineControllers()
  {
    // Returns the live list rather than a copy, so changes made by callers affect the lines this
    // node tracks.
    return mLineControllers;
  }

  public Iterable<TableActionNode> getRowBoundActions()
  {
    final ArrayList<TableActionNode> rowBoundActions = new ArrayList<TableActionNode>();

    final TableActionsNode tableActionsNode = getFirstChild(TableActionsNode.class);

    // A missing or inactive table actions node yields an empty result.
    if (tableActionsNode != null && tableActionsNode.isAuiActive()) {
      Iterable<TableActionNode> tableActionNodes = tableActionsNode.getChildren(TableActionNode.class);
      for (TableActionNode tableActionNode : tableActionNodes) {
        // Each table action refers to its real action node by id, and the visibility test is
        // applied to that node.
        final ActionNode actionNode = (ActionNode) getNodesManager().getNode(tableActionNode.getAuiActionIdRef());
        if (tableActionNode.isAuiRowBound() && shouldActionsBeVisible(actionNode)) {
          // An action with no hidden attribute counts as visible, as does one explicitly marked
          // VISIBLE.
          if (!tableActionNode.hasAuiHidden() || tableActionNode.getAuiHidden() == Visibility.VISIBLE) {
            rowBoundActions.add(tableActionNode);
          }
        }
      }
    }

    return rowBoundActions;
  }

  public boolean shouldActionsBeVisible(ActionNode action)
  {
    Log.v("public boolean shouldActionsBeVisible(action='", action, "')");

    final IActionNode backAction = getApplication().getActivity().searchBackAction();

    // When no back action exists, only the SHOW_NEVER default view can hide the action; otherwise
    // the action named like the back action is hidden too.
    return ((backAction == null) || !backAction.getActionName().equals(action.getAuiName())) && action.getAuiDefaultView() != ViewType.SHOW_NEVER;
  }

  public abstract int getAuiCurrentRow();

  public abstract int getAuiOffset();

  @Override
  public abstract AbstractLineActionsContainerController getController();

  public abstract boolean isFocusOnField();

  public abstract boolean isAuiNoFilter();

  public abstract boolean isAuiActive();

  public abstract String getAuiFilter();

  public boolean isFilterEnabled()
  {
    // Filtering is on only when the container is active and noFilter is not set.
    return (!isAuiNoFilter() && isAuiActive());
  }
}
