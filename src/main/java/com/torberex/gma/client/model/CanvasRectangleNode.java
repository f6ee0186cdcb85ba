/*
 * Keeps the seven attributes of a canvas rectangle as typed fields, each with a has-flag.
 * setAttribute converts the incoming string and raises the flag, getAttribute converts the field
 * back into a string, and hasAttribute returns the flag. All three pass unknown types on to
 * AbstractNode. The rectangle is held as a start point and an end point. The type array and the
 * three switches must be kept listing the same seven types.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Rectangle of a canvas. No controller draws it; it holds its attributes.
 */
public final class CanvasRectangleNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACCELERATOR_KEY1,
        AttributeType.ACCELERATOR_KEY3,
        AttributeType.FILL_COLOR,
        AttributeType.END_X,
        AttributeType.END_Y,
        AttributeType.START_X,
        AttributeType.START_Y,
    };

    /**
     * These defaults are what getAttribute returns before the first set: empty keys, a BLACK fill
     * and 0 for every coordinate. An unset END_Y therefore reads as "0" while hasAttribute(END_Y)
     * is false.
     */
    private String mAuiAcceleratorKey1 = "";
    private String mAuiAcceleratorKey3 = "";
    private Color  mAuiFillColor       = Color.BLACK;
    private int    mAuiEndX            = 0;
    private int    mAuiEndY            = 0;
    private int    mAuiStartX          = 0;
    private int    mAuiStartY          = 0;

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiAcceleratorKey1 = false;
    private boolean mHasAuiAcceleratorKey3 = false;
    private boolean mHasAuiFillColor       = false;
    private boolean mHasAuiEndX            = false;
    private boolean mHasAuiEndY            = false;
    private boolean mHasAuiStartX          = false;
    private boolean mHasAuiStartY          = false;

    public CanvasRectangleNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public CanvasRectangleNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.CANVAS_RECTANGLE;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        // The static array is handed out without copying and is shared by all instances, so it
        // must stay read-only.
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Only the seven listed types use this node's flags; the rest go to
        // AbstractNode.hasAttribute.
        switch (attr) {
            case ACCELERATOR_KEY1:
                return mHasAuiAcceleratorKey1;
            case ACCELERATOR_KEY3:
                return mHasAuiAcceleratorKey3;
            case FILL_COLOR:
                return mHasAuiFillColor;
            case END_X:
                return mHasAuiEndX;
            case END_Y:
                return mHasAuiEndY;
            case START_X:
                return mHasAuiStartX;
            case START_Y:
                return mHasAuiStartY;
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
                // Written out as the colour's Dvm name, the same form setAttribute passes to
                // Color.fromDvmName.
                return mAuiFillColor.getDvmName();
            case END_X:
                // Integer.toString mirrors the parseInt in setAttribute, so "-3" set earlier reads
                // back as "-3".
                return Integer.toString(mAuiEndX);
            case END_Y:
                return Integer.toString(mAuiEndY);
            case START_X:
                return Integer.toString(mAuiStartX);
            case START_Y:
                return Integer.toString(mAuiStartY);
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
        // Logging runs before parsing, so rejected values are logged too.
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
            case END_X:
                // If parseInt throws, the end point keeps its old value and flag, and the base
                // class is not updated.
                mAuiEndX = Integer.parseInt(value);
                mHasAuiEndX = true;
                break;
            case END_Y:
                mAuiEndY = Integer.parseInt(value);
                mHasAuiEndY = true;
                break;
            case START_X:
                mAuiStartX = Integer.parseInt(value);
                mHasAuiStartX = true;
                break;
            case START_Y:
                mAuiStartY = Integer.parseInt(value);
                mHasAuiStartY = true;
                break;
            default:
                break;
        }

        // Called last for every type, once the switch has finished without an exception.
        super.setAttribute(attr, value);
    }
}
