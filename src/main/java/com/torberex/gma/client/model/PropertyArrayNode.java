package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * A named list of Property nodes. No controller draws it; it holds its attributes.
 */
public final class PropertyArrayNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.NAME,
    };

    private String mAuiName = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiName = false;

    public PropertyArrayNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public PropertyArrayNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.PROPERTY_ARRAY;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case NAME:
                return mHasAuiName;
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

        switch (attr) {
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }
}
