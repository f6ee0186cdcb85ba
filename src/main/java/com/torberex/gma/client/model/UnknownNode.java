/*
 * Represents a node whose type has no dedicated model: it reports NodeType.UNKNOWN and declares no
 * attributes, so attribute handling comes from the base class. It can carry the type name sent by
 * the runtime, and getTypeString then reports that name.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public class UnknownNode extends AbstractNode {

    private static final AttributeType[] mAttributeTypes = {
    };

    private String mTypeName = null; // the type name the runtime sent, if any

    public UnknownNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public UnknownNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /**
     * A null typeName behaves like the first constructor: getTypeString falls back to the base
     * class.
     */
    public UnknownNode(final String typeName, final Application app, final int idRef, final AbstractNode parent) {
        this(app, idRef, parent);
        mTypeName = typeName;
    }

    @Override
    public String getTypeString() {
        return (mTypeName != null) ? mTypeName : super.getTypeString();
    }

    @Override
    public NodeType getType() {
        return NodeType.UNKNOWN;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }
}
