package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Link from a record view to one of its fields. No controller draws it; it holds its attributes.
 */
public final class LinkNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.COL_NAME,
        AttributeType.FIELD_ID_REF,
    };

    private String mAuiColName    = "";
    private int    mAuiFieldIdRef = 0;

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiColName    = false;
    private boolean mHasAuiFieldIdRef = false;

    public LinkNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public LinkNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.LINK;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case COL_NAME:
                return mHasAuiColName;
            case FIELD_ID_REF:
                return mHasAuiFieldIdRef;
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
            case COL_NAME:
                return mAuiColName;
            case FIELD_ID_REF:
                return Integer.toString(mAuiFieldIdRef);
            default:
                return super.getAttribute(attr);
        }
    }

    /**
     * Numeric and boolean values go through Integer.parseInt, so a non-numeric value throws
     * before the has-flag is set. Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case COL_NAME:
                mAuiColName = value;
                mHasAuiColName = true;
                break;
            case FIELD_ID_REF:
                mAuiFieldIdRef = Integer.parseInt(value);
                mHasAuiFieldIdRef = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }
}
