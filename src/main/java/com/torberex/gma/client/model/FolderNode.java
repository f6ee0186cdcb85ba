/*
 * Stores a folder's attributes as typed fields: setAttribute parses each incoming string and
 * raises a has-flag, and getAttribute formats the field back to a string, with other attribute
 * types handed to the super class. Once the node is added to the tree, onAdded creates a
 * FolderController unless the folder sits inside a navigator window, and getController hands out
 * that same instance. getWidth and getHeight grow the folder's own size to fit its largest
 * PageNode child. The grid layout overrides mix fixed flags with those of the descendants and
 * report a zero minimum size.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.FolderController;
import com.torberex.gma.core.android.Log;

/**
 * Folder of a form: a set of tabs, one per Page child.
 */
public final class FolderNode extends AbstractGridLayoutableNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.FONT_PITCH,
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
     * These defaults are what the getters and getAttribute return until setAttribute runs: grid
     * size 1 by 1, position 0,0, empty strings and default-constructed sizes.
     */
    private FontPitch     mAuiFontPitch  = FontPitch.DEFAULT;
    private int           mAuiGridHeight = 1;
    private int           mAuiGridWidth  = 1;
    private SizeAttribute mAuiHeight     = new SizeAttribute();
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
    private boolean mHasAuiFontPitch  = false;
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

    /**
     * No controller exists yet at this point; it is only made in onAdded, once the parent chain
     * can be searched for a window.
     */
    public FolderNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public FolderNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.FOLDER;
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
            case FONT_PITCH:
                // Enum values are written back with getDvmName, the same form setAttribute reads
                // with fromDvmName.
                return mAuiFontPitch.getDvmName();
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
            case GRID_HEIGHT:
                // If parseInt throws, the old value and its has-flag stay as they were and
                // super.setAttribute is never reached for this call.
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
                // Replaces the SizeAttribute object instead of changing it, so an object a caller
                // got earlier from getAuiHeight keeps its old value.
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

        // Runs after the local switch for every attribute type, handled or not, so the super class
        // sees each value this class stores, but only once local parsing has succeeded.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final FontPitch getAuiFontPitch() { return mAuiFontPitch; }
    /**
     * These return the stored value without checking the has-flag, so a default and an explicitly
     * set value look the same; pair them with the hasAui predicates. Name, style and tag have no
     * typed getter here and are read through getAttribute.
     */
    public final int getAuiGridHeight() { return mAuiGridHeight; }
    public final int getAuiGridWidth() { return mAuiGridWidth; }
    public final SizeAttribute getAuiHeight() { return mAuiHeight; }
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final int getAuiPosX() { return mAuiPosX; }
    public final int getAuiPosY() { return mAuiPosY; }
    public final SizeAttribute getAuiWidth() { return mAuiWidth; }

    // has-attribute predicates
    public final boolean hasAuiFontPitch() { return mHasAuiFontPitch; }
    public final boolean hasAuiGridHeight() { return mHasAuiGridHeight; }
    public final boolean hasAuiGridWidth() { return mHasAuiGridWidth; }
    public final boolean hasAuiHeight() { return mHasAuiHeight; }
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiPosX() { return mHasAuiPosX; }
    public final boolean hasAuiPosY() { return mHasAuiPosY; }
    public final boolean hasAuiWidth() { return mHasAuiWidth; }

    /**
     * Written only by createController; each call replaces the previous instance.
     */
    private FolderController mController;

    @Override
    public FolderController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public FolderController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        // Builds a new controller on every call, so calling onAdded twice leaves only the second
        // controller reachable through getController.
        mController = new FolderController(this);
        return mController;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // No controller inside a navigator window
        final WindowNode windowNode = getAncestor(WindowNode.class);
        // For example, a folder whose nearest WindowNode has type NAVIGATOR gets no controller,
        // and getController keeps returning null.
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            createController(null, null);
        }
    }

    /**
     * Null before onAdded and inside a navigator window.
     */
    @Override
    public FolderController getController() {
        return mController;
    }

    /**
     * The widest page, or the set width when larger.
     */
    @Override
    public SizeAttribute getWidth() {
        // Only the numeric values are compared, and the result keeps the folder's own unit. For
        // example, a set width of 10 with pages of width 8 and 14 gives 14. With no PageNode
        // children the set width comes back unchanged. Each call builds a new SizeAttribute.
        int width = mAuiWidth.getValue();
        for (PageNode pageNode : getChildren(PageNode.class)) {
            width = Math.max(width, pageNode.getWidth().getValue());
        }
        return new SizeAttribute(width, mAuiWidth.getUnit());
    }

    /**
     * The tallest page, or the set height when larger.
     */
    @Override
    public SizeAttribute getHeight() {
        // Same rule as getWidth: set height 20 with pages of height 12 and 18 stays 20, and the
        // result keeps the folder's own height unit.
        int height = mAuiHeight.getValue();
        for (PageNode pageNode : getChildren(PageNode.class)) {
            height = Math.max(height, pageNode.getHeight().getValue());
        }
        return new SizeAttribute(height, mAuiHeight.getUnit());
    }

    /**
     * Like a box: the container may shrink and grow, and takes the flexible flags of its
     * descendants.
     */
    @Override
    public int getGridWidthLayoutFlags() {
        // The fixed flags are OR-ed with whatever flexible flags the descendants report
        // horizontally, so a flexible child makes the folder flexible in that direction too.
        return 3 | getDescendentFlexibleFlags(Orientation.HORIZONTAL);
    }

    @Override
    public int getGridHeightLayoutFlags() {
        // Same as the width flags, but it uses the descendants' vertical flexible flags.
        return 3 | getDescendentFlexibleFlags(Orientation.VERTICAL);
    }

    @Override
    public int getGridMinimumWidth() {
        // The minimum is always zero, whatever the pages or the set width.
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        return 0;
    }
}
