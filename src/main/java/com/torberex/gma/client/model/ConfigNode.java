package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Configuration container (Property nodes below it). It has no attributes of its own and no
 * controller draws it.
 */
public final class ConfigNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    };

    public ConfigNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ConfigNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.CONFIG;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }
}
