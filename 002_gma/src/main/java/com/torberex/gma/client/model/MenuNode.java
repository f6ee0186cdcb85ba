/*
 * Holds the attribute state of a menu node in the node tree and chooses the controller that
 * presents it. Attribute strings arrive through setAttribute, are parsed into typed fields each
 * paired with a has-flag, and are returned as strings by getAttribute. MenuStyle maps style
 * strings to constants. onAdded creates the first controller from the style and from whether the
 * parent holds a FormNode child. refreshController later repeats that choice, replaces the
 * controller only when its class must change, and then updates the child action controllers.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionContainerController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.DialogMenuController;
import com.torberex.gma.client.controllers.ListMenuController;
import com.torberex.gma.core.android.Log;

import java.util.HashMap;

/**
 * A menu in the node tree.
 */
public final class MenuNode extends AbstractNode implements IActionContainerNode
{
  /**
   * Menu styles keyed by the string used in attribute values; DIALOG, POPUP and WINMSG send the
   * menu to a DialogMenuController, DEFAULT does not.
   */
  public enum MenuStyle
  {
    DEFAULT("default"),
    DIALOG("dialog"),
    POPUP("popup"),
    WINMSG("winmsg");


    // ************************************************************************
    // *                            ATTRIBUTES                                *
    // ************************************************************************

    private static final HashMap<String, MenuStyle> mLookup;

    /**
     * Attribute string for this constant and also its key in mLookup, so the names must stay
     * distinct or a later constant overwrites an earlier one in the map.
     */
    private final String mDvmName;


    // ************************************************************************
    // *                            CONSTRUCTORS                              *
    // ************************************************************************

    static
    {
      // Filled in the enum's static initializer, which runs after every constant exists, so
      // values() is complete here; no other code in the enum writes to the map.
      mLookup = new HashMap<String, MenuStyle>();
      for (MenuStyle style : MenuStyle.values())
      {
        mLookup.put(style.getDvmName(), style);
      }
    }


    private MenuStyle(String dvmName)
    {
      mDvmName = dvmName;
    }


    // ************************************************************************
    // *                              ACCESSORS                               *
    // ************************************************************************

    public final String getDvmName()
    {
      return mDvmName;
    }


    // ************************************************************************
    // *                          SETTERS / GETTERS                           *
    // ************************************************************************

    public static MenuStyle fromDvmName(String name)
    {
      Log.v("public MenuStyle fromDvmName(name='", name, "')");

      // An unknown name, or null (HashMap accepts a null key and finds nothing), yields DEFAULT
      // rather than an error: "popup" gives POPUP, "toolbar" gives DEFAULT.
      MenuStyle menuStyle = mLookup.get(name);
      return (menuStyle == null ? MenuStyle.DEFAULT : menuStyle);
    }
  }


  // ************************************************************************
  // *                            ATTRIBUTES                                *
  // ************************************************************************

  /**
   * The list of AUI attributes for a Menu node.
   */
  private static final AbstractNode.AttributeType[] mAttributeTypes = new AbstractNode.AttributeType[]
  {
      AbstractNode.AttributeType.ACTIVE, AbstractNode.AttributeType.COMMENT, AbstractNode.AttributeType.HIDDEN,
      AbstractNode.AttributeType.IMAGE, AbstractNode.AttributeType.NAME, AbstractNode.AttributeType.PARENT,
      AbstractNode.AttributeType.POS_Y, AbstractNode.AttributeType.SELECTION, AbstractNode.AttributeType.STYLE,
      AbstractNode.AttributeType.TAG, AbstractNode.AttributeType.TEXT
  };

  /**
   * Each AUI attribute has a typed value field that holds a default until it is set, plus a
   * has-flag below that only setAttribute turns on; getAttribute returns the default even while
   * the flag is false.
   */
  private boolean mAuiActive = false;
  private String mAuiComment = "";
  private AbstractNode.Visibility mAuiHidden = AbstractNode.Visibility.VISIBLE;
  private String mAuiImage = "";
  private String mAuiName = "";
  private int mAuiParent = 0;
  private int mAuiPosY = 0;
  private String mAuiSelection = "";
  private MenuStyle mAuiStyle = MenuStyle.DEFAULT;
  private String mAuiTag = "";
  private String mAuiText = "";


  /**
   * Nothing in this class clears these flags, so once an attribute arrives hasAttribute keeps
   * answering true for it.
   */
  private boolean mHasAuiActive = false;
  private boolean mHasAuiComment = false;
  private boolean mHasAuiHidden = false;
  private boolean mHasAuiImage = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiParent = false;
  private boolean mHasAuiPosY = false;
  private boolean mHasAuiSelection = false;
  private boolean mHasAuiStyle = false;
  private boolean mHasAuiTag = false;
  private boolean mHasAuiText = false;

  /**
   * Changed only through setAlreadyAdded and read only through isAlreadyAdded; no other method in
   * this class consults it.
   */
  private boolean mAlreadyAdded = false;


  /**
   * Null until onAdded runs; refreshController replaces it when the style or the parent's children
   * call for another controller class.
   */
  private AbstractActionContainerController mActionContainerController;

  // ************************************************************************
  // *                            CONSTRUCTORS                              *
  // ************************************************************************

  /**
   * Create a MenuNode with the given attributes.
   * 
   * @param app the application
   * @param idRef the id of the NodeFactory
   * @param parent the parent
   */
  public MenuNode(Application app, int idRef, AbstractNode parent)
  {
    super(app, idRef, parent);
    Log.v("public MenuNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType()
  {
    return NodeType.MENU;
  }

  @Override
  public AttributeType[] getAttributeTypes()
  {
    return mAttributeTypes;
  }

  /**
   * Answers from the has-flags for the eleven menu attributes and passes any other attribute to
   * AbstractNode.
   */
  @Override
  public final boolean hasAttribute(AttributeType attr)
  {
    switch (attr)
    {
      case ACTIVE: { return mHasAuiActive; }
      case COMMENT: { return mHasAuiComment; }
      case HIDDEN: { return mHasAuiHidden; }
      case IMAGE: { return mHasAuiImage; }
      case NAME: { return mHasAuiName; }
      case PARENT: { return mHasAuiParent; }
      case POS_Y: { return mHasAuiPosY; }
      case SELECTION: { return mHasAuiSelection; }
      case STYLE: { return mHasAuiStyle; }
      case TAG: { return mHasAuiTag; }
      case TEXT: { return mHasAuiText; }
      default: { return super.hasAttribute(attr); }
    }
  }

  @Override
  public final String getAttribute(AttributeType attr)
  {
    switch (attr)
    {
      // Booleans go back as "1" or "0" and integers in decimal, matching the parsing in
      // setAttribute so a value survives a round trip.
      case ACTIVE: { return mAuiActive ? "1" : "0"; }
      case COMMENT: { return mAuiComment; }
      case HIDDEN: { return mAuiHidden.getDvmName(); }
      case IMAGE: { return mAuiImage; }
      case NAME: { return mAuiName; }
      case PARENT: { return Integer.toString(mAuiParent); }
      case POS_Y: { return Integer.toString(mAuiPosY); }
      case SELECTION: { return mAuiSelection; }
      case STYLE: { return mAuiStyle.getDvmName(); }
      case TAG: { return mAuiTag; }
      case TEXT: { return mAuiText; }
      default: { return super.getAttribute(attr); }
    }
  }

  @Override
  public void setAttribute(AttributeType attr, String value)
  {
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

    switch (attr)
    {
      // Any non-zero number counts as active, so "2" gives true and "0" false; a non-numeric value
      // makes Integer.parseInt throw NumberFormatException before the flag is set.
      case ACTIVE: { mAuiActive = Integer.parseInt(value) != 0; mHasAuiActive = true; break; }
      case COMMENT: { mAuiComment = value; mHasAuiComment = true; break; }
      case HIDDEN: { mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break; }
      case IMAGE: { mAuiImage = value; mHasAuiImage = true; break; }
      case NAME: { mAuiName = value; mHasAuiName = true; break; }
      case PARENT: { mAuiParent = Integer.parseInt(value); mHasAuiParent = true; break; }
      case POS_Y: { mAuiPosY = Integer.parseInt(value); mHasAuiPosY = true; break; }
      case SELECTION: { mAuiSelection = value; mHasAuiSelection = true; break; }
      // Unknown style strings fall back to DEFAULT through fromDvmName, and the has-flag is still
      // set.
      case STYLE: { mAuiStyle = MenuStyle.fromDvmName(value); mHasAuiStyle = true; break; }
      case TAG: { mAuiTag = value; mHasAuiTag = true; break; }
      case TEXT: { mAuiText = value; mHasAuiText = true; break; }
      default: { break; }
    }

    // Called for every attribute, including those this switch ignores, so AbstractNode sees each
    // value after the local fields are updated.
    super.setAttribute(attr, value);
  }


  // ************************************************************************
  // *                          SETTERS / GETTERS                           *
  // ************************************************************************

  public final boolean isAuiActive() { return mAuiActive; }
  public final String getAuiComment() { return mAuiComment; }
  public final Visibility getAuiHidden() { return mAuiHidden; }
  public final String getAuiImage() { return mAuiImage; }
  @Override public final String getAuiName() { return mAuiName; }
  public final int getAuiParent() { return mAuiParent; }
  public final int getAuiPosY() { return mAuiPosY; }
  public final String getAuiSelection() { return mAuiSelection; }
  public final MenuStyle getAuiStyle() { return mAuiStyle; }
  public final String getAuiTag() { return mAuiTag; }
  public final String getAuiText() { return mAuiText; }

  public final boolean hasAuiActive() { return mHasAuiActive; }
  public final boolean hasAuiComment() { return mHasAuiComment; }
  public final boolean hasAuiHidden() { return mHasAuiHidden; }
  public final boolean hasAuiImage() { return mHasAuiImage; }
  @Override public final boolean hasAuiName() { return mHasAuiName; }
  public final boolean hasAuiParent() { return mHasAuiParent; }
  public final boolean hasAuiPosY() { return mHasAuiPosY; }
  public final boolean hasAuiSelection() { return mHasAuiSelection; }
  public final boolean hasAuiStyle() { return mHasAuiStyle; }
  public final boolean hasAuiTag() { return mHasAuiTag; }
  public final boolean hasAuiText() { return mHasAuiText; }

  public final boolean isAlreadyAdded() { return mAlreadyAdded; }
  public void setAlreadyAdded(boolean value)
  {
    Log.v("public void setAlreadyAdded(value='", value, "')");

    mAlreadyAdded = value;
  }

  @Override
  public final void onAdded()
  {
    Log.v("public void onAdded()");

    // Sub-dialogs are not allowed in navigator windows.
    WindowNode wn = getAncestor(WindowNode.class);
    if (wn != null && wn.getAuiWindowType() == WindowType.NAVIGATOR)
    {
      wn.getApplication().throwUnsupportedOperationException("Sub-dialogs are not allowed in navigator windows");
    }

    // Check if the menu node is a sub-dialog
    if (hasAuiStyle() && (getAuiStyle() == MenuStyle.DIALOG || getAuiStyle() == MenuStyle.WINMSG ||
        getAuiStyle() == MenuStyle.POPUP))
    {
      // Dialog, winmsg and popup styles all share one dialog controller; any other style, or no
      // style at all, takes the branch below.
      mActionContainerController = new DialogMenuController(this);
    }
    else
    {
      // Note : check if in a form below or not
      if (getParent() != null &&
          getParent().getFirstChild(FormNode.class) != null)
      {
        // Nodes contained in a form below go into an ActionBar
        mActionContainerController = new ActionBarMenuController(this);
      }
      else
      {
        // Chosen when the node has no parent or the parent has no FormNode child.
        mActionContainerController = new ListMenuController(this);
      }
    }
  }

  @Override
  public final AbstractActionContainerController getController()
  {
    // Returns null until onAdded has chosen a controller.
    return mActionContainerController;
  }

  /**
   * Repeats the onAdded choice for the current attributes but keeps the existing controller when
   * its class already fits. Without a dialog style the parent must be non-null, since getParent()
   * is dereferenced directly here.
   */
  public final void refreshController()
  {
    Log.v("public void refreshController()");

    boolean controllerRefreshed = false;

    if (hasAuiStyle() && (getAuiStyle() == MenuStyle.DIALOG || getAuiStyle() == MenuStyle.WINMSG ||
        getAuiStyle() == MenuStyle.POPUP))
    {
      if (!(mActionContainerController instanceof DialogMenuController))
      {
        mActionContainerController = new DialogMenuController(this);
        controllerRefreshed = true;
      }
    }
    else
    {
      // Note : check if in a form below or not
      if(getParent().getFirstChild(FormNode.class) != null)
      {
        // Nodes contained in a form below go into an ActionBar
        if (!(mActionContainerController instanceof ActionBarMenuController))
        {
          // Moving from list presentation to the action bar first detaches the list controller's
          // view from its parent; switching to a dialog or list controller does no such removal.
          if(mActionContainerController instanceof ListMenuController)
          {
            ((ListMenuController)mActionContainerController).removeViewFromParent(this, 
                      ((ListMenuController)mActionContainerController).getView());
          }
          mActionContainerController = new ActionBarMenuController(this);
          controllerRefreshed = true;
        }
      }
      else
      {
        if (!(mActionContainerController instanceof ListMenuController))
        {
          mActionContainerController = new ListMenuController(this);
          controllerRefreshed = true;
        }
      }
    }

    // update the actions
    if (controllerRefreshed)
    {
      // Runs only after a swap, so the children's controllers and this node's attributes are
      // brought in line with the new controller; when nothing changed, both steps are skipped.
      for (MenuActionNode action : getChildren(MenuActionNode.class))
      {
        action.refreshController();
      }

      resetAttributes();

    }
  }

  @Override
  public IMenuActionNode getActionNode(String actionName)
  {
    // Scans IMenuActionNode children in getChildren order and returns the first whose qualified
    // name equals actionName; returns null if none matches or actionName is null.
    for (IMenuActionNode action : getChildren(IMenuActionNode.class))
    {
      if (action.getQualifiedActionName().equals(actionName))
      {
        return action;
      }
    }
    return null;
  }

  @Override
  public boolean containsActionWithImage()
  {
    Log.v("public boolean containsActionWithImage()");

    // Checks only MenuActionNode children, whereas getActionNode scans the wider IMenuActionNode
    // type; stops at the first child that has an image set.
    for (MenuActionNode action : getChildren(MenuActionNode.class))
    {
      if (action.hasAuiImage())
      {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isActive()
  {
    // Same value as isAuiActive: false until an ACTIVE attribute arrives.
    return mAuiActive;
  }
}
