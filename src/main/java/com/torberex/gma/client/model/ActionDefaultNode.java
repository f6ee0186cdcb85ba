/*
 * Stores eleven action attributes, each in a typed field paired with a has-flag. setAttribute
 * fills the field and flag for a listed type, hasAttribute reports the flag and getAttribute the
 * field, and each of the three hands any other type to AbstractNode. Values stay strings except
 * DEFAULT_VIEW, which is converted through ViewType in both directions. Within this class the
 * fields are read only through these three methods.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Default decoration of an action (text, image, accelerators) as declared for the whole user
 * interface. No controller draws it; it holds its attributes for the nodes that read them.
 */
public final class ActionDefaultNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACCELERATOR_NAME,
        AttributeType.ACCELERATOR_NAME2,
        AttributeType.ACCELERATOR_NAME3,
        AttributeType.ACCELERATOR_NAME4,
        AttributeType.COMMENT,
        AttributeType.CONTEXT_MENU,
        AttributeType.DEFAULT_VIEW,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.TEXT,
        AttributeType.VALIDATE,
    };

    /**
     * Unset string attributes read as "", so getAttribute cannot tell an unset attribute from one
     * set to ""; only hasAttribute makes that distinction.
     */
    private String   mAuiAcceleratorName  = "";
    private String   mAuiAcceleratorName2 = "";
    private String   mAuiAcceleratorName3 = "";
    private String   mAuiAcceleratorName4 = "";
    private String   mAuiComment          = "";
    private String   mAuiContextMenu      = "";
    /**
     * Before any DEFAULT_VIEW arrives, getAttribute returns the getDvmName text of
     * SHOW_IF_NO_EXPLICIT_VIEW while hasAttribute still reports false.
     */
    private ViewType mAuiDefaultView      = ViewType.SHOW_IF_NO_EXPLICIT_VIEW;
    private String   mAuiImage            = "";
    private String   mAuiName             = "";
    private String   mAuiText             = "";
    private String   mAuiValidate         = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiAcceleratorName  = false;
    /**
     * Each flag pairs with the value field of the same name above, and setAttribute writes both in
     * the same case, value first.
     */
    private boolean mHasAuiAcceleratorName2 = false;
    private boolean mHasAuiAcceleratorName3 = false;
    private boolean mHasAuiAcceleratorName4 = false;
    private boolean mHasAuiComment          = false;
    private boolean mHasAuiContextMenu      = false;
    private boolean mHasAuiDefaultView      = false;
    private boolean mHasAuiImage            = false;
    private boolean mHasAuiName             = false;
    private boolean mHasAuiText             = false;
    private boolean mHasAuiValidate         = false;

    public ActionDefaultNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ActionDefaultNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.ACTION_DEFAULT;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Must cover the same types as mAttributeTypes and getAttribute; a listed type missing
        // here would fall through to super.hasAttribute instead of reading its flag.
        switch (attr) {
            case ACCELERATOR_NAME:
                return mHasAuiAcceleratorName;
            case ACCELERATOR_NAME2:
                return mHasAuiAcceleratorName2;
            case ACCELERATOR_NAME3:
                return mHasAuiAcceleratorName3;
            case ACCELERATOR_NAME4:
                return mHasAuiAcceleratorName4;
            case COMMENT:
                return mHasAuiComment;
            case CONTEXT_MENU:
                return mHasAuiContextMenu;
            case DEFAULT_VIEW:
                return mHasAuiDefaultView;
            case IMAGE:
                return mHasAuiImage;
            case NAME:
                return mHasAuiName;
            case TEXT:
                return mHasAuiText;
            case VALIDATE:
                return mHasAuiValidate;
            default:
                return super.hasAttribute(attr);
        }
    }

    /**
     * Returns the stored value even when the attribute was never set.
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            case ACCELERATOR_NAME:
                return mAuiAcceleratorName;
            case ACCELERATOR_NAME2:
                return mAuiAcceleratorName2;
            case ACCELERATOR_NAME3:
                return mAuiAcceleratorName3;
            case ACCELERATOR_NAME4:
                return mAuiAcceleratorName4;
            case COMMENT:
                return mAuiComment;
            case CONTEXT_MENU:
                return mAuiContextMenu;
            case DEFAULT_VIEW:
                // Turned back into text with getDvmName, so DEFAULT_VIEW is returned as a string
                // like the other attributes.
                return mAuiDefaultView.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case TEXT:
                return mAuiText;
            case VALIDATE:
                return mAuiValidate;
            default:
                // Types outside this node's list, such as ACTIVE or HIDDEN, are answered by
                // AbstractNode.
                return super.getAttribute(attr);
        }
    }

    /**
     * Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case ACCELERATOR_NAME:
                mAuiAcceleratorName = value;
                mHasAuiAcceleratorName = true;
                break;
            case ACCELERATOR_NAME2:
                mAuiAcceleratorName2 = value;
                mHasAuiAcceleratorName2 = true;
                break;
            case ACCELERATOR_NAME3:
                mAuiAcceleratorName3 = value;
                mHasAuiAcceleratorName3 = true;
                break;
            case ACCELERATOR_NAME4:
                mAuiAcceleratorName4 = value;
                mHasAuiAcceleratorName4 = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case CONTEXT_MENU:
                mAuiContextMenu = value;
                mHasAuiContextMenu = true;
                break;
            case DEFAULT_VIEW:
                // If ViewType.fromDvmName throws, neither the field nor the flag changes, and
                // super.setAttribute below is never reached.
                mAuiDefaultView = ViewType.fromDvmName(value);
                mHasAuiDefaultView = true;
                break;
            case IMAGE:
                mAuiImage = value;
                mHasAuiImage = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            case VALIDATE:
                mAuiValidate = value;
                mHasAuiValidate = true;
                break;
            // Unlisted types leave this node's fields untouched but still go on to
            // super.setAttribute.
            default:
                break;
        }

        // Runs after the field and flag are updated, so while super runs, this node's getAttribute
        // and hasAttribute already report the new value.
        super.setAttribute(attr, value);
    }
}
