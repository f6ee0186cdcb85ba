/*
 * Manages the navigation view's menu for one top menu node. Each group node gets a submenu whose
 * group id is the node's id, and a sparse array records for each group whether it hangs directly
 * under the top menu. Groups start hidden. showSubMenuFromNode and showSubMenuFromGroupId then
 * show either all root-level groups or a single group, and hide turns every group off. The
 * constructor posts a drawer invalidation to the input handler, so it runs after construction.
 */
package com.torberex.gma.client.controllers;

import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TopMenuGroupNode;
import com.torberex.gma.client.model.TopMenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.core.android.Log;

public class TopMenuController extends AbstractController {

  /**
   * Submenus owned directly by the user interface get order 1 and sort ahead of form-owned ones
   * with order 2.
   */
  private static final int MENU_ORDER_GLOBAL = 1;
	private static final int MENU_ORDER_FORM = 2;
  /**
   * Sentinel group id for the top level, where every group directly under the top menu shows at
   * once.
   */
  public static final int ROOT_GROUP = -1;

  private final TopMenuNode mTopMenuNode;

  /**
   * Keyed by group id; the value is true when the group's parent is the top menu node itself.
   */
  private final SparseBooleanArray mGroupStates;

  private final UserInterfaceNode mUserInterfaceNode;

  public TopMenuController(TopMenuNode topMenuNode) {

    super(topMenuNode);
    Log.v("public TopMenuController(topMenuNode='", topMenuNode, "')");
    mGroupStates = new SparseBooleanArray();
    mTopMenuNode = topMenuNode;
    mUserInterfaceNode = mTopMenuNode.getAncestor(UserInterfaceNode.class);

    mTopMenuNode.getApplication().getDvmInputHandler().post(new Runnable() {
      public void run() {
        mUserInterfaceNode.getController().invalidateDrawer();
      }
    });
  }

  private int getOrder() {
    return (mTopMenuNode.getParent() instanceof UserInterfaceNode)?MENU_ORDER_GLOBAL:MENU_ORDER_FORM;
  }

  public Menu getMenu() {
    return mUserInterfaceNode.getController().getNavigationView().getMenu();
  }

  public SubMenu createSubMenu(AbstractNode topMenuGroupNode) {
    Log.v("public SubMenu createSubMenu(topMenuGroupNode='", topMenuGroupNode, "')");
		int groupId = topMenuGroupNode.getIdRef();
    boolean parentTopMenu =topMenuGroupNode.getParent() instanceof TopMenuNode;
		// The title is null here; the group controller sets it when it applies NAME or TEXT.
		SubMenu subMenu = getMenu().addSubMenu(groupId, 0, getOrder(), null);
    // A new group stays hidden until a show call selects it.
    getMenu().setGroupVisible(groupId, false);
    mGroupStates.put(groupId,parentTopMenu);
    return subMenu;
  }

  public void removeSubMenu(SubMenu subMenu) {
    Log.v("public void removeSubMenu(subMenu='", subMenu, "')");
    int groupId = subMenu.getItem().getGroupId();
    getMenu().removeGroup(subMenu.getItem().getGroupId());
    // Keeps the state map in step with the menu, so later show and hide loops skip the removed
    // group.
    mGroupStates.delete(groupId);
  }

  public void showSubMenuFromNode(final TopMenuGroupNode topMenuGroupNode) {
    Log.v("public void showSubMenuFromNode(topMenuGroupNode='", topMenuGroupNode, "')");
    int groupId = topMenuGroupNode.getController().getSubMenu().getItem().getGroupId();
    // A group directly under the top menu maps to ROOT_GROUP, so showing it shows all root groups
    // together.
    if(topMenuGroupNode.getParent() instanceof TopMenuNode) groupId = ROOT_GROUP;
    boolean isGroupRoot = groupId == ROOT_GROUP;

    mUserInterfaceNode.getController().showDrawerGroupFromId(groupId);

    //Return button for submenu
    mTopMenuNode.getApplication().getActivity().setOnNavigationBackClickListener(!isGroupRoot?new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Log.v("public boolean onMenuItemClick(item='", item, "')");
        // The cast holds because only nested groups get this listener, and their parent is a group
        // node.
        showSubMenuFromNode((TopMenuGroupNode) topMenuGroupNode.getParent());
        return false;
      }
    }:null);

  }
  public void showSubMenuFromGroupId(int groupId) {
    Log.v("public void showSubMenuFromGroupId(groupId='", groupId, "')");
    // isCurrent is true when the top menu belongs to the window currently shown or hangs directly
    // under the user interface.
    boolean isCurrent = (mUserInterfaceNode.getCurrentWindowNode() == mTopMenuNode.getAncestor(WindowNode.class)) || mTopMenuNode.getParent() instanceof UserInterfaceNode;
    boolean isGroupRoot = groupId == ROOT_GROUP;
    for(int i = 0; i < mGroupStates.size(); i++) {
      int listGroupId = mGroupStates.keyAt(i);
      boolean isParentTopMenu = mGroupStates.get(listGroupId);
      // Example: with root-level group 5 and nested group 8, ROOT_GROUP on the current window
      // shows 5 and hides 8, while passing 8 shows only 8.
      getMenu().setGroupVisible(listGroupId, (isGroupRoot && isParentTopMenu && isCurrent) || listGroupId == groupId);
    }
  }

  public void hide() {
    Log.v("public void hide()");
    for(int i = 0; i < mGroupStates.size(); i++) {
      int listGroupId = mGroupStates.keyAt(i);
      getMenu().setGroupVisible(listGroupId, false);
    }
  }
}
