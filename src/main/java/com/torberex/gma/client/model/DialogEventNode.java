package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * One event a dialog listens to. No controller draws it; it holds its attributes.
 */
public final class DialogEventNode extends AbstractNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.DIALOG_EVENT_TYPE,
        AttributeType.NAME,
    };

    private String mAuiDialogEventType = "";
    private String mAuiName            = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiDialogEventType = false;
    private boolean mHasAuiName            = false;

    public DialogEventNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public DialogEventNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.DIALOG_EVENT;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case DIALOG_EVENT_TYPE:
                return mHasAuiDialogEventType;
            case NAME:
                return mHasAuiName;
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
            case DIALOG_EVENT_TYPE:
                return mAuiDialogEventType;
            case NAME:
                return mAuiName;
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
            case DIALOG_EVENT_TYPE:
                mAuiDialogEventType = value;
                mHasAuiDialogEventType = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            default:
                break;
        }

        super.setAttribute(attr, value);
    }
}
