/*
 * Holds the display attributes of a message node in the node tree and creates its controller.
 * Attribute strings come in through setAttribute, are parsed into typed fields each paired with a
 * has-flag, and are returned as strings by getAttribute. Attributes this class does not handle go
 * to AbstractNode. onAdded builds a MessageController only when the node is not inside a navigator
 * window, so getController can return null.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.MessageController;
import com.torberex.gma.core.android.Log;

/**
 * A message in the node tree.
 */
public final class MessageNode extends AbstractNode
{
  // ************************************************************************
  // *                            ATTRIBUTES                                *
  // ************************************************************************

  /**
   * The list of AUI attributes for a Message node.
   */
  private static final AbstractNode.AttributeType[] mAttributeTypes = new AbstractNode.AttributeType[]
  {
      AbstractNode.AttributeType.BLINK, AbstractNode.AttributeType.BOLD, AbstractNode.AttributeType.COLOR,
      AbstractNode.AttributeType.COUNT, AbstractNode.AttributeType.DIM, AbstractNode.AttributeType.GRID_HEIGHT,
      AbstractNode.AttributeType.GRID_WIDTH, AbstractNode.AttributeType.HEIGHT, AbstractNode.AttributeType.IS_PASSWORD,
      AbstractNode.AttributeType.NAME, AbstractNode.AttributeType.POS_X, AbstractNode.AttributeType.POS_Y,
      AbstractNode.AttributeType.REVERSE, AbstractNode.AttributeType.STYLE, AbstractNode.AttributeType.TAG,
      AbstractNode.AttributeType.TEXT, AbstractNode.AttributeType.TYPE, AbstractNode.AttributeType.UNDERLINE,
      AbstractNode.AttributeType.WIDTH
  };

  /**
   * Typed values start at defaults that getAttribute reports even before any attribute arrives:
   * grid sizes default to 1, color to BLACK, and height and width to a default SizeAttribute.
   */
  private boolean mAuiBlink = false;
  private boolean mAuiBold = false;
  private AbstractNode.Color mAuiColor = AbstractNode.Color.BLACK;
  private int mAuiCount = 0;
  private boolean mAuiDim = false;
  private int mAuiGridHeight = 1;
  private int mAuiGridWidth = 1;
  private SizeAttribute mAuiHeight = new SizeAttribute();
  private boolean mAuiIsPassword = false;
  private String mAuiName = "";
  private int mAuiPosX = 0;
  private int mAuiPosY = 0;
  private boolean mAuiReverse = false;
  private String mAuiStyle = "";
  private String mAuiTag = "";
  private String mAuiText = "";
  private String mAuiType = "";
  private boolean mAuiUnderline = false;
  private SizeAttribute mAuiWidth = new SizeAttribute();

  /**
   * Only setAttribute sets these flags and this class never clears them, so hasAttribute can tell
   * a received value from a default it happens to equal, such as a COUNT of 0.
   */
  private boolean mHasAuiBlink = false;
  private boolean mHasAuiBold = false;
  private boolean mHasAuiColor = false;
  private boolean mHasAuiCount = false;
  private boolean mHasAuiDim = false;
  private boolean mHasAuiGridHeight = false;
  private boolean mHasAuiGridWidth = false;
  private boolean mHasAuiHeight = false;
  private boolean mHasAuiIsPassword = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiPosX = false;
  private boolean mHasAuiPosY = false;
  private boolean mHasAuiReverse = false;
  private boolean mHasAuiStyle = false;
  private boolean mHasAuiTag = false;
  private boolean mHasAuiText = false;
  private boolean mHasAuiType = false;
  private boolean mHasAuiUnderline = false;
  private boolean mHasAuiWidth = false;

  /**
   * Stays null before onAdded and whenever the node sits inside a navigator window.
   */
  private MessageController mMessageController;

  // ************************************************************************
  // *                            CONSTRUCTORS                              *
  // ************************************************************************

  /**
   * Create a MessageNode with the given attributes.
   * 
   * @param app the application
   * @param idRef the id of the NodeFactory
   * @param parent the parent
   */
  public MessageNode(Application app, int idRef, AbstractNode parent)
  {
    super(app, idRef, parent);
    Log.v("public MessageNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType()
  {
    return NodeType.MESSAGE;
  }

  @Override
  public AttributeType[] getAttributeTypes()
  {
    return mAttributeTypes;
  }

  /**
   * The nineteen attributes listed in mAttributeTypes are answered from local flags; any other
   * attribute goes to AbstractNode.
   */
  @Override
  public final boolean hasAttribute(AttributeType attr)
  {
    switch (attr)
    {
      case BLINK: { return mHasAuiBlink; }
      case BOLD: { return mHasAuiBold; }
      case COLOR: { return mHasAuiColor; }
      case COUNT: { return mHasAuiCount; }
      case DIM: { return mHasAuiDim; }
      case GRID_HEIGHT: { return mHasAuiGridHeight; }
      case GRID_WIDTH: { return mHasAuiGridWidth; }
      case HEIGHT: { return mHasAuiHeight; }
      case IS_PASSWORD: { return mHasAuiIsPassword; }
      case NAME: { return mHasAuiName; }
      case POS_X: { return mHasAuiPosX; }
      case POS_Y: { return mHasAuiPosY; }
      case REVERSE: { return mHasAuiReverse; }
      case STYLE: { return mHasAuiStyle; }
      case TAG: { return mHasAuiTag; }
      case TEXT: { return mHasAuiText; }
      case TYPE: { return mHasAuiType; }
      case UNDERLINE: { return mHasAuiUnderline; }
      case WIDTH: { return mHasAuiWidth; }
      default: { return super.hasAttribute(attr); }
    }
  }

  @Override
  public final String getAttribute(AttributeType attr)
  {
    switch (attr)
    {
      // Boolean attributes go out as "1" or "0" so they survive a round trip through setAttribute,
      // where any non-zero number reads as true.
      case BLINK: { return mAuiBlink ? "1" : "0"; }
      case BOLD: { return mAuiBold ? "1" : "0"; }
      case COLOR: { return mAuiColor.getDvmName(); }
      case COUNT: { return Integer.toString(mAuiCount); }
      case DIM: { return mAuiDim ? "1" : "0"; }
      case GRID_HEIGHT: { return Integer.toString(mAuiGridHeight); }
      case GRID_WIDTH: { return Integer.toString(mAuiGridWidth); }
      // Sizes are rendered through SizeAttribute.toString, the counterpart of the
      // SizeAttribute(String) constructor used in setAttribute.
      case HEIGHT: { return mAuiHeight.toString(); }
      case IS_PASSWORD: { return mAuiIsPassword ? "1" : "0"; }
      case NAME: { return mAuiName; }
      case POS_X: { return Integer.toString(mAuiPosX); }
      case POS_Y: { return Integer.toString(mAuiPosY); }
      case REVERSE: { return mAuiReverse ? "1" : "0"; }
      case STYLE: { return mAuiStyle; }
      case TAG: { return mAuiTag; }
      case TEXT: { return mAuiText; }
      case TYPE: { return mAuiType; }
      case UNDERLINE: { return mAuiUnderline ? "1" : "0"; }
      case WIDTH: { return mAuiWidth.toString(); }
      default: { return super.getAttribute(attr); }
    }
  }

  @Override
  public void setAttribute(AttributeType attr, String value)
  {
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

    switch (attr)
    {
      // Integer.parseInt accepts only decimal integers, so "1" turns blinking on, "0" turns it
      // off, and a value like "yes" throws NumberFormatException, leaving both the value and its
      // flag unchanged.
      case BLINK: { mAuiBlink = Integer.parseInt(value) != 0; mHasAuiBlink = true; break; }
      case BOLD: { mAuiBold = Integer.parseInt(value) != 0; mHasAuiBold = true; break; }
      // Color text is mapped through Color.fromDvmName, and the has-flag is set whatever that
      // mapping returns.
      case COLOR: { mAuiColor = Color.fromDvmName(value); mHasAuiColor = true; break; }
      case COUNT: { mAuiCount = Integer.parseInt(value); mHasAuiCount = true; break; }
      case DIM: { mAuiDim = Integer.parseInt(value) != 0; mHasAuiDim = true; break; }
      case GRID_HEIGHT: { mAuiGridHeight = Integer.parseInt(value); mHasAuiGridHeight = true; break; }
      case GRID_WIDTH: { mAuiGridWidth = Integer.parseInt(value); mHasAuiGridWidth = true; break; }
      // Each HEIGHT or WIDTH value builds a new SizeAttribute and replaces the previous object
      // instead of changing it, so a reference obtained earlier from getAuiHeight keeps the old
      // size.
      case HEIGHT: { mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break; }
      case IS_PASSWORD: { mAuiIsPassword = Integer.parseInt(value) != 0; mHasAuiIsPassword = true; break; }
      case NAME: { mAuiName = value; mHasAuiName = true; break; }
      case POS_X: { mAuiPosX = Integer.parseInt(value); mHasAuiPosX = true; break; }
      case POS_Y: { mAuiPosY = Integer.parseInt(value); mHasAuiPosY = true; break; }
      case REVERSE: { mAuiReverse = Integer.parseInt(value) != 0; mHasAuiReverse = true; break; }
      // Style, tag, text and type are stored exactly as received, empty strings included.
      case STYLE: { mAuiStyle = value; mHasAuiStyle = true; break; }
      case TAG: { mAuiTag = value; mHasAuiTag = true; break; }
      case TEXT: { mAuiText = value; mHasAuiText = true; break; }
      case TYPE: { mAuiType = value; mHasAuiType = true; break; }
      case UNDERLINE: { mAuiUnderline = Integer.parseInt(value) != 0; mHasAuiUnderline = true; break; }
      case WIDTH: { mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break; }
      default: { break; }
    }

    // Runs for every attribute after the local parsing, so AbstractNode also receives the values
    // this class handles.
    super.setAttribute(attr, value);
  }


  // ************************************************************************
  // *                          SETTERS / GETTERS                           *
  // ************************************************************************

  public final boolean isAuiBlink() { return mAuiBlink; }
  public final boolean isAuiBold() { return mAuiBold; }
  public final Color getAuiColor() { return mAuiColor; }
  public final int getAuiCount() { return mAuiCount; }
  public final boolean isAuiDim() { return mAuiDim; }
  public final int getAuiGridHeight() { return mAuiGridHeight; }
  public final int getAuiGridWidth() { return mAuiGridWidth; }
  public final SizeAttribute getAuiHeight() { return mAuiHeight; }
  public final boolean isAuiIsPassword() { return mAuiIsPassword; }
  public final String getAuiName() { return mAuiName; }
  public final int getAuiPosX() { return mAuiPosX; }
  public final int getAuiPosY() { return mAuiPosY; }
  public final boolean isAuiReverse() { return mAuiReverse; }
  public final String getAuiStyle() { return mAuiStyle; }
  public final String getAuiTag() { return mAuiTag; }
  public final String getAuiText() { return mAuiText; }
  public final String getAuiType() { return mAuiType; }
  public final boolean isAuiUnderline() { return mAuiUnderline; }
  public final SizeAttribute getAuiWidth() { return mAuiWidth; }

  public final boolean hasAuiBlink() { return mHasAuiBlink; }
  public final boolean hasAuiBold() { return mHasAuiBold; }
  public final boolean hasAuiColor() { return mHasAuiColor; }
  public final boolean hasAuiCount() { return mHasAuiCount; }
  public final boolean hasAuiDim() { return mHasAuiDim; }
  public final boolean hasAuiGridHeight() { return mHasAuiGridHeight; }
  public final boolean hasAuiGridWidth() { return mHasAuiGridWidth; }
  public final boolean hasAuiHeight() { return mHasAuiHeight; }
  public final boolean hasAuiIsPassword() { return mHasAuiIsPassword; }
  public final boolean hasAuiName() { return mHasAuiName; }
  public final boolean hasAuiPosX() { return mHasAuiPosX; }
  public final boolean hasAuiPosY() { return mHasAuiPosY; }
  public final boolean hasAuiReverse() { return mHasAuiReverse; }
  public final boolean hasAuiStyle() { return mHasAuiStyle; }
  public final boolean hasAuiTag() { return mHasAuiTag; }
  public final boolean hasAuiText() { return mHasAuiText; }
  public final boolean hasAuiType() { return mHasAuiType; }
  public final boolean hasAuiUnderline() { return mHasAuiUnderline; }
  public final boolean hasAuiWidth() { return mHasAuiWidth; }

  @Override
  public final void onAdded()
  {
    Log.v("public void onAdded()");

    // A message with no WindowNode ancestor still gets a controller; only a navigator window
    // ancestor prevents it.
    WindowNode wn = getAncestor(WindowNode.class);
    if (wn == null || wn.getAuiWindowType() != WindowType.NAVIGATOR)
    {
      mMessageController = new MessageController(this);
    }
  }

  @Override
  public MessageController getController()
  {
    // Null when onAdded has not run, or when it skipped creation because of a navigator window.
    return mMessageController;
  }
}
