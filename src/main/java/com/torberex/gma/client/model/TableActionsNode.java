package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Container of the TableAction nodes of a table or scroll grid. Its row-bound actions are read by
 * AbstractMultipleValuesContainerNode.getRowBoundActions while it is active.
 */
public final class TableActionsNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE,
    };

    private boolean mAuiActive = false;

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiActive = false;

    public TableActionsNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TableActionsNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TABLE_ACTIONS;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case ACTIVE:
                return mHasAuiActive;
            default:
                return super.hasAttribute(attr);
        }
    }

    /**
     * Returns the stored value even when the attribute was never set; booleans come back as
     * "1" or "0".
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            case ACTIVE:
                return mAuiActive ? "1" : "0";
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
            case ACTIVE:
                mAuiActive = (Integer.parseInt(value) != 0);
                mHasAuiActive = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiActive() { return mAuiActive; }
}
