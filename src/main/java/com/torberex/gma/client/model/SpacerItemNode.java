package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.SpacerItemController;
import com.torberex.gma.core.android.Log;

/**
 * The data model of the SPACER_ITEM node.
 */
public final class SpacerItemNode extends AbstractNode {
  /**
   * A spacer carries only NAME and TAG. Every other type goes to the superclass in the three
   * attribute methods.
   */
  private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    AttributeType.NAME,
    AttributeType.TAG,
  };

  // AUI attributes:
  private String                 mAuiName = "";
  private String                 mAuiTag = "";

  // AUI attribute flags:
  private boolean                mHasAuiName = false;
  private boolean                mHasAuiTag = false;

  /**
   * Null until onAdded runs, so getController returns null before then.
   */
  private AbstractController     mController;

  /**
   * Constructor.
   *
   * @param application
   *     The application object.
   * @param idRef
   *     The node id.
   * @param parent
   *     the parent.
   */
  public SpacerItemNode(final Application application, final int idRef, final AbstractNode parent) {
    super(application, idRef, parent);

    Log.v("public SpacerItemNode(app='", application, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.SPACER_ITEM;
  }

  @Override
  public AttributeType[] getAttributeTypes() {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(final AttributeType type) {
    switch(type) {
      case NAME:
        return mHasAuiName;

      case TAG:
        return mHasAuiTag;

      default:
        break;
    }

    return super.hasAttribute(type);
  }

  @Override
  public final String getAttribute(final AttributeType type) {
    switch(type) {
      case NAME:
        return mAuiName;

      case TAG:
        return mAuiTag;

      default:
        break;
    }

    return super.getAttribute(type);
  }

  /**
   * Name and tag are stored as given, then every attribute is forwarded to the superclass.
   */
  @Override
  public void setAttribute(final AttributeType type, final String value) {
    Log.v("public void setAttribute(attr='", type, "', value='", value, "')");

    switch(type) {
      case NAME:
        mAuiName = value;
        mHasAuiName = true;
        break;

      case TAG:
        mAuiTag = value;
        mHasAuiTag = true;
        break;

      default:
        break;
    }

    super.setAttribute(type, value);
  }

  /**
   * Getter.
   *
   * @return the name attribute.
   */
  public final String getAuiName() {
    return mAuiName;
  }

  /**
   * Getter.
   *
   * @return the tag attribute.
   */
  public final String getAuiTag() {
    return mAuiTag;
  }

  /**
   * @return true if there is a name attribute  in the document.
   */
  public final boolean hasAuiName() {
    return mHasAuiName;
  }

  /**
   * @return true if there is a tag attribute  in the document.
   */
  public final boolean hasAuiTag() {
    return mHasAuiTag;
  }

  /**
   * Each call builds a new controller and replaces the previous one.
   */
  @Override
  public final void onAdded() {
    Log.v("public void onAdded()");
    mController = new SpacerItemController(this);
  }

  @Override
  public AbstractController getController() {
    return mController;
  }

  /**
   * Both layout flags are fixed at 32, whatever attributes are set.
   */
  public int getWidthLayoutFlags() {
    return 32;
  }

  public int getHeightLayoutFlags() {
    return 32;
  }
}
