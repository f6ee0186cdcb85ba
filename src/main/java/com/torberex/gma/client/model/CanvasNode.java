/*
 * Stores the ten layout and naming attributes of a canvas as typed fields, each with a has-flag
 * that its first setAttribute raises. Incoming strings become ints, SizeAttribute objects or a
 * Visibility value, and getAttribute turns them back into strings. In all three switches, types
 * outside the ten go on to AbstractNode. Unlike the shape nodes it holds no colour or coordinates,
 * only grid span, position, size, visibility, name, style and tag. The type array and the switches
 * must keep the same ten entries.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Drawing area whose children are canvas shapes. No controller draws it; it holds its attributes.
 */
public final class CanvasNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.GRID_HEIGHT,
        AttributeType.GRID_WIDTH,
        AttributeType.HEIGHT,
        AttributeType.HIDDEN,
        AttributeType.NAME,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.WIDTH,
    };

    /**
     * The grid span defaults to 1 by 1, so getAttribute(GRID_HEIGHT) returns "1" before any set
     * while hasAttribute(GRID_HEIGHT) is still false. Callers that need to know whether the
     * runtime sent a value must ask hasAttribute.
     */
    private int           mAuiGridHeight = 1;
    private int           mAuiGridWidth  = 1;
    /**
     * Each size starts as a default SizeAttribute. setAttribute later replaces the object rather
     * than changing it.
     */
    private SizeAttribute mAuiHeight     = new SizeAttribute();
    /**
     * Defaults to VISIBLE until HIDDEN is set.
     */
    private Visibility    mAuiHidden     = Visibility.VISIBLE;
    private String        mAuiName       = "";
    private int           mAuiPosX       = 0;
    private int           mAuiPosY       = 0;
    private String        mAuiStyle      = "";
    private String        mAuiTag        = "";
    private SizeAttribute mAuiWidth      = new SizeAttribute();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiGridHeight = false;
    private boolean mHasAuiGridWidth  = false;
    private boolean mHasAuiHeight     = false;
    private boolean mHasAuiHidden     = false;
    private boolean mHasAuiName       = false;
    private boolean mHasAuiPosX       = false;
    private boolean mHasAuiPosY       = false;
    private boolean mHasAuiStyle      = false;
    private boolean mHasAuiTag        = false;
    private boolean mHasAuiWidth      = false;

    public CanvasNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public CanvasNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.CANVAS;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        // The static array is shared by all instances and returned as is, not copied, so it must
        // not be written to.
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Attributes this class does not list fall through to AbstractNode.hasAttribute.
        switch (attr) {
            case GRID_HEIGHT:
                return mHasAuiGridHeight;
            case GRID_WIDTH:
                return mHasAuiGridWidth;
            case HEIGHT:
                return mHasAuiHeight;
            case HIDDEN:
                return mHasAuiHidden;
            case NAME:
                return mHasAuiName;
            case POS_X:
                return mHasAuiPosX;
            case POS_Y:
                return mHasAuiPosY;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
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
            case GRID_HEIGHT:
                return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH:
                return Integer.toString(mAuiGridWidth);
            case HEIGHT:
                // The size is rendered through SizeAttribute.toString, the counterpart of the
                // SizeAttribute(String) constructor used in setAttribute.
                return mAuiHeight.toString();
            case HIDDEN:
                // HIDDEN goes out as the Dvm name of the stored Visibility, the same form
                // Visibility.fromDvmName reads in setAttribute.
                return mAuiHidden.getDvmName();
            case NAME:
                return mAuiName;
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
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
        // The logging comes first, so a value that later fails to parse still shows up in the log.
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case GRID_HEIGHT:
                // A value such as "abc" makes parseInt throw NumberFormatException. The old value
                // is kept and AbstractNode is not told.
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
                // The new object replaces the old one, so anyone still holding the earlier
                // SizeAttribute keeps the old size.
                mAuiHeight = new SizeAttribute(value);
                mHasAuiHeight = true;
                break;
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case POS_X:
                mAuiPosX = Integer.parseInt(value);
                mHasAuiPosX = true;
                break;
            case POS_Y:
                mAuiPosY = Integer.parseInt(value);
                mHasAuiPosY = true;
                break;
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case WIDTH:
                mAuiWidth = new SizeAttribute(value);
                mHasAuiWidth = true;
                break;
            default:
                break;
        }

        // Reached for every type once the switch finishes without throwing, so AbstractNode also
        // sees the values kept here.
        super.setAttribute(attr, value);
    }
}
