package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * A rectangle given by position and size. No controller draws it; it holds its attributes.
 */
public final class RectangleNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.HEIGHT,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.WIDTH,
    };

    private SizeAttribute mAuiHeight = new SizeAttribute();
    private int           mAuiPosX   = 0;
    private int           mAuiPosY   = 0;
    private SizeAttribute mAuiWidth  = new SizeAttribute();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiHeight = false;
    private boolean mHasAuiPosX   = false;
    private boolean mHasAuiPosY   = false;
    private boolean mHasAuiWidth  = false;

    public RectangleNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public RectangleNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.RECTANGLE;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case HEIGHT:
                return mHasAuiHeight;
            case POS_X:
                return mHasAuiPosX;
            case POS_Y:
                return mHasAuiPosY;
            case WIDTH:
                return mHasAuiWidth;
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
            case HEIGHT:
                return mAuiHeight.toString();
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case WIDTH:
                return mAuiWidth.toString();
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
            case HEIGHT:
                mAuiHeight = new SizeAttribute(value);
                mHasAuiHeight = true;
                break;
            case POS_X:
                mAuiPosX = Integer.parseInt(value);
                mHasAuiPosX = true;
                break;
            case POS_Y:
                mAuiPosY = Integer.parseInt(value);
                mHasAuiPosY = true;
                break;
            case WIDTH:
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }
}
