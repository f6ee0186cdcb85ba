package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * One choice of a ComboBox or RadioGroup: NAME is the value, TEXT the label. Its parent's
 * controller draws it.
 */
public final class ItemNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.NAME,
        AttributeType.TEXT,
    };

    private String mAuiName = "";
    private String mAuiText = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiName = false;
    private boolean mHasAuiText = false;

    public ItemNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ItemNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.ITEM;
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

        switch (attr) {
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }

    // attribute getters
    public final String getAuiName() { return mAuiName; }
    public final String getAuiText() { return mAuiText; }

    // has-attribute predicates
    public final boolean hasAuiText() { return mHasAuiText; }
}
