/*
 * Holds the state of a dialog element as a tree node: three attributes (active, name, tag) arrive
 * as strings through setAttribute and are read back through getAttribute or the typed getters.
 * Each attribute has a flag recording whether a value was ever received. When the node is
 * attached, onAdded picks a controller depending on whether the enclosing window is a navigator
 * window, and getController hands that controller out afterwards. Child action nodes are searched
 * on demand for a qualified action name or for an image.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionContainerController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.NavigatorDialogController;
import com.torberex.gma.core.android.Log;

import java.util.Iterator;

public final class DialogNode extends AbstractNode implements IActionContainerNode {

    private AbstractActionContainerController mActionContainerController;

    /**
     * Shared by every instance and returned as is from getAttributeTypes, so callers all receive
     * the same array object.
     */
    private static final AttributeType[] mAttributeTypes;

    static {
        mAttributeTypes = new AttributeType[] {
            AttributeType.ACTIVE,
            AttributeType.NAME,
            AttributeType.TAG
        };
    }

    /**
     * Each value field starts at a default and has a matching mHas flag; setAttribute sets the
     * flag and nothing here clears it, so a default can be told apart from a received value.
     */
    private boolean mAuiActive = false;

    private String mAuiName = "";

    private String mAuiTag = "";

    private boolean mHasAuiActive = false;

    private boolean mHasAuiName = false;

    private boolean mHasAuiTag = false;

    public DialogNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public DialogNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.DIALOG;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case ACTIVE: return mHasAuiActive;
            case NAME: return mHasAuiName;
            case TAG: return mHasAuiTag;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            // Booleans travel as "1" or "0", matching the integer parsing in setAttribute.
            case ACTIVE: return mAuiActive ? "1" : "0";
            case NAME: return mAuiName;
            case TAG: return mAuiTag;
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {
            // Any nonzero integer counts as active, e.g. "2" gives true; non-numeric text makes
            // Integer.parseInt throw NumberFormatException before the flag is set.
            case ACTIVE: mAuiActive = Integer.parseInt(value) != 0; mHasAuiActive = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
        }
        // The parent class is told about every attribute, including the three handled above.
        super.setAttribute(attr, value);
    }

    public final boolean isAuiActive() {
        return mAuiActive;
    }

    @Override
    public final String getAuiName() {
        return mAuiName;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final boolean hasAuiActive() {
        return mHasAuiActive;
    }

    @Override
    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        // Without a WindowNode ancestor, or with any other window type, the dialog gets an action
        // bar menu controller.
        final WindowNode windowNode = getAncestor(WindowNode.class);
        if (windowNode != null
            && windowNode.getAuiWindowType() == WindowType.NAVIGATOR
        ) {
            final Iterator<IActionContainerNode> iter = windowNode.getChildren(IActionContainerNode.class).iterator();
            if (iter.next() == this && !iter.hasNext()) { //If this is the one and only (sub)dialog of the navigator window

                mActionContainerController = new NavigatorDialogController(this);
            } else {
                // No controller is assigned on this path, so getController keeps returning null.
                windowNode.getApplication().throwUnsupportedOperationException("Sub-dialogs are not allowed in navigator windows");
            }
        } else {
            mActionContainerController = new ActionBarMenuController(this);
        }
    }

    @Override
    public final AbstractActionContainerController getController() {
        return mActionContainerController;
    }

    @Override
    public IMenuActionNode getActionNode(String actionName) {
        // Returns the first child whose qualified name matches, or null when none does.
        for (final IMenuActionNode actionNode : getChildren(IMenuActionNode.class)) {
            if (actionNode.getQualifiedActionName().equals(actionName)) return actionNode;
        }
        return null;
    }

    @Override
    public boolean containsActionWithImage() {
        Log.v("public boolean containsActionWithImage()");
        // Stops at the first ActionNode child that has an image.
        for(final ActionNode actionNode : getChildren(ActionNode.class)) {
            if(actionNode.hasAuiImage()) return true;
        }
        return false;
    }

    @Override
    public boolean isActive() {
        return mAuiActive;
    }
}
