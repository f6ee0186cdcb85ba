package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionContainerController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.core.android.Log;

/**
 * Toolbar of the user interface or of a form. Its items are shown in the action bar, after the
 * global ones for a user interface toolbar and with the form's for a form toolbar.
 */
public final class ToolBarNode extends AbstractNode implements IActionContainerNode {

    /**
     * Keep in step with the switches in hasAttribute, getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.BUTTON_TEXT_HIDDEN,
        AttributeType.HIDDEN,
        AttributeType.NAME,
        AttributeType.STYLE,
        AttributeType.TAG,
    };

    private boolean    mAuiButtonTextHidden = false;
    private Visibility mAuiHidden           = Visibility.VISIBLE;
    private String     mAuiName             = "";
    private String     mAuiStyle            = "";
    private String     mAuiTag              = "";

    /**
     * Set on the first setAttribute of each type and never cleared.
     */
    private boolean mHasAuiButtonTextHidden = false;
    private boolean mHasAuiHidden           = false;
    private boolean mHasAuiName             = false;
    private boolean mHasAuiStyle            = false;
    private boolean mHasAuiTag              = false;

    public ToolBarNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ToolBarNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TOOL_BAR;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case BUTTON_TEXT_HIDDEN:
                return mHasAuiButtonTextHidden;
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
     * Returns the stored value even when the attribute was never set; booleans come back as
     * "1" or "0".
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            case BUTTON_TEXT_HIDDEN:
                return mAuiButtonTextHidden ? "1" : "0";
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
     * Numeric and boolean values go through Integer.parseInt, so a non-numeric value throws
     * before the has-flag is set. Every attribute is also passed to the super class.
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
            case BUTTON_TEXT_HIDDEN:
                mAuiButtonTextHidden = (Integer.parseInt(value) != 0);
                mHasAuiButtonTextHidden = true;
                break;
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
    public final String getAuiName() { return mAuiName; }

    // has-attribute predicates
    public final boolean hasAuiName() { return mHasAuiName; }

    private AbstractActionContainerController mController;

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        // No controller inside a navigator window
        final WindowNode windowNode = getAncestor(WindowNode.class);
        if (windowNode == null || windowNode.getAuiWindowType() != WindowType.NAVIGATOR) {
            mController = new ActionBarMenuController(this);
        }
    }

    /**
     * Null before onAdded and inside a navigator window.
     */
    @Override
    public AbstractActionContainerController getController() {
        return mController;
    }

    @Override
    public IMenuActionNode getActionNode(String qualifiedActionName) {
        // The first item whose qualified name matches, or null.
        for (IMenuActionNode actionNode : getChildren(IMenuActionNode.class)) {
            if (actionNode.getQualifiedActionName().equals(qualifiedActionName)) {
                return actionNode;
            }
        }
        return null;
    }

    @Override
    public boolean containsActionWithImage() {
        Log.v("public boolean containsActionWithImage()");
        for (ToolBarItemNode item : getChildren(ToolBarItemNode.class)) {
            if (item.hasAuiImage()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A toolbar has no active state of its own: its items are offered while it is shown, each
     * enabled by its own actionActive.
     */
    @Override
    public boolean isActive() {
        return mAuiHidden == Visibility.VISIBLE;
    }
}
