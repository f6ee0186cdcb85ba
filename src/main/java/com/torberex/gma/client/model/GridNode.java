package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.GridController;
import com.torberex.gma.core.android.Log;

/**
 * Grid of a form: its children are placed by posX/posY in cells of characters. Only the grid that
 * is the form's layout draws itself (GridController); elsewhere it holds its attributes, and its
 * size, for the controllers that place its children.
 */
public final class GridNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.FONT_PITCH,
        AttributeType.GRID_CHILDREN_IN_PARENT,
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

    private FontPitch     mAuiFontPitch            = FontPitch.DEFAULT;
    private boolean       mAuiGridChildrenInParent = false;
    private int           mAuiGridHeight           = 1;
    private int           mAuiGridWidth            = 1;
    private SizeAttribute mAuiHeight               = new SizeAttribute();
    private Visibility    mAuiHidden               = Visibility.VISIBLE;
    private String        mAuiName                 = "";
    private int           mAuiPosX                 = 0;
    private int           mAuiPosY                 = 0;
    private String        mAuiStyle                = "";
    private String        mAuiTag                  = "";
    private SizeAttribute mAuiWidth                = new SizeAttribute();

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiFontPitch            = false;
    private boolean mHasAuiGridChildrenInParent = false;
    private boolean mHasAuiGridHeight           = false;
    private boolean mHasAuiGridWidth            = false;
    private boolean mHasAuiHeight               = false;
    private boolean mHasAuiHidden               = false;
    private boolean mHasAuiName                 = false;
    private boolean mHasAuiPosX                 = false;
    private boolean mHasAuiPosY                 = false;
    private boolean mHasAuiStyle                = false;
    private boolean mHasAuiTag                  = false;
    private boolean mHasAuiWidth                = false;

    public GridNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public GridNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.GRID;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case FONT_PITCH:
                return mHasAuiFontPitch;
            case GRID_CHILDREN_IN_PARENT:
                return mHasAuiGridChildrenInParent;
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
     * Returns the stored value even when the attribute was never set; booleans come back as
     * "1" or "0".
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            case FONT_PITCH:
                return mAuiFontPitch.getDvmName();
            case GRID_CHILDREN_IN_PARENT:
                return mAuiGridChildrenInParent ? "1" : "0";
            case GRID_HEIGHT:
                return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH:
                return Integer.toString(mAuiGridWidth);
            case HEIGHT:
                return mAuiHeight.toString();
            case HIDDEN:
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
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case FONT_PITCH:
                mAuiFontPitch = FontPitch.fromDvmName(value);
                mHasAuiFontPitch = true;
                break;
            case GRID_CHILDREN_IN_PARENT:
                mAuiGridChildrenInParent = (Integer.parseInt(value) != 0);
                mHasAuiGridChildrenInParent = true;
                break;
            case GRID_HEIGHT:
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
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

        super.setAttribute(attr, value);
    }

    // attribute getters
    public final boolean isAuiGridChildrenInParent() { return mAuiGridChildrenInParent; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final int getAuiPosX() { return mAuiPosX; }
    public final int getAuiPosY() { return mAuiPosY; }

    /**
     * Columns of the grid: the set width, or the room its children take when that is larger.
     */
    public SizeAttribute getWidth() {
        return new SizeAttribute(Math.max(mAuiWidth.getValue(), getChildrenGridExtent(this, Orientation.HORIZONTAL)),
                mAuiWidth.getUnit());
    }

    /**
     * Rows of the grid, as getWidth.
     */
    public SizeAttribute getHeight() {
        return new SizeAttribute(Math.max(mAuiHeight.getValue(), getChildrenGridExtent(this, Orientation.VERTICAL)),
                mAuiHeight.getUnit());
    }

    /**
     * The grid size this node needs for its children: the largest posX + gridWidth (HORIZONTAL)
     * or posY + gridHeight (VERTICAL) among them. A field counts through its widget, and a Grid
     * child through its own position and size, or through its children when they are placed in
     * the container's cells. A set width or height wins when larger.
     */
    static int getChildrenGridExtent(AbstractNode container, Orientation orientation) {
        int extent = 0;

        for (AbstractNode child : container.getChildren()) {
            AbstractGridLayoutableNode layoutableNode = null;
            if (child instanceof AbstractGridLayoutableNode) {
                layoutableNode = (AbstractGridLayoutableNode) child;
            } else if (child instanceof IValueContainerNode) {
                layoutableNode = child.getFirstChild(AbstractGridLayoutableNode.class);
            }

            if (layoutableNode != null) {
                if (orientation == Orientation.HORIZONTAL) {
                    extent = Math.max(extent, layoutableNode.getAuiPosX() + layoutableNode.getAuiGridWidth());
                } else {
                    extent = Math.max(extent, layoutableNode.getAuiPosY() + layoutableNode.getAuiGridHeight());
                }
            } else if (child instanceof GridNode) {
                final GridNode gridNode = (GridNode) child;
                if (gridNode.isAuiGridChildrenInParent()) {
                    // Its children are already placed in this container's cells.
                    extent = Math.max(extent, getChildrenGridExtent(gridNode, orientation));
                } else if (orientation == Orientation.HORIZONTAL) {
                    extent = Math.max(extent, gridNode.getAuiPosX() + gridNode.getWidth().getValue());
                } else {
                    extent = Math.max(extent, gridNode.getAuiPosY() + gridNode.getHeight().getValue());
                }
            }
        }

        return extent;
    }

    private GridController mController;

    /**
     * A grid that is the layout of a form gets a grid layout of its own (outside navigator windows).
     */
    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        final WindowNode windowNode = getAncestor(WindowNode.class);
        if (getParent() instanceof FormNode && (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR)) {
            mController = new GridController(this);
        }
    }

    @Override
    public GridController getController() {
        return mController;
    }
}
