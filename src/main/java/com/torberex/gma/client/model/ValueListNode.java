package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * List of the Value nodes of a table column or matrix, one per row. It has no attributes of its
 * own; each Value gets a line controller from its container.
 */
public final class ValueListNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    };

    public ValueListNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ValueListNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.VALUE_LIST;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }
}
