package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Container of the RowInfo nodes of a list. It has no attributes of its own and no controller.
 */
public final class RowInfoListNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    };

    public RowInfoListNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public RowInfoListNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.ROW_INFO_LIST;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }
}
