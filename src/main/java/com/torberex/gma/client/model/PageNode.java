/*
 * Keeps a page's attributes in typed fields and gives the page a PageController once it is added
 * to the tree, unless it sits inside a navigator window. setAttribute stores each of the eight
 * known attribute types in its field, marks it present, then passes the same type and value on to
 * AbstractNode. hasAttribute and getAttribute answer those eight locally and hand every other type
 * to AbstractNode. onAdded must run before getController can return a controller, and width and
 * height are worked out on each call from the children's grid extent through GridNode.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.PageController;
import com.torberex.gma.core.android.Log;

/**
 * Page of a Folder: one tab (TEXT, IMAGE) and the grid of its children.
 */
public final class PageNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTION,
        AttributeType.COMMENT,
        AttributeType.HIDDEN,
        AttributeType.IMAGE,
        AttributeType.NAME,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
    };

    /**
     * These defaults are what getAttribute returns before any set; only the has-flags below tell a
     * default empty string from one that was set on purpose.
     */
    private String     mAuiAction  = "";
    private String     mAuiComment = "";
    /**
     * Kept as a Visibility rather than a string; it starts as VISIBLE and is turned back into text
     * by getDvmName when read through getAttribute.
     */
    private Visibility mAuiHidden  = Visibility.VISIBLE;
    private String     mAuiImage   = "";
    private String     mAuiName    = "";
    private String     mAuiStyle   = "";
    private String     mAuiTag     = "";
    private String     mAuiText    = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiAction  = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiHidden  = false;
    private boolean mHasAuiImage   = false;
    private boolean mHasAuiName    = false;
    private boolean mHasAuiStyle   = false;
    private boolean mHasAuiTag     = false;
    private boolean mHasAuiText    = false;

    /**
     * The controller is not built here, so getController returns null between construction and
     * onAdded.
     */
    public PageNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public PageNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.PAGE;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case ACTION:
                return mHasAuiAction;
            case COMMENT:
                return mHasAuiComment;
            case HIDDEN:
                return mHasAuiHidden;
            case IMAGE:
                return mHasAuiImage;
            case NAME:
                return mHasAuiName;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
            default:
                // Attribute types outside this node's list, and any type added to the list without
                // a case here, are answered by AbstractNode.
                return super.hasAttribute(attr);
        }
    }

    /**
     * Returns the stored value even when the attribute was never set.
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            case ACTION:
                return mAuiAction;
            case COMMENT:
                return mAuiComment;
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case NAME:
                return mAuiName;
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            default:
                return super.getAttribute(attr);
        }
    }

    /**
     * Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Types without a case fall through to default and are handled only by the super call
        // after the switch.
        switch (attr) {
            case ACTION:
                mAuiAction = value;
                mHasAuiAction = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case HIDDEN:
                // The flag is set only after fromDvmName returns, so if that call throws, the flag
                // keeps its old value and the super class never sees the value.
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case IMAGE:
                mAuiImage = value;
                mHasAuiImage = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            default:
                break;
        }

        // The super class gets the raw string, not the parsed Visibility.
        super.setAttribute(attr, value);
    }

    // attribute getters
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiImage() { return mAuiImage; }
    public final String getAuiText() { return mAuiText; }

    private PageController mController;

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // No controller inside a navigator window
        final WindowNode windowNode = getAncestor(WindowNode.class);
        // Example: under a window whose getAuiWindowType is NAVIGATOR no controller is made and
        // mController keeps its current value; under any other window type a new one is made.
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            // Calling onAdded again replaces the earlier controller with a new one.
            mController = new PageController(this);
        }
    }

    /**
     * Null before onAdded and inside a navigator window.
     */
    @Override
    public PageController getController() {
        return mController;
    }

    /**
     * Columns the page's children take.
     */
    public SizeAttribute getWidth() {
        // A new SizeAttribute is built on each call, so it reflects the children at call time;
        // HORIZONTAL gives the column count in CHARACTER units, and getHeight uses VERTICAL for
        // rows.
        return new SizeAttribute(GridNode.getChildrenGridExtent(this, Orientation.HORIZONTAL), SizeAttribute.Unit.CHARACTER);
    }

    /**
     * Rows the page's children take.
     */
    public SizeAttribute getHeight() {
        return new SizeAttribute(GridNode.getChildrenGridExtent(this, Orientation.VERTICAL), SizeAttribute.Unit.CHARACTER);
    }
}
