package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Information about one field of a dialog. No controller draws it; it holds its attributes.
 */
public final class FieldInfoNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.FIELD_ID_REF,
        AttributeType.NAME,
    };

    private int    mAuiFieldIdRef = 0;
    private String mAuiName       = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiFieldIdRef = false;
    private boolean mHasAuiName       = false;

    public FieldInfoNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public FieldInfoNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.FIELD_INFO;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case FIELD_ID_REF:
                return mHasAuiFieldIdRef;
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
            case FIELD_ID_REF:
                return Integer.toString(mAuiFieldIdRef);
            case NAME:
                return mAuiName;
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
            case FIELD_ID_REF:
                mAuiFieldIdRef = Integer.parseInt(value);
                mHasAuiFieldIdRef = true;
                break;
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
