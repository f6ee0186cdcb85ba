/*
 * Holds the four string attributes of the start menu (name, style, tag and text), each with a
 * has-flag. setAttribute stores the value and forwards it to AbstractNode, getAttribute and
 * hasAttribute read it back, and all other types fall through to the super class. No value is
 * converted, so what is set comes back unchanged.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Start menu of the user interface. No controller draws it; it holds its attributes.
 */
public final class StartMenuNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.NAME,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
    };

    /**
     * All four start empty, so getAttribute gives "" for an unset attribute, and only hasAttribute
     * tells an unset attribute from one set to empty.
     */
    private String mAuiName  = "";
    private String mAuiStyle = "";
    private String mAuiTag   = "";
    private String mAuiText  = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiName  = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag   = false;
    private boolean mHasAuiText  = false;

    public StartMenuNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public StartMenuNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.START_MENU;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // HIDDEN is not handled here, unlike in the group and command nodes, so a query for it
        // goes to the super class.
        switch (attr) {
            case NAME:
                return mHasAuiName;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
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
            case NAME:
                return mAuiName;
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            default:
                return super.getAttribute(attr);
        }
    }

    /**
     * Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Setting the same type twice keeps the last value; the flag was already true and stays
        // so.
        switch (attr) {
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            default:
                break;
        }

        // This is called for the four listed types as well as unlisted ones, so the super class
        // receives every set.
        super.setAttribute(attr, value);
    }
}
