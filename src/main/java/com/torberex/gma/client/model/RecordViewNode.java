package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Screen record of a form, parent of its Link nodes. No controller draws it.
 */
public final class RecordViewNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.TAB_NAME,
    };

    private String mAuiTabName = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiTabName = false;

    public RecordViewNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public RecordViewNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.RECORD_VIEW;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case TAB_NAME:
                return mHasAuiTabName;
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
            case TAB_NAME:
                return mAuiTabName;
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
            case TAB_NAME:
                mAuiTabName = value;
                mHasAuiTabName = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }
}
