/*
 * Holds the four attributes of a canvas polygon as typed fields with has-flags. setAttribute
 * stores each value and raises its flag, getAttribute returns it as a string, and hasAttribute
 * returns the flag. Any other type is passed to AbstractNode. The point list is kept as the raw
 * XY_LIST string and is neither split nor checked here.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Polygon of a canvas, its points in XY_LIST. No controller draws it; it holds its attributes.
 */
public final class CanvasPolygonNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACCELERATOR_KEY1,
        AttributeType.ACCELERATOR_KEY3,
        AttributeType.FILL_COLOR,
        AttributeType.XY_LIST,
    };

    private String mAuiAcceleratorKey1 = "";
    private String mAuiAcceleratorKey3 = "";
    private Color  mAuiFillColor       = Color.BLACK;
    /**
     * The point list stays in the raw text form it arrived in, and an unset list reads back as "".
     */
    private String mAuiXyList          = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiAcceleratorKey1 = false;
    private boolean mHasAuiAcceleratorKey3 = false;
    private boolean mHasAuiFillColor       = false;
    private boolean mHasAuiXyList          = false;

    public CanvasPolygonNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public CanvasPolygonNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.CANVAS_POLYGON;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        // Returns the shared static array itself, so callers must not write into it.
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Types other than the four listed are answered by AbstractNode.hasAttribute.
        switch (attr) {
            case ACCELERATOR_KEY1:
                return mHasAuiAcceleratorKey1;
            case ACCELERATOR_KEY3:
                return mHasAuiAcceleratorKey3;
            case FILL_COLOR:
                return mHasAuiFillColor;
            case XY_LIST:
                return mHasAuiXyList;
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
            case ACCELERATOR_KEY1:
                return mAuiAcceleratorKey1;
            case ACCELERATOR_KEY3:
                return mAuiAcceleratorKey3;
            case FILL_COLOR:
                // The colour goes back out under its Dvm name, matching what Color.fromDvmName
                // reads.
                return mAuiFillColor.getDvmName();
            case XY_LIST:
                return mAuiXyList;
            default:
                return super.getAttribute(attr);
        }
    }

    /**
     * Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        // The set is logged before the switch, whatever the attribute.
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case ACCELERATOR_KEY1:
                mAuiAcceleratorKey1 = value;
                mHasAuiAcceleratorKey1 = true;
                break;
            case ACCELERATOR_KEY3:
                mAuiAcceleratorKey3 = value;
                mHasAuiAcceleratorKey3 = true;
                break;
            case FILL_COLOR:
                mAuiFillColor = Color.fromDvmName(value);
                mHasAuiFillColor = true;
                break;
            case XY_LIST:
                // No parsing happens here, so this case never throws and always raises the flag.
                mAuiXyList = value;
                mHasAuiXyList = true;
                break;
            default:
                break;
        }

        // AbstractNode receives every attribute after the switch, including the four kept here.
        super.setAttribute(attr, value);
    }
}
