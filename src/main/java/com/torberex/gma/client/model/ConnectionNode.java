package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Root of the tree of one runtime connection; its first child is the UserInterface node. It has
 * no attributes of its own and no controller.
 */
public final class ConnectionNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    };

    public ConnectionNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ConnectionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.CONNECTION;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }
}
