package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Container of the ActionDefault nodes of the user interface. It has no attributes of its own and
 * no controller draws it.
 */
public final class ActionDefaultListNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    };

    public ActionDefaultListNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ActionDefaultListNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.ACTION_DEFAULT_LIST;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }
}
