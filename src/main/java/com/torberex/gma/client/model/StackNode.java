package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.StackController;
import com.torberex.gma.core.android.Log;

/**
 * Stacked layout of a form: its children are shown one below the other, full width. Nodes below
 * a Stack use their stacked controllers.
 */
public final class StackNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.HIDDEN,
        AttributeType.NAME,
        AttributeType.STYLE,
        AttributeType.TAG,
    };

    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String     mAuiName   = "";
    private String     mAuiStyle  = "";
    private String     mAuiTag    = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiName   = false;
    private boolean mHasAuiStyle  = false;
    private boolean mHasAuiTag    = false;

    public StackNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public StackNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.STACK;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case HIDDEN:
                return mHasAuiHidden;
            case NAME:
                return mHasAuiName;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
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
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case NAME:
                return mAuiName;
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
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

        switch (attr) {
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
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
            default:
                break;
        }

        super.setAttribute(attr, value);
    }

    // attribute getters
    public final Visibility getAuiHidden() { return mAuiHidden; }

    private StackController mController;

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // No controller inside a navigator window
        final WindowNode windowNode = getAncestor(WindowNode.class);
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            mController = new StackController(this);
        }
    }

    /**
     * Null before onAdded and inside a navigator window.
     */
    @Override
    public StackController getController() {
        return mController;
    }
}
