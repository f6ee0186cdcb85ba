/*
 * Binds one command node of a top menu to an Android MenuItem in its parent group's submenu, and
 * keeps the item's title, visibility, enabled state and icon in step with the node. The
 * constructor gets a fresh item from the parent group controller, registers itself as click
 * listener, and then applies the node's attributes through setAllAttributes. Icons arrive later
 * through onDrawableRetrieved from the drawable factory. When the default color style is applied,
 * the image is requested again on the input handler. A click fires an action event for the node
 * and closes the navigation drawer.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MenuItem;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TopMenuCommandNode;
import com.torberex.gma.client.model.TopMenuGroupNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

public class TopMenuCommandController extends AbstractActionController implements IDrawableRequester, MenuItem.OnMenuItemClickListener {

  private MenuItem mMenuItem;

  private TopMenuGroupNode mTopMenuGroupNode;
  private TopMenuCommandNode mTopMenuCommandNode;

  public TopMenuCommandController(TopMenuCommandNode topMenuCommandNode) {
    super(topMenuCommandNode);
    Log.v("public TopMenuCommandController(topMenuCommandNode='", topMenuCommandNode, "')");
    mTopMenuCommandNode = topMenuCommandNode;

    // The parent is cast without a check, so a command node must sit directly under a group node
    // or the constructor throws ClassCastException.
    mTopMenuGroupNode = (TopMenuGroupNode) mTopMenuCommandNode.getParent();

    // The item id comes from the group controller's counter, so it is unique only within that
    // group's submenu.
    mMenuItem = mTopMenuGroupNode.getController().createMenuItem();

    mMenuItem.setOnMenuItemClickListener(this);

    // Must run after mMenuItem is assigned, because onSetAttribute writes to the item.
    setAllAttributes(mTopMenuCommandNode);

  }

  public MenuItem getMenuItem() {
    return mMenuItem;
  }

  @Override
  public MenuItem getComponent() {
    return getMenuItem();
  }

  @Override
  public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

    super.onUpdateStyles(stylePseudoSelectors);

    // Captured so the nested Runnable can pass this controller as the drawable requester, since
    // inside it this refers to the Runnable.
    final TopMenuCommandController topMenuCommandController = this;
    getStylesManager().apply(new OnStyleChangedListener() {

      @Override
      public void onDefaultTTFColorChanged(final StylesManager.Status status, int colorId, StyleHelper.From from) {
        Log.v("public void onDefaultTTFColorChanged(status='", status, "', colorId='", colorId, "')");
        // The callback hops to the UI thread and from there posts to the input handler; if that
        // handler is null, no image is requested.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Handler dvmHandler = getActivity().getCurrentApplication().getDvmInputHandler();
            if(dvmHandler != null) {
              dvmHandler.post(new Runnable() {
                @Override public void run() {
                  boolean isFinish = getActivity().isFinishing();
                  // The reload is skipped when the activity is finishing or the style did not
                  // apply with status OK.
                  if (!isFinish && status == StylesManager.Status.OK) {
                    String image = mTopMenuCommandNode.getAuiImage();
                    if (!image.isEmpty()) {
                      // Passing null keeps the current icon, because onDrawableRetrieved only sets
                      // non-null drawables.
                      onDrawableRetrieved(null, DrawableFactory.LoadedBy.INIT);
                      mTopMenuCommandNode.getApplication()
                                         .getDrawableFactory()
                                         .build(topMenuCommandController, mTopMenuCommandNode)
                                         .setUri(UriHelper.parseAndCleanUri(image))
                                         .setWidth(Application.MENU_ICON_SIZE)
                                         .setHeight(Application.MENU_ICON_SIZE)
                                         .fire();
                    }
                  }
                }
              });
            }
          }
        });
      }
    }, mTopMenuCommandNode, mMenuItem, TopMenuCommandNode.class, StylesManager.Style.DEFAULTTTF_COLOR);
  }

  @Override
  public final void onSetAttribute(AbstractNode.AttributeType attributeType) {

    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

    switch (attributeType) {
      case HIDDEN:
        // Any visibility other than VISIBLE hides the item.
        mMenuItem.setVisible(mTopMenuCommandNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE);
        break;
      case NAME:
        // Text takes priority over name; for example, a node named "save" with no text shows
        // "save".
        String text = (mTopMenuCommandNode.hasAuiText()) ? mTopMenuCommandNode.getAuiText() : mTopMenuCommandNode.getAuiName();
        mMenuItem.setTitle(text);
        // Without an explicit image, a default icon is looked up by the node's action name.
        if (!mTopMenuCommandNode.hasAuiImage()) {
          fetchDefaultActionImageWithName(mTopMenuCommandNode, mTopMenuCommandNode.getActionName());
        }
        break;
      case TEXT:
        text = (mTopMenuCommandNode.hasAuiText()) ? mTopMenuCommandNode.getAuiText() : mTopMenuCommandNode.getAuiName();
        mMenuItem.setTitle(text);
        break;
      case ACTION_ACTIVE:
        mMenuItem.setEnabled(mTopMenuCommandNode.isActionActive());
        break;
      case IMAGE:
        String image = mTopMenuCommandNode.getAuiImage();
        // An empty image string leaves the icon unchanged.
        if (!image.isEmpty()) {
          onDrawableRetrieved(null, DrawableFactory.LoadedBy.INIT);
          mTopMenuCommandNode.getApplication()
                            .getDrawableFactory()
                            .build(this, mTopMenuCommandNode)
                            .setUri(UriHelper.parseAndCleanUri(image))
                            .setWidth(Application.MENU_ICON_SIZE)
                            .setHeight(Application.MENU_ICON_SIZE)
                            .fire();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public final void onRemoved() {
    Log.v("public void onRemoved()");
    // Removal goes through the parent group, which drops the item from its submenu by id.
    mTopMenuGroupNode.getController().removeMenuItem(mMenuItem);
  }

  public void triggerAction() {
    Log.v("public void triggerAction()");
    new ActionEvent(mTopMenuCommandNode).fire();
  }

  @Override
  public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
    Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
    // A null drawable is ignored, so a placeholder or failed load never clears an existing icon.
    if (null != drawable) {
      mMenuItem.setIcon(drawable);
    }
  }

  @Override
  void setItemVisible(boolean visible) {
    mMenuItem.setVisible(visible);
  }

  @Override
  void setItemVisiblePermanently(boolean visiblePermanently) {
    // A menu item has only plain visibility, so permanent visibility maps straight onto it.
    setItemVisible(visiblePermanently);
  }

  @Override
  public Drawable getImageDrawable() {
    return mMenuItem.getIcon();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    Log.v("public boolean onMenuItemClick(item='", item, "')");
    triggerAction();

    UserInterfaceNode uiNode = mTopMenuCommandNode.getAncestor(UserInterfaceNode.class);
    // Each link is checked because the UI node, its controller or its drawer may be absent.
    if(uiNode != null && uiNode.getController() != null && uiNode.getController().getDrawerLayout() != null){
      uiNode.getController().getDrawerLayout().closeDrawers();
    }

    // Returning false leaves the click unconsumed after the action has fired, so the menu's
    // default handling still runs.
    return false;
  }

}
