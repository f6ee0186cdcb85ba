package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Container of the ImageFont nodes. It has no attributes of its own; each ImageFont child has its
 * own controller.
 */
public final class ImageFontsNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    };

    public ImageFontsNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ImageFontsNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.IMAGE_FONTS;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }
}
