/*
 * Binds a group node of a top menu to a submenu created through the owning TopMenuController. When
 * the group is nested in another group, it also gets an entry in the parent's submenu that opens
 * this group when clicked. It hands out ids for child items through createMenuItem and removes
 * child items by id. Attribute changes update the submenu header and, where present, the parent
 * entry, and retrieved icons go to both. On removal it detaches the parent entry first and then
 * the whole submenu.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TopMenuGroupNode;
import com.torberex.gma.client.model.TopMenuNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

import java.util.Locale;

public class TopMenuGroupController extends AbstractController implements IDrawableRequester {

  private SubMenu mSubMenu;

  /**
   * Entry in the parent group's submenu; it stays null for a group directly under the top menu.
   */
  private MenuItem mMenuItem;

  /**
   * Header item of this group's own submenu.
   */
  private MenuItem mMenuItemGroup;

  private final TopMenuNode mTopMenuNode;

  private TopMenuGroupNode mTopMenuGroupNode;

  private AbstractNode mParentNode;

  /**
   * Next child item id, starting at Menu.FIRST and growing by one per item; ids of removed items
   * are not reused.
   */
  private int mNextItemId = Menu.FIRST;

  public TopMenuGroupController(TopMenuGroupNode topMenuGroupNode) {
    super(topMenuGroupNode);
    Log.v("public TopMenuGroupController(topMenuGroupNode='", topMenuGroupNode, "')");
    mTopMenuGroupNode = topMenuGroupNode;
    mTopMenuNode = mTopMenuGroupNode.getAncestor(TopMenuNode.class);
    mParentNode = mTopMenuGroupNode.getParent();
    // Creating the submenu also registers the group, hidden, in the top menu's state map.
    mSubMenu = mTopMenuNode.getController().createSubMenu(mTopMenuGroupNode);

    mMenuItemGroup = mSubMenu.getItem();

    if(mParentNode instanceof TopMenuGroupNode) {
      TopMenuGroupNode parentGroupNode = (TopMenuGroupNode) mParentNode;
      mMenuItem   = parentGroupNode.getController().createMenuItem();

      mMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          Log.v("public boolean onMenuItemClick(item='", item, "')");
          // Opens this group's submenu in the drawer and installs a back handler that leads to the
          // parent group.
          mTopMenuNode.getController().showSubMenuFromNode(mTopMenuGroupNode);
          return false;
        }
      });
    }

    // Runs last, because onSetAttribute writes to both mMenuItemGroup and mMenuItem.
    setAllAttributes(mTopMenuGroupNode);
  }

  public SubMenu getSubMenu() {
    return mSubMenu;
  }

  @Override
  public SubMenu getComponent() {
    return getSubMenu();
  }

  @Override
  public final void onSetAttribute(AbstractNode.AttributeType attributeType) {

    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

    switch (attributeType) {
      case NAME:
        // Text takes priority over name.
        String text = (mTopMenuGroupNode.hasAuiText()) ? mTopMenuGroupNode.getAuiText() : mTopMenuGroupNode.getAuiName();
        mMenuItemGroup.setTitle(text);
        if(mMenuItem != null) {
          mMenuItem.setTitle(text);
        }

        if (!mTopMenuGroupNode.hasAuiImage()) {
          // Without an explicit image, the lower-cased title serves as the image URI with
          // setAskToVm(false); a title of "Edit" requests "edit".
          mTopMenuGroupNode.getApplication().getDrawableFactory()
              .build(this, mTopMenuGroupNode)
              .setUri(UriHelper.parseAndCleanUri(text.toLowerCase(Locale.getDefault())))
              .setWidth(Application.MENU_ICON_SIZE)
              .setHeight(Application.MENU_ICON_SIZE)
              .setAskToVm(false)
              .fire();
        }
        break;
      case IMAGE:
        String image = mTopMenuGroupNode.getAuiImage();
        if (!image.isEmpty()) {
          // Passing null keeps the current icon, because null drawables are ignored below.
          onDrawableRetrieved(null, DrawableFactory.LoadedBy.INIT);
          mTopMenuGroupNode.getApplication()
                     .getDrawableFactory()
                     .build(this, mTopMenuGroupNode)
                     .setUri(UriHelper.parseAndCleanUri(image))
                     .setWidth(Application.MENU_ICON_SIZE)
                     .setHeight(Application.MENU_ICON_SIZE)
                     .fire();
        }
        break;
      case HIDDEN:
        mMenuItemGroup.setVisible(mTopMenuGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE);
        if(mMenuItem != null) {
	  mMenuItem.setVisible(mTopMenuGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE);
        }
        break;
      case TEXT:
        // Unlike NAME, TEXT sets the title from the text alone, without falling back to the name.
        mMenuItemGroup.setTitle(mTopMenuGroupNode.getAuiText());
        if(mMenuItem != null) {
          mMenuItem.setTitle(mTopMenuGroupNode.getAuiText());
        }
        break;
      default:
        break;
    }
  }

  @Override
  public final void onRemoved() {
    Log.v("public void onRemoved()");
    // The parent entry is removed through the parent group's controller before the submenu itself
    // is dropped.
    if(mMenuItem != null && mParentNode instanceof TopMenuGroupNode) {
      ((TopMenuGroupNode) mParentNode).getController().removeMenuItem(mMenuItem);
    }
    mTopMenuNode.getController().removeSubMenu(mSubMenu);
  }

  public MenuItem createMenuItem() {
    Log.v("public MenuItem createMenuItem()");
    // Post-increment: the first child gets Menu.FIRST, and each later child gets the next id.
    return mSubMenu.add(Menu.NONE, mNextItemId++, Menu.NONE, null);
  }

  public void removeMenuItem(MenuItem menuItem) {
    Log.v("public void removeMenuItem(menuItem='", menuItem, "')");
    // The id is unique within this submenu because the counter only grows.
    mSubMenu.removeItem(menuItem.getItemId());
  }

  @Override
  public void onDrawableRetrieved(final Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
    Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
    // A null drawable leaves both icons as they are.
    if(null != drawable) {
      mMenuItemGroup.setIcon(drawable);
      if(mMenuItem != null) {
	mMenuItem.setIcon(drawable);
      }
    }
  }

}
