package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Separator of a toolbar. Toolbar items go to the action bar, where a separator has no place, so
 * no controller draws it.
 */
public final class ToolBarSeparatorNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.HIDDEN,
        AttributeType.NAME,
        AttributeType.TAG,
    };

    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String     mAuiName   = "";
    private String     mAuiTag    = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiName   = false;
    private boolean mHasAuiTag    = false;

    public ToolBarSeparatorNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ToolBarSeparatorNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TOOL_BAR_SEPARATOR;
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
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }
}
